/*
 * Stand-in for the app's own server: the entry requests. TR 1001 auto-login (text), 2004 login,
 * 2 id check, 2131 sign-up / social sign-up / account change, 2102 find id, 2112 lost password,
 * 2301 retire. Each answer is computed from the accounts and devices that the store holds.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

final class EntryHandlers extends Handlers {
	private static final Pattern ID_RULE = Pattern.compile("[A-Za-z0-9_.@\\-]{4,50}");
	private static final String[] RESERVED = {"admin", "administrator", "root", "system", "operator", "manager"};

	EntryHandlers(StandInServer server) {
		super(server);
	}

	@Override
	byte[] handle(Packet.Request req) {
		synchronized (store) {
			switch (req.tr) {
				case 1001: return autoLogin(req);
				case 2004: return login(req);
				case 2: return idCheck(req);
				case 2131: return account(req);
				case 2102: return findId(req);
				case 2112: return lostPassword(req);
				case 2301: return retire(req);
				default: return null;
			}
		}
	}

	/** TR 1001 (text): the server's settings and the routing fields that IntroActivity reads. */
	private byte[] autoLogin(Packet.Request req) {
		Store.Device d = store.device(req.imei);
		Store.Account a = store.account(Packet.parseInt(req.field("LoginSeq"), 0));
		if (d == null || a == null || d.accountSeq != a.seq)
			return error(req, -600, "Your login was not found. Please log in again.");
		if (!req.field("GcmID").isEmpty()) d.gcmId = req.field("GcmID");
		if (!req.field("Brand").isEmpty()) d.model = req.field("Brand");
		if (!req.field("OsVer").isEmpty()) d.os = req.field("OsVer");
		if (!req.field("Telecom").isEmpty()) d.carrier = req.field("Telecom");
		if (!req.field("Manufacturer").isEmpty()) d.manufacturer = req.field("Manufacturer");
		if (!req.field("NetworkType").isEmpty()) d.networkType = Packet.parseInt(req.field("NetworkType"), 0);
		d.appVersion = req.version;
		d.lastLogin = Store.now();

		String loginModel = "";
		if (!a.currentImei.equals(d.imei)) {
			Store.Device other = store.device(a.currentImei);
			loginModel = other != null && !other.model.isEmpty() ? other.model : "another device";
		}
		String childMin = "";
		for (Store.Account c : store.accounts)
			if (!c.retired && !c.parentAgreed && c.parentId.equalsIgnoreCase(a.id)) { childMin = Long.toString(c.min); break; }
		int version = store.latestVersion != 0 ? store.latestVersion : req.version;
		int noticeId = 0;
		for (int id : store.notices.keySet()) noticeId = Math.max(noticeId, id);
		boolean korea = req.country.equalsIgnoreCase("kr") || req.lang.equalsIgnoreCase("ko");

		Map<String, String> f = new LinkedHashMap<>();
		f.put("SESSIONID", Integer.toString(Store.now()));
		f.put("TRCODE", "1001");
		f.put("IMEI", d.imei);
		f.put("MINNO", Long.toString(d.min));
		f.put("VERSION", Integer.toString(Math.max(0, Math.min(127, version))));
		f.put("NOTICEID", Integer.toString(Math.min(Short.MAX_VALUE, noticeId)));
		f.put("ENCRYPTYN", store.encrypt ? "1" : "0");
		f.put("ServerIP", store.host);
		f.put("ServerPort", Integer.toString(store.port));
		f.put("TimeOut", Integer.toString(store.timeoutSeconds));
		f.put("ConnRetry", Integer.toString(store.retryCount));
		f.put("GpsUseYn", "1");
		f.put("KakaoMapYn", korea ? "1" : "0");
		f.put("KakaoAddrYn", korea ? "1" : "0");
		f.put("ForegroundYn", "1");
		f.put("PayType", Integer.toString(store.payType));
		f.put("ParentAgreeYn", a.parentAgreed ? "1" : "0");
		f.put("ChildMin", childMin);
		f.put("LoginModel", loginModel);
		f.put("NotiType", Integer.toString(store.alertType));
		f.put("NotiMsg", store.alertMessage);
		f.put("RESULT", "Y");
		return Packet.textReply(f);
	}

	/** Finds or makes the device record of this install; the server names it by a new IMEI. */
	private Store.Device deviceFor(Packet.Request req, long installKey) {
		Store.Device d = store.device(req.imei);
		if (d == null) d = store.deviceByInstallKey(installKey);
		if (d == null) {
			d = new Store.Device();
			d.seq = store.nextSeq();
			d.imei = String.format("35%013d", (long)d.seq);
			d.installKey = installKey;
			d.regTime = Store.now();
			store.devices.add(d);
		}
		return d;
	}

	/** Logs the account in on the device: the device takes the account's phone number. */
	private void logIn(Store.Account a, Store.Device d, String model) {
		for (Store.Account other : store.accounts)
			if (other != a && other.currentImei.equals(d.imei)) other.currentImei = "";
		Store.Device previous = store.device(a.currentImei);
		if (previous != null && previous != d) previous.lastLogout = Store.now();
		d.accountSeq = a.seq;
		d.min = a.min;
		if (!model.isEmpty()) d.model = model;
		d.lastLogin = Store.now();
		a.currentImei = d.imei;
		a.lastLogin = Store.now();
	}

	/**
	 * TR 2004: [50] result (1 ok, 2 no id, 3 wrong password, 4 a social account's password login,
	 * 5 stopped, 6 waits for parental consent, 7 logged in on another device), [51] login seq,
	 * [55] e-mail, [105] siren use, [106] other device's model, [136] text, [186] group count,
	 * [187..] 58-byte groups; the header carries the device's IMEI, MIN and country.
	 */
	private byte[] login(Packet.Request req) {
		int loginType = req.u8(50);
		String id = req.str(51, 50);
		String pw = req.str(101, 50);
		int social = req.u8(151);
		String model = req.str(152, 30);
		long installKey = req.i64(182);
		Packet.Reply r = reply(req);
		Store.Account a = store.accountById(id);
		int result;
		String otherModel = "";
		if (a == null) result = 2;
		else if (social == 0 && a.social == 1) result = 4;
		else if (social == 0 && !a.pw.equals(pw)) result = 3;
		else if (social == 1 && a.social != 1) result = 2;
		else if (a.stopped) result = 5;
		else if (!a.parentAgreed) result = 6;
		else {
			Store.Device d = deviceFor(req, installKey);
			Store.Device other = store.device(a.currentImei);
			if (loginType != 3 && other != null && other != d) {
				result = 7;
				otherModel = other.model;
			} else {
				logIn(a, d, model);
				result = 1;
				r.imei = d.imei;
				r.min = d.min;
				r.country = a.country;
			}
		}
		r.b(result).i(result == 1 ? a.seq : 0);
		r.str(result == 1 ? a.email : "", 50);
		r.b(result == 1 && a.siren ? 1 : 0);
		r.str(otherModel, 30);
		r.str("", 50);
		if (result == 1) {
			int n = Math.min(127, a.groups.size());
			r.b(n);
			for (int i = 0; i < n; i++) {
				Store.Group g = a.groups.get(i);
				r.i(g.seq).str(g.name, 50).i(g.regTime);
			}
		} else {
			r.b(0);
		}
		return r.toBytes();
	}

	private boolean idAllowed(String id) {
		if (!ID_RULE.matcher(id).matches()) return false;
		for (String w : RESERVED) if (w.equalsIgnoreCase(id)) return false;
		return true;
	}

	private boolean idTaken(String id) {
		for (Store.Account a : store.accounts) if (a.id.equalsIgnoreCase(id)) return true;
		return false;
	}

	/** TR 2: [50] 1 free, 2 taken, 3 not allowed. */
	private byte[] idCheck(Packet.Request req) {
		String id = req.str(50, 50);
		int result = !idAllowed(id) ? 3 : idTaken(id) ? 2 : 1;
		return reply(req).b(result).toBytes();
	}

	/** TR 2131: [50] type, [51] status (1 ok, 2 id taken, 3 not allowed, 4 parent id not found), [52] login seq. */
	private byte[] account(Packet.Request req) {
		int type = req.u8(50);
		String id = req.str(55, 50);
		String pw = req.str(105, 50);
		long min = req.i64(155);
		String country = req.str(163, 2);
		String email = req.str(165, 50);
		String extra = req.str(215, 50);
		int social = req.u8(265);
		String name = req.str(266, 50);
		String model = req.str(316, 30);
		long installKey = req.i64(376);
		Packet.Reply r = reply(req);
		if (type == 2) {
			Store.Account a = caller(req, req.i32(51));
			int status;
			if (a == null || !a.id.equalsIgnoreCase(id)) status = 2;
			else {
				if (!pw.isEmpty()) a.pw = pw;
				if (min != 0) a.min = min;
				if (!country.isEmpty()) a.country = country;
				a.email = email;
				Store.Device d = store.device(req.imei);
				if (d != null && d.accountSeq == a.seq && min != 0) {
					d.min = min;
					r.min = min;
				}
				status = 1;
			}
			return r.b(type).b(status).i(0).toBytes();
		}
		int status;
		if (!idAllowed(id)) status = 3;
		else if (idTaken(id)) status = 2;
		else if (social == 0 && !extra.isEmpty() && store.accountById(extra) == null) status = 4;
		else status = 1;
		int seq = 0;
		if (status == 1) {
			Store.Account a = new Store.Account();
			a.seq = store.nextSeq();
			a.id = id;
			a.pw = social == 1 ? "" : pw;
			a.min = min;
			a.country = country;
			a.email = email;
			a.name = name;
			a.social = (byte)social;
			a.regTime = Store.now();
			if (social == 0 && !extra.isEmpty()) {
				a.parentId = extra;
				a.parentAgreed = false;
			}
			store.accounts.add(a);
			seq = a.seq;
			if (social == 1) {
				Store.Device d = deviceFor(req, installKey);
				logIn(a, d, model);
				r.imei = d.imei;
				r.min = d.min;
				r.country = a.country;
			}
		}
		return r.b(type).b(status).i(seq).toBytes();
	}

	/** TR 2102: [100] count, then 55-byte entries from 101: int registration time, id 50, social flag. */
	private byte[] findId(Packet.Request req) {
		int kind = req.u8(50);
		long phone = req.i64(51);
		String email = req.str(59, 50);
		Packet.Reply r = reply(req);
		r.zeros(50);
		java.util.List<Store.Account> found = new java.util.ArrayList<>();
		for (Store.Account a : store.accounts) {
			if (a.retired) continue;
			if (kind == 1 && phone != 0 && Store.samePhone(Long.toString(a.min), Long.toString(phone))) found.add(a);
			else if (kind == 2 && !email.isEmpty() && a.email.equalsIgnoreCase(email)) found.add(a);
		}
		int n = Math.min(127, found.size());
		r.b(n);
		for (int i = 0; i < n; i++) {
			Store.Account a = found.get(i);
			r.i(a.regTime).str(a.id, 50).b(a.social);
		}
		return r.toBytes();
	}

	/**
	 * TR 2112: [50] 1 sent to the e-mail or phone, 2 no such id, 3 a social account (no password),
	 * 4 e-mail does not match, 5 phone does not match, 6 stopped account. The stand-in sends no mail
	 * or message and leaves the password as it is.
	 */
	private byte[] lostPassword(Packet.Request req) {
		String id = req.str(50, 50);
		int mode = req.u8(100);
		String email = req.str(101, 50);
		long phone = req.i64(151);
		Store.Account a = store.accountById(id);
		int result;
		if (a == null) result = 2;
		else if (a.social == 1) result = 3;
		else if (a.stopped) result = 6;
		else if (mode == 1) result = a.email.equalsIgnoreCase(email) && !email.isEmpty() ? 1 : 4;
		else result = phone != 0 && Store.samePhone(Long.toString(a.min), Long.toString(phone)) ? 1 : 5;
		return reply(req).b(result).toBytes();
	}

	/** TR 2301: [50] 1 retired, 2 no such id, 3 wrong password (or another member's social id). */
	private byte[] retire(Packet.Request req) {
		String id = req.str(50, 50);
		String pw = req.str(100, 50);
		int loginSeq = req.i32(150);
		int social = req.u8(154);
		Store.Account a = store.accountById(id);
		int result;
		if (a == null) result = 2;
		else if (social == 1 ? a.seq != loginSeq : !a.pw.equals(pw)) result = 3;
		else {
			a.retired = true;
			a.currentImei = "";
			for (Store.Link l : store.links) {
				if (l.adminSeq == a.seq && !l.removed) {
					l.removed = true;
					l.reporting = false;
					l.removedTime = Store.now();
				}
			}
			store.zones.removeIf(z -> z.ownerSeq == a.seq);
			result = 1;
		}
		return reply(req).b(result).toBytes();
	}
}
