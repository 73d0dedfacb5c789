/*
 * Stand-in for the app's own server: alert zones. TR 2910 zone list / add / modify / delete,
 * 2920 a zone's smart alerts (list, add, modify, delete, candidates), 3400 alert history; and the
 * alerts themselves: when a reporting device's stored fix enters or leaves a zone that has an alert
 * for it, the server records the event and pushes an ALIM text to the zone owner's device.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class ZoneHandlers extends Handlers {
	static final int HISTORY_PAGE = 100;
	private int nextEventId = 1;

	ZoneHandlers(StandInServer server) {
		super(server);
	}

	@Override
	byte[] handle(Packet.Request req) {
		synchronized (store) {
			switch (req.tr) {
				case 2910: return zones(req);
				case 2920: return alerts(req);
				case 3400: return history(req);
				default: return null;
			}
		}
	}

	private void zoneRow(Packet.Reply r, Store.Zone z) {
		byte[] addr = Packet.fixed(z.address, Math.min(255, z.address.getBytes(StandardCharsets.UTF_8).length));
		r.i(z.seq).i(z.regTime).str(z.name, 50).i(z.lon).i(z.lat).s(z.radius).b(z.interval).b(z.trans);
		r.b(Math.min(255, z.alerts.size())).b(addr.length).bytes(addr);
	}

	/**
	 * TR 2910: [50] sub (1 list, 2 add, 3 modify, 4 delete), [51] int login seq, and for 2-4 a zone
	 * in the list's row form from 55 (int seq, int time, name 50, int x, int y, short radius,
	 * interval, transport, alert count, address length, address). Reply: [50] sub, [51] result
	 * (1 ok, 2 bad zone, 3 no such zone), [52] count, then the owner's zones in that row form.
	 */
	private byte[] zones(Packet.Request req) {
		Store.Account a = caller(req, req.i32(51));
		if (a == null) return denied(req);
		int sub = req.u8(50);
		int result = 1;
		if (sub >= 2 && sub <= 4) {
			int seq = req.i32(55);
			Store.Zone z = store.zone(seq);
			if (z != null && z.ownerSeq != a.seq) z = null;
			String name = req.str(63, 50);
			int radius = req.i16(121) & 0xFFFF;
			if (sub == 4) {
				if (z == null) result = 3;
				else store.zones.remove(z);
			} else if (sub == 3 && z == null) {
				result = 3;
			} else if (name.isEmpty() || radius <= 0) {
				result = 2;
			} else {
				if (sub == 2) {
					z = new Store.Zone();
					z.seq = store.nextSeq();
					z.ownerSeq = a.seq;
					z.regTime = Store.now();
					store.zones.add(z);
				}
				z.name = name;
				z.lon = req.i32(113);
				z.lat = req.i32(117);
				z.radius = radius;
				z.interval = req.ub(123);
				z.trans = req.ub(124);
				int addrLen = req.ub(126);
				z.address = new String(req.data, Math.min(127, req.length), Math.max(0, Math.min(addrLen, req.length - 127)), StandardCharsets.UTF_8).trim();
				for (Store.SmartAlert s : z.alerts) s.inside = null;
			}
		}
		List<Store.Zone> own = new ArrayList<>();
		for (Store.Zone z : store.zones) if (z.ownerSeq == a.seq) own.add(z);
		Packet.Reply r = reply(req);
		int n = Math.min(255, own.size());
		r.b(sub).b(result).b(n);
		for (int i = 0; i < n; i++) zoneRow(r, own.get(i));
		return r.toBytes();
	}

	private String deviceName(Store.Account owner, Store.Device d) {
		Store.Link l = store.link(owner.seq, d.imei);
		if (l != null && !l.nickname.isEmpty()) return l.nickname;
		Store.Account a = store.account(d.accountSeq);
		return a != null ? a.id : "";
	}

	/** One 100-byte smart-alert record (AlimSmartActivity / AlimSmartAddActivity). */
	private void alertRow(Packet.Reply r, Store.Account owner, Store.Device d, Store.SmartAlert s, boolean inZone) {
		r.str(d.imei, 15).l(d.min);
		r.b(s == null ? 0 : s.type).b(0).b(s == null || s.sound ? 1 : 2).i(s == null ? 0 : s.regTime);
		r.str(d.model, 30).b(Math.min(255, d.interval)).str(deviceName(owner, d), 30);
		r.i(d.periodEnd).b(inZone ? 1 : 0).b(s == null || s.notice ? 1 : 2).zeros(3);
	}

	/**
	 * TR 2920: [50] func (1 list, 2 add, 3 modify, 4 delete, 5 candidates), [51] login seq,
	 * [55] zone seq, [59] IMEI, [74] MIN, [82] type, [84] sound, [85] notice. Reply: [50] func,
	 * [51] result (1 ok, 2 already there, 3 refused), [52] count, then 100-byte records: the zone's
	 * alerts, or for func 5 the devices that report to the owner.
	 */
	private byte[] alerts(Packet.Request req) {
		Store.Account a = caller(req, req.i32(51));
		if (a == null) return denied(req);
		int func = req.u8(50);
		Store.Zone z = store.zone(req.i32(55));
		Packet.Reply r = reply(req);
		if (z == null || z.ownerSeq != a.seq) return r.b(func).b(3).b(0).toBytes();
		String imei = req.str(59, 15);
		Store.SmartAlert found = null;
		for (Store.SmartAlert s : z.alerts) if (s.imei.equals(imei)) found = s;
		int result = 1;
		if (func == 2) {
			Store.Device d = store.device(imei);
			if (d == null || store.link(a.seq, imei) == null) result = 3;
			else if (found != null) result = 2;
			else {
				Store.SmartAlert s = new Store.SmartAlert();
				s.imei = imei;
				s.min = d.min;
				s.type = req.u8(82) == 0 ? 3 : req.u8(82);
				s.sound = req.u8(84) != 2;
				s.notice = req.u8(85) != 2;
				s.regTime = Store.now();
				z.alerts.add(s);
			}
		} else if (func == 3) {
			if (found == null) result = 3;
			else {
				found.type = req.u8(82);
				found.sound = req.u8(84) == 1;
				found.notice = req.u8(85) == 1;
			}
		} else if (func == 4) {
			if (found == null) result = 3;
			else z.alerts.remove(found);
		}
		Packet.Reply rows = reply(req);
		int n = 0;
		if (func == 5) {
			for (Store.Link l : store.linksOfAdmin(a.seq)) {
				Store.Device d = store.device(l.imei);
				if (d == null || n == 255) continue;
				Store.SmartAlert s = null;
				for (Store.SmartAlert x : z.alerts) if (x.imei.equals(d.imei)) s = x;
				alertRow(rows, a, d, s, s != null);
				n++;
			}
		} else {
			for (Store.SmartAlert s : z.alerts) {
				Store.Device d = store.device(s.imei);
				if (d == null || n == 255) continue;
				alertRow(rows, a, d, s, true);
				n++;
			}
		}
		return r.b(func).b(result).b(n).bytes(rows.body.toByteArray()).toBytes();
	}

	/**
	 * TR 3400: [50] login seq, [54] IMEI, [69] MIN, [77] from yyyyMMdd, [85] to yyyyMMdd, [93] type
	 * (1 leave, 2 arrive, 3 all), [94] cursor (0, or the last row's time). Reply: [50] result,
	 * [51] fail code, [55] count, then rows from 56, newest first: int id, int time, type, length,
	 * text "zone:event:stay minutes"; at most 100 a page.
	 */
	private byte[] history(Packet.Request req) {
		Store.Account a = caller(req, req.i32(50));
		if (a == null) return denied(req);
		String imei = req.str(54, 15);
		int from = Store.epoch(req.str(77, 8), 0);
		int to = Store.epoch(req.str(85, 8), 235959);
		int type = req.u8(93);
		int cursor = req.i32(94);
		List<Store.AlertEvent> rows = new ArrayList<>();
		for (Store.AlertEvent e : store.alerts) {
			if (e.ownerSeq != a.seq || !e.imei.equals(imei)) continue;
			if (from >= 0 && e.time < from) continue;
			if (to >= 0 && e.time > to) continue;
			if ((type == 1 || type == 2) && e.type != type) continue;
			if (cursor != 0 && e.time >= cursor) continue;
			rows.add(e);
		}
		rows.sort(Comparator.comparingInt((Store.AlertEvent e) -> e.time).thenComparingInt(e -> e.id).reversed());
		int n = Math.min(HISTORY_PAGE, rows.size());
		Packet.Reply r = reply(req);
		r.b(1).b(0).zeros(3).b(n);
		for (int i = 0; i < n; i++) {
			Store.AlertEvent e = rows.get(i);
			byte[] t = Packet.fixed(e.msg, Math.min(255, e.msg.getBytes(StandardCharsets.UTF_8).length));
			r.i(e.id).i(e.time).b(e.type).b(t.length).bytes(t);
		}
		return r.toBytes();
	}

	/** Called with each stored fix: records zone arrivals and departures, and pushes them. */
	void onPosition(Store.Device d, Store.Position p) {
		List<String[]> pushes = new ArrayList<>();
		synchronized (store) {
			for (Store.Zone z : store.zones) {
				for (Store.SmartAlert s : z.alerts) {
					if (!s.imei.equals(d.imei)) continue;
					boolean inside = Store.distance(z.lon, z.lat, p.lon, p.lat) <= z.radius;
					if (s.inside == null) {
						s.inside = inside;
						s.enteredTime = inside ? p.time : 0;
						continue;
					}
					if (s.inside == inside) continue;
					s.inside = inside;
					Store.AlertEvent e = new Store.AlertEvent();
					e.id = nextEventId++;
					e.ownerSeq = z.ownerSeq;
					e.zoneSeq = z.seq;
					e.imei = d.imei;
					e.time = p.time;
					if (inside) {
						s.enteredTime = p.time;
						if ((s.type & 2) == 0) continue;
						e.type = 2;
						e.msg = z.name + ":arrive:0";
					} else {
						int stay = s.enteredTime == 0 ? 0 : (p.time - s.enteredTime) / 60;
						if ((s.type & 1) == 0) continue;
						e.type = 1;
						e.msg = z.name + ":leave:" + stay;
					}
					store.alerts.add(e);
					Store.Account owner = store.account(z.ownerSeq);
					if (owner != null && s.notice && !owner.currentImei.isEmpty())
						pushes.add(new String[] {owner.currentImei, "MODE=ALIM&TGT_IMEI=" + d.imei + "&TITLE=" + z.name
								+ "&ROW1COL1=" + (inside ? "Arrived" : "Left") + "&ROW1COL2=" + deviceName(owner, d)});
				}
			}
		}
		for (String[] push : pushes) server.streams.pushText(push[0], push[1]);
	}
}
