/*
 * Stand-in for the app's own server: the wire format that the app's PacketRequestTask, PushThread,
 * MapSocketTask and ReportTask speak (framing, checksum, model CRC, packet cipher), and the
 * request and reply helpers that the stand-in's handlers use. Plain Java, no Android.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Packet {
	static final int HEADER = 50;
	static final int MAX_LEN = 102400;
	static final int FLAG_ENCRYPTED = 0x01;
	static final int FLAG_CRC = 0x02;
	static final int FLAG_TEXT = 0x08;
	static final int FLAG_SERVICE = 0x10;

	private static final SecureRandom RANDOM = new SecureRandom();

	private Packet() {}

	/** Sum of the unsigned bytes buf[start..len); the low 16 bits go into header bytes 3 and 4. */
	static int checksum(byte[] buf, int len, int start) {
		int sum = 0;
		for (int i = start; i < len; i++) sum += buf[i] & 0xFF;
		return sum;
	}

	/** CRC-16/CCITT (poly 0x1021, MSB first) from init over data[0..len). */
	static int calcCrc(byte[] data, int len, int init) {
		int crc = init & 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int b = 0; b < 8; b++) {
				crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) : (crc << 1);
				crc &= 0xFFFF;
			}
		}
		return crc;
	}

	private static SecretKeySpec keyOf(String key) throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	/**
	 * The packet cipher: AES/GCM/NoPadding, 12-byte random IV, 128-bit tag. Out: [0..1] new length
	 * (len+28), [2] flags|0x01, [3..4] 0, [5..17) IV, [17..] ciphertext and tag of src[5..len).
	 */
	static byte[] encrypt(byte[] src, int len, String key) throws GeneralSecurityException {
		byte[] iv = new byte[12];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, keyOf(key), new GCMParameterSpec(128, iv));
		byte[] sealed = cipher.doFinal(src, 5, len - 5);
		byte[] out = new byte[17 + sealed.length];
		ByteBuffer.wrap(out).putShort((short)out.length);
		out[2] = (byte)(src[2] | FLAG_ENCRYPTED);
		System.arraycopy(iv, 0, out, 5, 12);
		System.arraycopy(sealed, 0, out, 17, sealed.length);
		return out;
	}

	/** The inverse of encrypt: len-28 bytes, [2] flags without 0x01, [3..4] 0; throws on a bad tag. */
	static byte[] decrypt(byte[] src, int len, String key) throws GeneralSecurityException {
		if (len < 5 + 12 + 16) throw new GeneralSecurityException("short input " + len);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, keyOf(key), new GCMParameterSpec(128, src, 5, 12));
		byte[] plain = cipher.doFinal(src, 17, len - 17);
		byte[] out = new byte[5 + plain.length];
		ByteBuffer.wrap(out).putShort((short)out.length);
		out[2] = (byte)(src[2] & ~FLAG_ENCRYPTED);
		System.arraycopy(plain, 0, out, 5, plain.length);
		return out;
	}

	/** Encrypts when asked, then puts the low 16 bits of the checksum from offset 5 into [3..4]. */
	static byte[] seal(byte[] plain, boolean encrypt, String key) {
		byte[] out = plain;
		if (encrypt) {
			try {
				out = encrypt(plain, plain.length, key);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException("encrypt: " + e, e);
			}
		}
		int sum = checksum(out, out.length, 5);
		out[3] = (byte)(sum >> 8);
		out[4] = (byte)sum;
		return out;
	}

	static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
		int n = 0;
		while (n < len) {
			int r = in.read(buf, off + n, len - n);
			if (r < 0) throw new EOFException("stream ended after " + n + " of " + len + " bytes");
			n += r;
		}
	}

	/** Reads one framed packet whose first bytes (at least 2) are already in head. */
	static byte[] readFrame(InputStream in, byte[] head, int headLen) throws IOException {
		int total = ((head[0] & 0xFF) << 8) | (head[1] & 0xFF);
		if (total < HEADER || total > MAX_LEN) throw new IOException("bad total length " + total);
		byte[] buf = new byte[total];
		System.arraycopy(head, 0, buf, 0, Math.min(headLen, total));
		if (headLen < total) readFully(in, buf, headLen, total - headLen);
		return buf;
	}

	/** Reads one framed packet from the start. */
	static byte[] readFrame(InputStream in) throws IOException {
		byte[] head = new byte[2];
		readFully(in, head, 0, 2);
		return readFrame(in, head, 2);
	}

	/** Zero-padded fixed-width bytes of s (UTF-8), cut at width. */
	static byte[] fixed(String s, int width) {
		byte[] out = new byte[width];
		if (s != null) {
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			System.arraycopy(b, 0, out, 0, Math.min(b.length, width));
		}
		return out;
	}

	/** A request as the server received it: checked, decrypted, with its header fields read. */
	static final class Request {
		final byte[] data;		// plain packet
		final int length;
		final boolean encrypted;
		final boolean text;
		final ByteBuffer bb;
		final int tr;
		final int time;
		final String imei;
		final long min;
		final short version;
		final short noticeId;
		final byte access;
		final String term;
		final String country;
		final String lang;
		final short modelCrc;
		final Map<String, String> fields = new LinkedHashMap<>();

		/** Checks the checksum and decrypts; throws with a reason when the packet is not usable. */
		Request(byte[] frame, String key) throws IOException {
			int sum = checksum(frame, frame.length, 5);
			if ((frame[3] != 0 || frame[4] != 0) && (frame[3] != (byte)(sum >> 8) || frame[4] != (byte)sum))
				throw new IOException("checksum");
			byte[] plain = frame;
			boolean enc = (frame[2] & FLAG_ENCRYPTED) != 0;
			if (enc) {
				try {
					plain = decrypt(frame, frame.length, key);
				} catch (GeneralSecurityException e) {
					throw new IOException("decrypt: " + e.getMessage());
				}
			}
			data = plain;
			length = plain.length;
			encrypted = enc;
			text = (plain[2] & FLAG_TEXT) != 0;
			bb = ByteBuffer.wrap(plain);
			if (text) {
				String query = new String(plain, 5, length - 5, StandardCharsets.UTF_8);
				for (String pair : query.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) fields.put(pair.substring(0, eq), pair.substring(eq + 1).trim());
				}
				tr = parseInt(fields.get("TRCODE"), 0);
				time = parseInt(fields.get("SESSIONID"), 0);
				imei = nz(fields.get("IMEI"));
				min = parseLong(fields.get("MINNO"), 0);
				version = (short)parseInt(fields.get("VERSION"), 0);
				noticeId = (short)parseInt(fields.get("NOTICEID"), 0);
				access = (byte)parseInt(fields.get("SENDTYPE"), 0);
				term = nz(fields.get("TERMTYPE"));
				country = nz(fields.get("COUNTRYCD"));
				lang = nz(fields.get("LANGCD"));
				modelCrc = (short)parseInt(fields.get("MODELCRC"), 0);
			} else {
				if (length < HEADER) throw new IOException("short packet " + length);
				time = bb.getInt(5);
				tr = bb.getShort(9) & 0xFFFF;
				imei = str(11, 15);
				min = bb.getLong(26);
				version = bb.getShort(34);
				noticeId = bb.getShort(36);
				access = bb.get(39);
				term = str(40, 1);
				country = str(41, 2);
				lang = str(43, 2);
				modelCrc = bb.getShort(45);
			}
		}

		String field(String name) { return nz(fields.get(name)); }

		/** Fixed-width text at off, cut at the first zero byte and trimmed; "" past the end. */
		String str(int off, int width) {
			if (off >= length) return "";
			int end = Math.min(off + width, length);
			int z = off;
			while (z < end && data[z] != 0) z++;
			return new String(data, off, z - off, StandardCharsets.UTF_8).trim();
		}

		byte u8(int off) { return off < length ? data[off] : 0; }
		int ub(int off) { return u8(off) & 0xFF; }
		short i16(int off) { return off + 2 <= length ? bb.getShort(off) : 0; }
		int i32(int off) { return off + 4 <= length ? bb.getInt(off) : 0; }
		long i64(int off) { return off + 8 <= length ? bb.getLong(off) : 0L; }
	}

	/** A binary reply: the 50-byte header taken from the request, then the body written in order. */
	static final class Reply {
		final Request req;
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		String imei;
		long min;
		String country;
		byte result = 'S';
		int tr;
		short noticeId;

		Reply(Request req) {
			this.req = req;
			this.tr = req.tr;
			this.imei = req.imei;
			this.min = req.min;
			this.country = req.country;
		}

		Reply b(int v) { body.write(v); return this; }
		Reply s(int v) { body.write(v >> 8); body.write(v); return this; }
		Reply i(int v) { s(v >> 16); s(v); return this; }
		Reply l(long v) { i((int)(v >> 32)); i((int)v); return this; }
		Reply str(String v, int width) { body.writeBytes(fixed(v, width)); return this; }
		Reply bytes(byte[] v) { body.writeBytes(v); return this; }
		Reply zeros(int n) { body.writeBytes(new byte[n]); return this; }
		int size() { return HEADER + body.size(); }

		/** The 'E' (error) or 'I' (info) form: [49] type, [50] short code, [52] short length, [54..] text. */
		static Reply status(Request req, char type, int code, String text) {
			Reply r = new Reply(req);
			byte[] t = text.getBytes(StandardCharsets.UTF_8);
			r.result = (byte)type;
			r.s(code).s(t.length).bytes(t);
			return r;
		}

		byte[] toBytes() {
			byte[] b = body.toByteArray();
			int total = HEADER + b.length;
			if (total > MAX_LEN) throw new IllegalStateException("reply too long: " + total);
			byte[] out = new byte[total];
			ByteBuffer h = ByteBuffer.wrap(out);
			h.putShort((short)total);
			h.put((byte)FLAG_SERVICE);
			h.putShort((short)0);
			h.putInt((int)(System.currentTimeMillis() / 1000));
			h.putShort((short)tr);
			h.put(fixed(imei, 15));
			h.putLong(min);
			// The app refuses a binary reply whose version short is 0.
			h.putShort(req.version != 0 ? req.version : 1);
			h.putShort(noticeId);
			h.put((byte)(req.encrypted ? 1 : 0));
			h.put(req.access);
			h.put(fixed(req.term.isEmpty() ? "s" : req.term, 1));
			h.put(country.length() == 2 ? country.getBytes(StandardCharsets.US_ASCII) : new byte[2]);
			h.put(req.lang.length() == 2 ? req.lang.getBytes(StandardCharsets.US_ASCII) : new byte[2]);
			h.putShort(req.modelCrc);
			h.putShort((short)0);
			h.put(result);
			System.arraycopy(b, 0, out, HEADER, b.length);
			return out;
		}
	}

	/** The text reply form: [0..1] length, [2] 0x08|0x10, [3..4] checksum, [5..] NAME=value&... */
	static byte[] textReply(Map<String, String> fields) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			if (sb.length() > 0) sb.append('&');
			sb.append(e.getKey()).append('=').append(e.getValue().replace('&', '_'));
		}
		byte[] t = sb.toString().getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[5 + t.length];
		ByteBuffer.wrap(out).putShort((short)out.length).put((byte)(FLAG_TEXT | FLAG_SERVICE));
		System.arraycopy(t, 0, out, 5, t.length);
		return out;
	}

	/** A 16-byte stream frame header (MapSocketTask/ReportTask) followed by its text body. */
	static byte[] streamFrame(int cmd, int resultType, int a, int b, int c, String text) {
		byte[] t = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
		ByteBuffer f = ByteBuffer.allocate(16 + t.length);
		f.put((byte)cmd).put((byte)resultType).putInt(a).putInt(b).putShort((short)c);
		f.put((byte)0).put((byte)0).putShort((short)t.length).put(t);
		return f.array();
	}

	static String nz(String s) { return s == null ? "" : s; }

	static int parseInt(String s, int dflt) {
		try { return Integer.parseInt(s.trim()); } catch (Exception e) { return dflt; }
	}

	static long parseLong(String s, long dflt) {
		try { return Long.parseLong(s.trim()); } catch (Exception e) { return dflt; }
	}
}
