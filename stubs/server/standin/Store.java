/*
 * Stand-in for the app's own server: what that server keeps, held in memory (accounts, devices,
 * monitor-device links, groups, positions, zones and their smart alerts, alert history, inquiries,
 * uploads, service periods, notices). Every access holds the store's lock (synchronized (store)).
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds every record in plain lists that are scanned in order, so the first match wins.
 * accountById ignores case, and both it and account(seq) skip retired accounts; link(adminSeq,
 * imei), linksOfAdmin and isReporting skip removed links. nextSeq hands out increasing numbers
 * from 1001 under the store's own monitor. samePhone matches two numbers when their digits, with
 * leading zeros dropped, are equal, or when one has at least seven digits and ends the other. The
 * date helpers use the machine's time zone; epoch clamps hours to 23 and minutes and seconds to
 * 59, and gives -1 for a day it cannot parse. distance applies the haversine formula on a sphere
 * of radius 6,371 km.
 */
final class Store {
	/** A member account. Its seq is the "login seq" that the app sends back in later requests. */
	static final class Account {
		int seq;
		String id = "";
		String pw = "";
		long min;
		String country = "";
		String email = "";
		String name = "";
		byte social;
		String parentId = "";		// sign-up's parent id: the account waits for that parent's consent
		boolean parentAgreed = true;
		boolean stopped;
		boolean retired;
		String currentImei = "";	// the device this account is logged in on
		int regTime;
		int lastLogin;
		// Setup (TR 2700/2800)
		boolean trackAlert = true;
		String musicName = "";
		int volume = 50;
		boolean siren = true;
		final List<Group> groups = new ArrayList<>();
	}

	static final class Group {
		int seq;
		String name = "";
		int regTime;
	}

	/** A device (one install of the app), named by the IMEI that the server gave it at login. */
	static final class Device {
		int seq;
		String imei = "";
		long min;
		long installKey;
		int accountSeq;
		String model = "";
		String os = "";
		String carrier = "";
		String manufacturer = "";
		int networkType;
		int appVersion;
		String gcmId = "";
		int regTime;
		int lastLogin;
		int lastLogout;
		int interval = 5;			// report interval in minutes (TR 3500 [110], TR 2602)
		byte gpsFlag;
		byte networkFlag;
		byte deviceState;
		boolean stopped;			// a stopped phone: TR 3500 answers 5
		int periodStart;			// the service period (0 = none)
		int periodEnd;
		String periodName = "";
		int periodRequested;		// when the device asked for the offered period (TR 5300)
		int pushConnected;			// when its push link last logged in
		int pushDisconnected;		// when its push link last dropped
		final List<Position> positions = new ArrayList<>();

		Position last() { return positions.isEmpty() ? null : positions.get(positions.size() - 1); }
	}

	/** A monitoring account's link to a reporting device, with the settings the monitor applies. */
	static final class Link {
		int seq;					// the "admin seq" of the app's requests
		int adminSeq;				// the monitoring account
		String imei = "";			// the reporting device
		int regTime;
		boolean reporting;
		int startTime;
		int stopTime;
		boolean removed;			// removed by the monitor (TR 2200)
		int removedTime;
		String nickname = "";
		boolean gps = true;
		int interval = 5;
		boolean battAlert;
		int battLimit = 20;
		int moveDist = 10;
		int groupSeq;
	}

	static final class Position {
		int time;
		int lon;					// longitude x 1e6
		int lat;					// latitude x 1e6
		short speed;				// 0.1 m/s
		byte type = 1;				// 1 GPS, 2 Wi-Fi, 3 network
		int accuracy;				// 0.1 m
		int battery;
		String address = "";
	}

	static final class Zone {
		int seq;
		int ownerSeq;
		int regTime;
		String name = "";
		int lon;
		int lat;
		int radius;					// metres
		int interval;
		int trans;
		String address = "";
		final List<SmartAlert> alerts = new ArrayList<>();
	}

	/** A zone's alert for one reporting device. */
	static final class SmartAlert {
		String imei = "";
		long min;
		byte type = 3;				// 1 leave, 2 arrive, 3 both
		boolean sound = true;
		boolean notice = true;
		int regTime;
		Boolean inside;				// last seen state, null before the first fix
		int enteredTime;
	}

	static final class AlertEvent {
		int id;
		int ownerSeq;
		int zoneSeq;
		String imei = "";
		int time;
		byte type;					// 1 leave, 2 arrive
		String msg = "";			// "zone:event:stay minutes"
	}

	static final class Inquiry {
		int seq;
		int time;
		String imei = "";
		long min;
		String loginId = "";
		String appVer = "";
		String content = "";
		int orientation;
		String fileName = "";
		byte[] file;
	}

	static final class Upload {
		int time;
		String path = "";
		String fileName = "";
		byte[] data = new byte[0];
		final Map<String, String> fields = new LinkedHashMap<>();
	}

