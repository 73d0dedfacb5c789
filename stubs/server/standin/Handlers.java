/*
 * Stand-in for the app's own server: what the per-area handlers share (the store, the replies'
 * common forms, and who is asking).
 */
package standin;

abstract class Handlers {
	final StandInServer server;
	final Store store;

	Handlers(StandInServer server) {
		this.server = server;
		this.store = server.store;
	}

	/** The plain reply to a request of this area, or null when the TR is not this area's. */
	abstract byte[] handle(Packet.Request req);

	static Packet.Reply reply(Packet.Request req) {
		return new Packet.Reply(req);
	}

	/** The 'E' form: the app shows "text[code]". */
	static byte[] error(Packet.Request req, int code, String text) {
		return Packet.Reply.status(req, 'E', code, text).toBytes();
	}

	/** The 'I' form: the app shows the text in a dialog. */
	static byte[] info(Packet.Request req, int code, String text) {
		return Packet.Reply.status(req, 'I', code, text).toBytes();
	}

	/**
	 * The account logged in on the requesting device; when loginSeq is given (not 0) it must be that
	 * account. Null when there is none: then denied(req) is the reply.
	 */
	Store.Account caller(Packet.Request req, int loginSeq) {
		Store.Account a = store.accountOf(req.imei);
		if (a == null) return null;
		if (loginSeq != 0 && a.seq != loginSeq) return null;
		if (!a.currentImei.equals(req.imei)) return null;
		return a;
	}

	/** The reply when caller() found no account: -601 when the account moved to another device. */
	byte[] denied(Packet.Request req) {
		Store.Device d = store.device(req.imei);
		Store.Account a = d == null ? null : store.account(d.accountSeq);
		if (a != null && !a.currentImei.equals(req.imei))
			return error(req, -601, "You have logged in on another device.");
		return error(req, -600, "Please log in again.");
	}

	/** The monitor's link to a device, checked against the caller; null when it is not theirs. */
	Store.Link ownLink(Store.Account a, int linkSeq, String imei) {
		Store.Link l = store.link(linkSeq);
		if (l == null || l.removed || l.adminSeq != a.seq) return null;
		if (imei != null && !imei.isEmpty() && !l.imei.equals(imei)) return null;
		return l;
	}
}
