/*
 * Stand-in for the app's own server: the monitoring side. TR 3105 device list, 2200 remove,
 * 4200 position, 4300 check, 4400 siren, 4500 music (relayed to the device's push link), 49 address
 * upload, 2504 device status, 2602 device settings, 2151 find and ask a device, 2930 groups,
 * 5901 parental consent. Each answer is computed from what the store holds.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MonitorHandlers extends Handlers {
	MonitorHandlers(StandInServer server) {
		super(server);
	}

	@Override
	byte[] handle(Packet.Request req) {
		switch (req.tr) {
			case 4200: case 4300: case 4400: case 4500: return relay(req);
			default: break;
		}
		synchronized (store) {
			switch (req.tr) {
				case 3105: return list(req);
				case 2200: return remove(req);
				case 49: return addresses(req);
				case 2504: return status(req);
				case 2602: return apply(req);
				case 2151: return findDevice(req);
				case 2930: return groups(req);
				case 5901: return consent(req);
				default: return null;
			}
		}
	}

	/** A card's state: 0 normal, 1 stopped, 2 disconnected, 3 expired, 4 removed; and since when. */
	private int[] state(Store.Link l, Store.Device d) {
		if (l.removed) return new int[] {4, l.removedTime};
		if (store.periodExpired(d)) return new int[] {3, d.periodEnd};
		if (!l.reporting && l.stopTime != 0) return new int[] {1, l.stopTime};
		if (l.reporting && d.pushConnected != 0 && d.pushDisconnected > d.pushConnected && !server.streams.hasPushLink(d.imei))
			return new int[] {2, d.pushDisconnected};
		return new int[] {0, 0};
	}

	/** One 218-byte card record plus its address (MonitorActivity's layout). */
	private void card(Packet.Reply r, String storedName, Store.Link l, Store.Device d, int reporterType, String receiverName) {
		Store.Position p = d.last();
		int[] st = state(l, d);
		r.str(storedName, 50).i(l.seq).b(reporterType).str(d.imei, 15).l(d.min).str(receiverName, 50);
		r.i(l.regTime);
		r.i(p == null ? 0 : p.time).i(p == null ? 0 : p.lon).i(p == null ? 0 : p.lat);
		r.s(0).s(p == null ? 0 : p.speed).b(p == null ? 0 : p.type).s(p == null ? 0 : Math.min(65535, p.accuracy));
		r.b(st[0]).i(st[1]);
		r.b(l.gps && d.gpsFlag != 0 ? 1 : 2);					// GPS on / off
		r.b(d.networkFlag == 1 ? 1 : 2);						// network location
		r.b(0);													// Wi-Fi unknown
		r.b(1);													// data
		r.b(p == null ? 0 : p.battery);
		r.b(0).b(0).b(0).b(0).b(0);								// low battery, warn, doze, fake GPS, charging
		r.b(0).b(0);											// ring, debug
		r.str(d.model, 30);
		r.i(d.periodStart).i(d.periodEnd);
		r.b(0).b(Math.min(255, d.interval)).i(l.groupSeq).b(1).b(0);
		r.zeros(3);
		byte[] addr = Packet.fixed(p == null ? "" : p.address, Math.min(255, p == null ? 0 : p.address.getBytes(java.nio.charset.StandardCharsets.UTF_8).length));
		r.b(addr.length).bytes(addr);
	}

	/**
	 * TR 3105: [50] result, [51] 50 bytes, [101] count of devices reporting to this account,
	 * [102] count of this account's devices that report to others, then the cards from 103.
	 */
	private byte[] list(Packet.Request req) {
		Store.Account a = caller(req, req.i32(50));
		if (a == null) return denied(req);
		int groupSeq = req.i32(54);
		Packet.Reply r = reply(req);
		r.b(1).str(Integer.toString(a.seq), 50);
		List<Store.Link> received = new ArrayList<>();
		for (Store.Link l : store.linksOfAdmin(a.seq))
			if ((groupSeq == 0 || l.groupSeq == groupSeq) && store.device(l.imei) != null) received.add(l);
		Map<Store.Device, List<Store.Link>> sent = new LinkedHashMap<>();
		for (Store.Device d : store.devices) {
			if (d.accountSeq != a.seq) continue;
			for (Store.Link l : store.linksOfDevice(d.imei))
				if (l.reporting || l.removed) sent.computeIfAbsent(d, k -> new ArrayList<>()).add(l);
		}
		Packet.Reply cards = reply(req);
		int n1 = 0, n2 = 0;
		for (Store.Link l : received) {
			if (n1 == 255 || Packet.HEADER + 53 + cards.body.size() + 473 > Packet.MAX_LEN) break;
			Store.Device d = store.device(l.imei);
			Store.Account owner = store.account(d.accountSeq);
			String name = !l.nickname.isEmpty() ? l.nickname : owner != null ? owner.name : "";
			card(cards, l.nickname, l, d, 1, name);
			n1++;
		}
		for (Map.Entry<Store.Device, List<Store.Link>> e : sent.entrySet()) {
			if (n2 == 255 || Packet.HEADER + 53 + cards.body.size() + 473 > Packet.MAX_LEN) break;
			Store.Link first = e.getValue().get(0);
			Store.Account admin = null;
			for (Store.Account x : store.accounts) if (x.seq == first.adminSeq) admin = x;
			card(cards, admin == null ? "" : admin.id, first, e.getKey(), e.getValue().size(), "");
			n2++;
		}
		r.b(n1).b(n2).bytes(cards.body.toByteArray());
		return r.toBytes();
	}

	/** TR 2200: [50] 1 removed, 2 not this account's device. */
	private byte[] remove(Packet.Request req) {
		Store.Account a = caller(req, 0);
		if (a == null) return denied(req);
		Store.Link l = ownLink(a, req.i32(51), req.str(55, 15));
		if (l == null) return reply(req).b(2).toBytes();
		l.removed = true;
		l.reporting = false;
		l.removedTime = Store.now();
		return reply(req).b(1).toBytes();
	}

	private static byte[] result(Packet.Request req, String failure) {
		Packet.Reply r = reply(req);
		if (failure == null) return r.b(1).toBytes();
		byte[] t = failure.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		return r.b(2).s(t.length).bytes(t).toBytes();
	}

	/**
	 * TR 4200 / 4300 / 4400 / 4500: [50] 1 sent to the device, or 2 with [51] short length and
	 * [53..] the reason. Position asks the device for a fix (listener start); check is a keepalive
	 * round trip; siren and music go as text pushes for the device's ReportReceiver.
	 */
	private byte[] relay(Packet.Request req) {
		String imei = req.str(54, 15);
		String failure = null;
		String push = null;
		synchronized (store) {
			Store.Account a = caller(req, 0);
			if (a == null) return denied(req);
			Store.Link l = ownLink(a, req.i32(50), imei);
			Store.Device d = store.device(imei);
			if (l == null || d == null) failure = "This device does not report to you.";
			else if (store.periodExpired(d)) failure = "The device's service period has expired.";
			else if (d.stopped) failure = "The device is stopped.";
			else if (!l.reporting) failure = "The device has stopped reporting.";
			else if (req.tr == 4400 || req.tr == 4500) {
				int mode = req.u8(69) == 2 ? 2 : 1;
				String name = !l.nickname.isEmpty() ? l.nickname : a.id;
				if (req.tr == 4400) {
					push = "MODE=SIREN&STATE=" + mode + "&ADMINID=" + a.id + "&TITLE=Siren&ROW1COL1=From&ROW1COL2=" + name
							+ "&VOLUME=100&URL=/mp3/siren.mp3";
				} else {
					push = "MODE=MUSIC&STATE=" + mode + "&ADMINID=" + a.id + "&TITLE=Music&ROW1COL1=From&ROW1COL2=" + name
							+ "&VOLUME=" + a.volume + "&URL=" + SetupHandlers.musicPath(a);
				}
			}
		}
		if (failure == null && !server.streams.hasPushLink(imei)) failure = "The device is not connected.";
		if (failure == null) {
			boolean sent;
			if (req.tr == 4200) sent = server.streams.requestPosition(imei);
			else if (req.tr == 4300) sent = server.streams.ping(imei, 8000);
			else sent = server.streams.pushText(imei, push);
			if (!sent) failure = req.tr == 4300 ? "The device did not answer." : "The device is not connected.";
		}
		return result(req, failure);
	}

	/** TR 49: the addresses that the app looked up for points; kept with the positions at them. */
	private byte[] addresses(Packet.Request req) {
		Store.Account a = caller(req, 0);
		if (a == null) return denied(req);
		int n = req.ub(50);
		int off = 51;
		int stored = 0;
		for (int i = 0; i < n && off + 11 <= req.length; i++) {
			int lon = req.i32(off), lat = req.i32(off + 4);
			int len = req.ub(off + 10);
			String text = new String(req.data, off + 11, Math.min(len, req.length - off - 11), java.nio.charset.StandardCharsets.UTF_8).trim();
			off += 11 + len;
			for (Store.Device d : visibleDevices(a))
				for (Store.Position p : d.positions)
					if (p.lon == lon && p.lat == lat) { p.address = text; stored++; }
		}
		return reply(req).b(1).s(stored).toBytes();
	}

	private List<Store.Device> visibleDevices(Store.Account a) {
		List<Store.Device> out = new ArrayList<>();
		for (Store.Device d : store.devices) {
			boolean mine = d.accountSeq == a.seq;
			if (!mine) for (Store.Link l : store.linksOfAdmin(a.seq)) if (l.imei.equals(d.imei)) mine = true;
			if (mine) out.add(d);
		}
		return out;
	}

	/** The link of a status request: the monitor's own, or one of the caller's own devices'. */
	private Store.Link statusLink(Store.Account a, int seq, String imei) {
		Store.Link l = store.link(seq);
		if (l == null || !l.imei.equals(imei)) return null;
		Store.Device d = store.device(imei);
		if (l.adminSeq == a.seq && !l.removed) return l;
		return d != null && d.accountSeq == a.seq ? l : null;
	}

	/**
	 * TR 2504 (StateActivity and ReporterActivity read it): [50] 1, or 2 not registered; [51] model,
	 * [81] OS, [111] app version, [112] update needed, [113] service period text, [213] last login,
	 * [217] last logout, [221] failure text, [321] result text, [371] count, [372] flag,
	 * [373] nickname, [423..428] settings, [429] group seq, [433] Wi-Fi name, [463] 20,
	 * [483] short length and [485..] the diagnosis (HTML).
	 */
	private byte[] status(Packet.Request req) {
		Store.Account a = caller(req, 0);
		if (a == null) return denied(req);
		String imei = req.str(50, 15);
		Store.Link l = statusLink(a, req.i32(73), imei);
		Store.Device d = store.device(imei);
		Packet.Reply r = reply(req);
		if (l == null || d == null) return r.b(2).toBytes();
		boolean connected = server.streams.hasPushLink(imei);
		int latest = store.latestVersion != 0 ? store.latestVersion : d.appVersion;
		String period = d.periodEnd == 0 ? "" : Store.day(d.periodStart) + " ~ " + Store.day(d.periodEnd);
		String failure = !l.reporting ? "Reporting is stopped." : connected ? "" : "The device is not connected.";
		Store.Position p = d.last();
		StringBuilder diag = new StringBuilder();
		diag.append("Push link: ").append(connected ? "connected" : "not connected").append("<br>");
		diag.append("Reporting: ").append(l.reporting ? "on" : "off").append(", every ").append(d.interval).append(" min<br>");
		diag.append("Last position: ").append(p == null ? "none" : Store.time(p.time)).append("<br>");
		diag.append("Service period: ").append(d.periodEnd == 0 ? "none" : (store.periodExpired(d) ? "expired " : "until ") + Store.day(d.periodEnd));
		byte[] dg = diag.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
		r.b(1).str(d.model, 30).str(d.os, 30).b(Math.min(127, d.appVersion)).b(d.appVersion < latest ? 1 : 0);
		r.str(period, 100).i(d.lastLogin).i(d.lastLogout);
		r.str(failure, 100).str(failure.isEmpty() ? "OK" : "", 50).b(failure.isEmpty() ? 1 : 0).b(failure.isEmpty() ? 1 : 0);
		r.str(l.nickname, 50);
		r.b(l.gps ? 1 : 0).b(Math.min(255, l.interval)).b(l.battAlert ? 1 : 0).b(l.battLimit).b(0).b(Math.min(255, l.moveDist));
		r.i(l.groupSeq).str("", 30).zeros(20);
		r.s(dg.length).bytes(dg);
		return r.toBytes();
	}

	/** TR 2602: the monitor's settings for a device; [50] 1 applied, 2 refused. */
	private byte[] apply(Packet.Request req) {
		Store.Account a = caller(req, 0);
		if (a == null) return denied(req);
		Store.Link l = ownLink(a, req.i32(73), req.str(50, 15));
		if (l == null) return reply(req).b(2).toBytes();
		int group = req.i32(112);
		if (group != 0) {
			boolean known = false;
			for (Store.Group g : a.groups) if (g.seq == group) known = true;
			if (!known) return reply(req).b(2).toBytes();
		}
		l.nickname = req.str(77, 30);
		l.gps = req.u8(107) == 1;
		l.interval = Math.max(1, Math.min(180, req.ub(108)));
		l.battAlert = req.u8(109) == 1;
		l.battLimit = req.ub(110);
		l.moveDist = req.ub(111);
		l.groupSeq = group;
		Store.Device d = store.device(l.imei);
		if (d != null) d.interval = l.interval;
		return reply(req).b(1).toBytes();
	}

	/**
	 * TR 2151: op 1 search: [50] 1, [51] 1 list (or 2: no device, offer an SMS invite),
	 * [52] number, [102] count, [103..] 54-byte entries (long index, long MIN, model 30, int
	 * install date, int order). Op 2 asks the chosen device: [50] 2, [51] 1 sent, 5 no longer
	 * there, 3 not connected; the device gets an AGREE push.
	 */
	private byte[] findDevice(Packet.Request req) {
		Store.Account a = caller(req, 0);
		if (a == null) return denied(req);
		int op = req.u8(50);
		String number = req.str(51, 50);
		Packet.Reply r = reply(req);
		if (op == 2) {
			long index = req.i64(101);
			Store.Device d = null;
			for (Store.Device x : store.devices) if (x.seq == index) d = x;
			Store.Account owner = d == null ? null : store.account(d.accountSeq);
			if (d == null || owner == null || d.accountSeq == a.seq) return r.b(2).b(5).str(number, 50).b(0).toBytes();
			if (store.link(a.seq, d.imei) != null) return info(req, 1, "This device already reports to you.");
			String push = "MODE=AGREE&ADMINID=" + a.id + "&ADMINMIN=" + a.min + "&TITLE=Location request&ROW1COL1=From&ROW1COL2=" + a.id;
			boolean sent = server.streams.pushText(d.imei, push);
			return r.b(2).b(sent ? 1 : 3).str(number, 50).b(0).toBytes();
		}
		List<Store.Device> found = new ArrayList<>();
		for (Store.Device d : store.devices) {
			Store.Account owner = store.account(d.accountSeq);
			if (owner != null && owner.currentImei.equals(d.imei) && Store.samePhone(Long.toString(d.min), number)) found.add(d);
		}
		boolean own = !found.isEmpty();
		for (Store.Device d : found) if (d.accountSeq != a.seq) own = false;
		if (own) return info(req, 1, "That is your own number.");
		found.removeIf(d -> d.accountSeq == a.seq);
		if (found.isEmpty()) return r.b(1).b(2).str(number, 50).b(0).toBytes();
		int n = Math.min(127, found.size());
		r.b(1).b(1).str(number, 50).b(n);
		for (int i = 0; i < n; i++) {
			Store.Device d = found.get(i);
			r.l(d.seq).l(d.min).str(d.model, 30).i(d.regTime).i(i + 1);
		}
		return r.toBytes();
	}

	/**
	 * TR 2930: [50] proc echo, [51] result (1 ok, 2 duplicate name, 3 no such group or empty name),
	 * [52] flag, [56] count, from 57 62-byte groups (seq, name 50, registration, devices in it).
	 */
	private byte[] groups(Packet.Request req) {
		Store.Account a = caller(req, req.i32(51));
		if (a == null) return denied(req);
		int proc = req.u8(50);
		int seq = req.i32(55);
		String name = req.str(59, 50);
		int result = 1;
		Store.Group target = null;
		for (Store.Group g : a.groups) if (g.seq == seq) target = g;
		if (proc == 2 || proc == 3) {
			boolean dup = false;
			for (Store.Group g : a.groups) if (g != target && g.name.equals(name)) dup = true;
			if (name.isEmpty() || (proc == 3 && target == null)) result = 3;
			else if (dup) result = 2;
			else if (proc == 2) {
				Store.Group g = new Store.Group();
				g.seq = store.nextSeq();
				g.name = name;
				g.regTime = Store.now();
				a.groups.add(g);
			} else {
				target.name = name;
			}
		} else if (proc == 4) {
			if (target == null) result = 3;
			else {
				a.groups.remove(target);
				for (Store.Link l : store.linksOfAdmin(a.seq)) if (l.groupSeq == seq) l.groupSeq = 0;
			}
		}
		Packet.Reply r = reply(req);
		r.b(proc).b(result).b(0).zeros(3);
		int n = Math.min(255, a.groups.size());
		r.b(n);
		for (int i = 0; i < n; i++) {
			Store.Group g = a.groups.get(i);
			int count = 0;
			for (Store.Link l : store.linksOfAdmin(a.seq)) if (l.groupSeq == g.seq) count++;
			r.i(g.seq).str(g.name, 50).i(g.regTime).i(count);
		}
		return r.toBytes();
	}

	/** TR 5901: a parent agrees for a child account: [50] 1 agreed, 2 no such child. */
	private byte[] consent(Packet.Request req) {
		Store.Account a = caller(req, 0);
		if (a == null) return denied(req);
		long childMin = req.i64(65);
		String adminId = req.str(73, 50);
		if (!a.id.equalsIgnoreCase(adminId)) return reply(req).b(2).toBytes();
		for (Store.Account c : store.accounts) {
			if (!c.retired && !c.parentAgreed && c.parentId.equalsIgnoreCase(a.id) && c.min == childMin) {
				c.parentAgreed = true;
				return reply(req).b(1).toBytes();
			}
		}
		return reply(req).b(2).toBytes();
	}
}
