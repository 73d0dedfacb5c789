/*
 * Stand-in for the app's own server: the reporting side and the service period. TR 3500 start
 * reporting to a monitor account, 3600 stop reporting (also sent at logout), 5300 period and
 * purchase reports, 5310 the service periods of one's devices. The period is an expiry check that
 * stays in force: no device has a paid period unless a test's own call (setPaidPeriod,
 * acceptPurchaseToken) gives it one.
 */
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ReportHandlers extends Handlers {
	private static final int MONTH = 30 * 24 * 3600;
	private static final int WEEK = 7 * 24 * 3600;
	private final Set<String> appliedPurchases = new HashSet<>();

	ReportHandlers(StandInServer server) {
		super(server);
	}

	@Override
	byte[] handle(Packet.Request req) {
		synchronized (store) {
			switch (req.tr) {
				case 3500: return start(req);
				case 3600: return stop(req);
				case 5300: return period(req);
				case 5310: return periods(req);
				default: return null;
			}
		}
	}

	/**
	 * TR 3500: [50] 1 started, 2 no such id, 3 one's own id, 4 that member is stopped, 5 this phone
	 * is stopped, 6 the service period has expired (or the device has none), 7 this phone is not
	 * registered, 8 started with a period that ends within seven days (a period is offered); [51]
	 * the target id, [101] 50 bytes, [151] link count, [152] the link's seq (the app keeps it and sends it back in TR 3600).
	 */
	private byte[] start(Packet.Request req) {
		String targetId = req.str(226, 50);
		Store.Device d = store.device(req.imei);
		Store.Account own = d == null ? null : store.account(d.accountSeq);
		Store.Account target = store.accountById(targetId);
		int result;
		Store.Link link = null;
		if (d == null || own == null || !own.currentImei.equals(d.imei) || d.min != req.min) result = 7;
		else if (target == null) result = 2;
		else if (target == own) result = 3;
		else if (target.stopped) result = 4;
		else if (d.stopped) result = 5;
		else if (store.periodExpired(d)) result = 6;
		else {
			d.model = req.str(50, 30);
			d.os = req.str(80, 30);
			d.interval = Math.max(1, req.ub(110));
			d.gpsFlag = req.u8(111);
			d.networkFlag = req.u8(112);
			d.deviceState = req.u8(113);
			d.carrier = req.str(114, 30);
			d.networkType = req.ub(144);
			d.manufacturer = req.str(145, 30);
			link = store.link(target.seq, d.imei);
			if (link == null) {
				link = new Store.Link();
				link.seq = store.nextSeq();
				link.adminSeq = target.seq;
				link.imei = d.imei;
				link.regTime = Store.now();
				store.links.add(link);
			}
			link.reporting = true;
			link.startTime = Store.now();
			link.interval = d.interval;
			result = store.periodActive(d) && d.periodEnd < Store.now() + WEEK ? 8 : 1;
		}
		Packet.Reply r = reply(req);
		r.b(result).str(targetId, 50).str("", 50);
		if (link != null) r.b(1).i(link.seq);
		else r.b(0);
		return r.toBytes();
	}

	/** TR 3600: stops the listed links of the requesting device; [50] 1 stopped, 2 none of them is its. */
	private byte[] stop(Packet.Request req) {
		Store.Device d = store.device(req.imei);
		if (d == null) return reply(req).b(2).toBytes();
		int type = req.u8(50);
		int n = req.ub(132);
		int found = 0;
		for (int i = 0; i < n; i++) {
			Store.Link l = store.link(req.i32(133 + i * 4));
			if (l != null && l.imei.equals(d.imei)) {
				l.reporting = false;
				l.stopTime = Store.now();
				found++;
			}
		}
		if (type != 1) d.lastLogout = Store.now();
		return reply(req).b(n == 0 || found > 0 ? 1 : 2).toBytes();
	}

	/** The caller's own device, or one that reports to the caller. */
	private Store.Device ownOrLinked(Store.Account a, String imei, long min) {
		Store.Device d = store.device(imei);
		if (d == null || d.min != min) return null;
		if (d.accountSeq == a.seq) return d;
		return store.link(a.seq, imei) != null ? d : null;
	}

	/**
	 * TR 5300: [50] 1 or 2. Method 9 (ReportActivity's answer to the offer): the request is kept,
	 * and 1 only when the device holds a period. Method 1 (GoogleBillActivity): request 1 and 2 are
	 * recorded (1); requests 3 and 4 add the months of a purchase whose token the store verifies
	 * (only a test's acceptPurchaseToken makes one), else 2; request 5 is recorded (2).
	 */
	private byte[] period(Packet.Request req) {
		Store.Account a = caller(req, 0);
		if (a == null) return denied(req);
		Store.Device d = ownOrLinked(a, req.str(50, 15), req.i64(65));
		if (d == null) return reply(req).b(2).toBytes();
		int method = req.u8(73);
		int request = req.u8(150);
		int tokenLen = Math.max(0, Math.min(req.i16(155), req.length - 157));
		String token = new String(req.data, 157, tokenLen, java.nio.charset.StandardCharsets.UTF_8);
		int result;
		if (method == 9) {
			d.periodRequested = Store.now();
			result = store.periodActive(d) ? 1 : 2;
		} else if (request == 1 || request == 2) {
			result = 1;
		} else if (request == 3 || request == 4) {
			Integer months = store.acceptedPurchases.get(token);
			if (months == null || token.isEmpty()) result = 2;
			else {
				if (appliedPurchases.add(token)) {
					int from = store.periodActive(d) ? d.periodEnd : Store.now();
					if (!store.periodActive(d)) d.periodStart = from;
					d.periodEnd = from + months * MONTH;
					d.periodName = "Paid";
				}
				result = 1;
			}
		} else {
			result = 2;
		}
		return reply(req).b(result).toBytes();
	}

	/**
	 * TR 5310: [50] count, then from 55 99-byte records: IMEI 15, MIN, period start, period end,
	 * service name 30, registration, nickname 30, 4 bytes. Own devices first, then those that
	 * report to the caller.
	 */
	private byte[] periods(Packet.Request req) {
		Store.Account a = caller(req, req.i32(50));
		if (a == null) return denied(req);
		List<Store.Device> list = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (Store.Device d : store.devices)
			if (d.accountSeq == a.seq && a.currentImei.equals(d.imei)) { list.add(d); names.add(a.id); }
		for (Store.Link l : store.linksOfAdmin(a.seq)) {
			Store.Device d = store.device(l.imei);
			if (d == null || list.contains(d)) continue;
			Store.Account owner = store.account(d.accountSeq);
			list.add(d);
			names.add(!l.nickname.isEmpty() ? l.nickname : owner != null ? owner.id : "");
		}
		int n = Math.min(255, list.size());
		Packet.Reply r = reply(req);
		r.b(n).zeros(4);
		for (int i = 0; i < n; i++) {
			Store.Device d = list.get(i);
			r.str(d.imei, 15).l(d.min).i(d.periodStart).i(d.periodEnd).str(d.periodName, 30);
			r.i(d.regTime).str(names.get(i), 30).zeros(4);
		}
		return r.toBytes();
	}
}