	final List<Account> accounts = new ArrayList<>();
	final List<Device> devices = new ArrayList<>();
	final List<Link> links = new ArrayList<>();
	final List<Zone> zones = new ArrayList<>();
	final List<AlertEvent> alerts = new ArrayList<>();
	final List<Inquiry> inquiries = new ArrayList<>();
	final List<Upload> uploads = new ArrayList<>();
	final Map<Integer, String> notices = new LinkedHashMap<>();	// notice id -> text
	final Map<String, Integer> acceptedPurchases = new LinkedHashMap<>();	// token -> months (test-only)

	// What the server tells the app in TR 1001 (its own settings).
	String host = "127.0.0.1";
	int port;
	int latestVersion;			// 0 = the requester's own version (no update)
	boolean encrypt = true;
	int timeoutSeconds = 35;
	int retryCount = 2;
	int payType = 2;
	int alertType;				// NotiType / NotiMsg
	String alertMessage = "";

	private int nextSeq = 1000;

	synchronized int nextSeq() { return ++nextSeq; }

	static int now() { return (int)(System.currentTimeMillis() / 1000); }

	Account accountById(String id) {
		for (Account a : accounts) if (!a.retired && a.id.equalsIgnoreCase(id)) return a;
		return null;
	}

	Account account(int seq) {
		for (Account a : accounts) if (!a.retired && a.seq == seq) return a;
		return null;
	}

	Device device(String imei) {
		if (imei == null || imei.isEmpty()) return null;
		for (Device d : devices) if (d.imei.equals(imei)) return d;
		return null;
	}

	Device deviceByInstallKey(long key) {
		if (key == 0) return null;
		for (Device d : devices) if (d.installKey == key) return d;
		return null;
	}

	/** The account logged in on the device that sent a request (its header IMEI). */
	Account accountOf(String imei) {
		Device d = device(imei);
		return d == null ? null : account(d.accountSeq);
	}

	Link link(int seq) {
		for (Link l : links) if (l.seq == seq) return l;
		return null;
	}

	Link link(int adminSeq, String imei) {
		for (Link l : links) if (l.adminSeq == adminSeq && l.imei.equals(imei) && !l.removed) return l;
		return null;
	}

	List<Link> linksOfAdmin(int adminSeq) {
		List<Link> out = new ArrayList<>();
		for (Link l : links) if (l.adminSeq == adminSeq && !l.removed) out.add(l);
		return out;
	}

	List<Link> linksOfDevice(String imei) {
		List<Link> out = new ArrayList<>();
		for (Link l : links) if (l.imei.equals(imei)) out.add(l);
		return out;
	}

	boolean isReporting(String imei) {
		for (Link l : links) if (l.imei.equals(imei) && l.reporting && !l.removed) return true;
		return false;
	}

	Zone zone(int seq) {
		for (Zone z : zones) if (z.seq == seq) return z;
		return null;
	}

	/** Digits only, without a leading '+' or trunk zeros, for comparing phone numbers. */
	static String digits(String s) {
		String d = s.replaceAll("[^0-9]", "");
		return d.replaceFirst("^0+", "");
	}

	/** Whether two phone numbers name the same line: equal, or one the other's national part. */
	static boolean samePhone(String a, String b) {
		String x = digits(a), y = digits(b);
		if (x.isEmpty() || y.isEmpty()) return false;
		if (x.equals(y)) return true;
		if (x.length() >= 7 && y.endsWith(x)) return true;
		return y.length() >= 7 && x.endsWith(y);
	}

	/** A device with no period (0) is refused like one whose period has ended. */
	boolean periodExpired(Device d) {
		return d.periodEnd < now();
	}

	boolean periodActive(Device d) {
		return d.periodEnd != 0 && d.periodEnd >= now() && d.periodStart <= now();
	}

	/** "yyyy-MM-dd" of epoch seconds, in this machine's time zone. */
	static String day(int epoch) {
		return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(epoch * 1000L));
	}

	/** "yyyy-MM-dd HH:mm:ss" of epoch seconds, in this machine's time zone. */
	static String time(int epoch) {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(epoch * 1000L));
	}

	/** Epoch seconds of a "yyyyMMdd" day and an HHmmss number (e.g. 93000) in this machine's time zone. */
	static int epoch(String yyyyMMdd, int hhmmss) {
		try {
			java.time.LocalDateTime t = java.time.LocalDate.parse(yyyyMMdd, java.time.format.DateTimeFormatter.BASIC_ISO_DATE)
					.atTime(Math.min(23, hhmmss / 10000), Math.min(59, hhmmss / 100 % 100), Math.min(59, hhmmss % 100));
			return (int)t.atZone(java.time.ZoneId.systemDefault()).toEpochSecond();
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** Distance in metres between two points given in 1e6 degrees. */
	static double distance(int lon1, int lat1, int lon2, int lat2) {
		double p1 = Math.toRadians(lat1 / 1e6), p2 = Math.toRadians(lat2 / 1e6);
		double dp = p2 - p1, dl = Math.toRadians((lon2 - lon1) / 1e6);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * 6371000.0 * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
