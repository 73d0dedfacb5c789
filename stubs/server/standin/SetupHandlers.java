/*
 * Stand-in for the app's own server: a monitor's settings and a device's route. TR 2700 settings
 * query, 2800 settings change, 3202 route history of a day (stays, moves and points from the
 * positions that the store holds).
 */
package standin;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers codes 2700, 2800 and 3202 under the store's lock and returns null for any other, so the
 * dispatcher tries its next handler. Settings are read from and written to the calling account,
 * with volume clamped to 0..100. A route merges consecutive fixes under 30 metres apart into
 * points, counts points held for 600 seconds or more as stays, and builds moves from the gaps
 * between stays. Points are paged by routePage from the received offset; an overview request
 * starts at offset 0, and any other request sends no stays or moves.
 */
final class SetupHandlers extends Handlers {
	/** Points in one page of a route (TR 3202); the rest come with "more". */
	int routePage = 200;
	/** A point held this long at one spot (seconds) counts as a stay (a region on the map). */
	static final int STAY_SECONDS = 600;
	/** Fixes closer than this (metres) are one point. */
	static final int SAME_SPOT = 30;

	SetupHandlers(StandInServer server) {
		super(server);
	}

	@Override
	byte[] handle(Packet.Request req) {
		synchronized (store) {
			switch (req.tr) {
				case 2700: return settings(req);
				case 2800: return change(req);
				case 3202: return route(req);
				default: return null;
			}
		}
	}

	/** Where the account's uploaded music is served ("" when it has none): /mp3/uploads/NN/seq.ext. */
	static String musicPath(Store.Account a) {
		if (a.musicName.isEmpty()) return "";
		int dot = a.musicName.lastIndexOf('.');
		String ext = dot < 0 ? "mp3" : a.musicName.substring(dot + 1);
		return String.format("/mp3/uploads/%02d/%d.%s", a.seq % 100, a.seq, ext);
	}

	/**
	 * TR 2700: [50] result (1, or 2 when the account monitors no device), [51] track alert,
	 * [52] music name 200, [252] volume, [253] siren, [254..256] reserved.
	 */
	private byte[] settings(Packet.Request req) {
		Store.Account a = caller(req, req.i32(50));
		if (a == null) return denied(req);
		int result = store.linksOfAdmin(a.seq).isEmpty() ? 2 : 1;
		Packet.Reply r = reply(req);
		r.b(result).b(a.trackAlert ? 1 : 0).str(a.musicName, 200).b(a.volume).b(a.siren ? 1 : 0).zeros(3);
		return r.toBytes();
	}

	/** TR 2800: [54] track alert, [55] music name 200, [255] volume, [256] siren; [50] 1. */
	private byte[] change(Packet.Request req) {
		Store.Account a = caller(req, req.i32(50));
		if (a == null) return denied(req);
		a.trackAlert = req.u8(54) == 1;
		a.musicName = req.str(55, 200);
		a.volume = Math.max(0, Math.min(100, req.ub(255)));
		a.siren = req.u8(256) == 1;
		return reply(req).b(1).zeros(6).toBytes();
	}

	/** A point of the route: fixes at one spot merged, from its first to its last time. */
	private static final class Point {
		int start, end, lon, lat, type, battery;
	}

	/**
	 * TR 3202: [50] int link seq, [54] IMEI, [69] MIN, [77] yyyyMMdd, [85] from HHmmss, [89] to
	 * HHmmss, [93] 1 GPS and Wi-Fi fixes / 2 all, [94] 1 overview / 0 one move or the next page,
	 * [95] points already received. Reply: [50] short regions, [52] short moves, [54] short points
	 * (the order both map screens read), [56] more; then 10-byte regions (x, y, radius), 10-byte moves
	 * (start, end, minutes), 19-byte points (start, end, x, y, type, battery, 0).
	 */
	private byte[] route(Packet.Request req) {
		Store.Account a = caller(req, 0);
		if (a == null) return denied(req);
		String imei = req.str(54, 15);
		Store.Link l = store.link(req.i32(50));
		Store.Device d = store.device(imei);
		boolean allowed = l != null && d != null && l.imei.equals(imei)
				&& ((l.adminSeq == a.seq && !l.removed) || d.accountSeq == a.seq);
		if (!allowed) return error(req, -2, "This device does not report to you.");
		String day = req.str(77, 8);
		int from = Store.epoch(day, req.i32(85));
		int to = Store.epoch(day, req.i32(89));
		int posType = req.u8(93);
		int queryType = req.u8(94);
		int offset = req.i16(95) & 0xFFFF;

		List<Point> points = new ArrayList<>();
		for (Store.Position p : d.positions) {
			if (p.time < from || p.time > to) continue;
			if (posType == 1 && !(p.type == 1 || p.type == 2 || p.type == 4 || p.type == 6 || p.type == 7 || p.type == 9)) continue;
			Point last = points.isEmpty() ? null : points.get(points.size() - 1);
			if (last != null && Store.distance(last.lon, last.lat, p.lon, p.lat) < SAME_SPOT) {
				last.end = p.time;
				last.battery = p.battery;
				continue;
			}
			Point q = new Point();
			q.start = q.end = p.time;
			q.lon = p.lon;
			q.lat = p.lat;
			q.type = p.type;
			q.battery = p.battery;
			points.add(q);
		}
		List<Point> stays = new ArrayList<>();
		for (Point q : points) if (q.end - q.start >= STAY_SECONDS) stays.add(q);
		List<int[]> moves = new ArrayList<>();
		if (!points.isEmpty()) {
			int moveStart = points.get(0).start;
			for (Point s : stays) {
				if (s.start > moveStart) moves.add(new int[] {moveStart, s.start});
				moveStart = s.end;
			}
			int lastEnd = points.get(points.size() - 1).end;
			if (lastEnd > moveStart) moves.add(new int[] {moveStart, lastEnd});
		}
		if (queryType != 1) {
			stays.clear();
			moves.clear();
		} else {
			offset = 0;
		}
		int count = Math.max(0, Math.min(routePage, points.size() - offset));
		boolean more = offset + count < points.size();
		Packet.Reply r = reply(req);
		r.s(stays.size()).s(moves.size()).s(count).b(more ? 1 : 0);
		for (Point s : stays) r.i(s.lon).i(s.lat).s(100);
		for (int[] m : moves) r.i(m[0]).i(m[1]).s((m[1] - m[0]) / 60);
		for (int i = offset; i < offset + count; i++) {
			Point q = points.get(i);
			r.i(q.start).i(q.end).i(q.lon).i(q.lat).b(q.type).b(q.battery).b(0);
		}
		return r.toBytes();
	}
}
