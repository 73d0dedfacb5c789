/*
 * Stand-in for the app's own server: its web side, on the same port as the packets (a connection
 * that starts with "GET " or "POST"). Pages that only a WebView shows get a page with a title;
 * the customer inquiry list shows the inquiries the store holds; multipart posts are stored (the
 * inquiry post answers "REG OK" as CustomerActivity expects); uploaded files are served back.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class HttpHandler {
	private static final int MAX_BODY = 20 * 1024 * 1024;

	private final StandInServer server;
	private final Store store;

	HttpHandler(StandInServer server) {
		this.server = server;
		this.store = server.store;
	}

	private static final class Part {
		final Map<String, String> headers = new LinkedHashMap<>();
		String name = "";
		String fileName;
		byte[] data = new byte[0];
	}

	void serve(Socket s, byte[] head) throws IOException {
		InputStream in = s.getInputStream();
		ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
		headerBytes.write(head);
		// Read up to the blank line that ends the headers.
		while (!endsWithBlankLine(headerBytes)) {
			int c = in.read();
			if (c < 0) return;
			headerBytes.write(c);
			if (headerBytes.size() > 65536) return;
		}
		String[] lines = headerBytes.toString(StandardCharsets.ISO_8859_1).split("\r\n");
		String[] requestLine = lines[0].split(" ");
		if (requestLine.length < 2) return;
		String method = requestLine[0];
		String target = requestLine[1];
		Map<String, String> headers = new LinkedHashMap<>();
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0) headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
		}
		byte[] body = readBody(in, headers);
		String path = target;
		Map<String, String> query = new LinkedHashMap<>();
		int q = target.indexOf('?');
		if (q >= 0) {
			path = target.substring(0, q);
			for (String pair : target.substring(q + 1).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) query.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
			}
		}
		// The app's web base URL names its language first (AppUtils.getWebBaseUrl): /en/activity/...
		if (path.matches("/[a-z0-9]{2}/.*")) path = path.substring(3);
		OutputStream out = s.getOutputStream();
		if (method.equals("POST")) post(out, path, headers, body);
		else get(out, path, query);
	}

	private static boolean endsWithBlankLine(ByteArrayOutputStream b) {
		byte[] a = b.toByteArray();
		int n = a.length;
		return n >= 4 && a[n - 4] == '\r' && a[n - 3] == '\n' && a[n - 2] == '\r' && a[n - 1] == '\n';
	}

	private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		if ("chunked".equalsIgnoreCase(headers.getOrDefault("transfer-encoding", ""))) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while (true) {
				String sizeLine = readLine(in);
				int semi = sizeLine.indexOf(';');
				int size = Integer.parseInt((semi >= 0 ? sizeLine.substring(0, semi) : sizeLine).trim(), 16);
				if (size == 0) {
					while (!readLine(in).isEmpty()) { /* trailers */ }
					return out.toByteArray();
				}
				if (out.size() + size > MAX_BODY) throw new IOException("body too large");
				byte[] chunk = new byte[size];
				Packet.readFully(in, chunk, 0, size);
				out.write(chunk);
				readLine(in);
			}
		}
		int length = Packet.parseInt(headers.get("content-length"), 0);
		if (length < 0 || length > MAX_BODY) throw new IOException("bad content length " + length);
		byte[] body = new byte[length];
		Packet.readFully(in, body, 0, length);
		return body;
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0) {
			if (c == '\n') break;
			if (c != '\r') sb.append((char)c);
		}
		return sb.toString();
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static void respond(OutputStream out, int code, String type, byte[] body) throws IOException {
		String status = code == 200 ? "OK" : code == 404 ? "Not Found" : "Bad Request";
		String head = "HTTP/1.0 " + code + " " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] page(String title, String content) {
		return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body><h1>"
				+ html(title) + "</h1>" + content + "</body></html>").getBytes(StandardCharsets.UTF_8);
	}

	/** "terms_of_use.html" gives "Terms of use". */
	private static String titleOf(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.indexOf('.');
		if (dot > 0) name = name.substring(0, dot);
		name = name.replace('_', ' ').replace('-', ' ').trim();
		if (name.isEmpty()) return "Home";
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	private void get(OutputStream out, String path, Map<String, String> query) throws IOException {
		if (path.equals("/activity/CustomerActivity.html")) {
			String loginId = query.getOrDefault("LOGINID", "");
			String imei = query.getOrDefault("IMEI", "");
			StringBuilder list = new StringBuilder("<ul id=\"inquiries\">");
			int n = 0;
			synchronized (store) {
				for (Store.Inquiry i : store.inquiries) {
					boolean mine = !loginId.isEmpty() ? i.loginId.equals(loginId) : !imei.isEmpty() && i.imei.equals(imei);
					if (!mine) continue;
					n++;
					list.append("<li>").append(html(Store.time(i.time))).append(": ").append(html(i.content));
					if (!i.fileName.isEmpty()) list.append(" [").append(html(i.fileName)).append("]");
					list.append("</li>");
				}
			}
			list.append("</ul>");
			if (n == 0) list.append("<p>No inquiries yet.</p>");
			respond(out, 200, "text/html; charset=utf-8", page("Customer inquiries", list.toString()));
			return;
		}
		if (path.equals("/activity/NotiActivity.html")) {
			String text;
			synchronized (store) { text = store.notices.get(Packet.parseInt(query.get("nid"), -1)); }
			respond(out, 200, "text/html; charset=utf-8", page("Notice", "<p>" + html(text == null ? "No such notice." : text) + "</p>"
					+ "<button onclick=\"JSInterface.AcceptClose(1)\">Do not show again</button> <button onclick=\"JSInterface.AcceptClose(0)\">Close</button>"));
			return;
		}
		if (path.equals("/activity/DaumRoadActivity.html")) {
			respond(out, 200, "text/html; charset=utf-8", page("Road view", "<p>" + html(query.getOrDefault("POSY", "") + ", " + query.getOrDefault("POSX", ""))
					+ "</p><button onclick=\"JSInterface.CloseView()\">Close</button>"));
			return;
		}
		if (path.startsWith("/mp3/")) {
			byte[] data = null;
			synchronized (store) {
				for (int i = store.uploads.size() - 1; i >= 0 && data == null; i--)
					if (store.uploads.get(i).path.equals(path)) data = store.uploads.get(i).data;
			}
			if (data == null && path.equals("/mp3/siren.mp3")) respond(out, 200, "audio/wav", sirenTone());
			else if (data == null) respond(out, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			else respond(out, 200, "audio/mpeg", data);
			return;
		}
		respond(out, 200, "text/html; charset=utf-8", page(titleOf(path), ""));
	}

	/** The siren that the server plays to devices: 2 s of a two-tone wail, 8 kHz 8-bit PCM WAV. */
	static byte[] sirenTone() {
		int rate = 8000, samples = rate * 2;
		java.nio.ByteBuffer w = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		w.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVE".getBytes(StandardCharsets.US_ASCII));
		w.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short)1).putShort((short)1).putInt(rate).putInt(rate)
				.putShort((short)1).putShort((short)8);
		w.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
		double phase = 0;
		for (int i = 0; i < samples; i++) {
			double freq = (i / (rate / 4)) % 2 == 0 ? 880 : 660;
			phase += 2 * Math.PI * freq / rate;
			w.put((byte)(128 + (int)(90 * Math.sin(phase))));
		}
		return w.array();
	}

	private void post(OutputStream out, String path, Map<String, String> headers, byte[] body) throws IOException {
		String type = headers.getOrDefault("content-type", "");
		int b = type.toLowerCase(Locale.ROOT).indexOf("boundary=");
		if (b < 0) {
			respond(out, 400, "text/plain", "multipart/form-data expected".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String boundary = type.substring(b + 9).trim();
		if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1)
			boundary = boundary.substring(1, boundary.length() - 1);
		Map<String, Part> parts = multipart(body, boundary);
		Part file = null;
		for (Part p : parts.values()) if (p.fileName != null) file = p;
		if (path.equals("/activity/CustomerActivity.html")) {
			if (!"REG".equals(text(parts, "ACT"))) {
				respond(out, 200, "text/plain", "REG FAIL".getBytes(StandardCharsets.UTF_8));
				return;
			}
			synchronized (store) {
				Store.Inquiry i = new Store.Inquiry();
				i.seq = store.nextSeq();
				i.time = Store.now();
				i.imei = text(parts, "IMEI");
				i.min = Packet.parseLong(text(parts, "MIN"), 0);
				i.appVer = text(parts, "APPVER");
				i.loginId = text(parts, "LOGINID");
				i.content = text(parts, "REG_CONTENT");
				i.orientation = Packet.parseInt(text(parts, "ORIENTATION"), 0);
				if (file != null) {
					i.fileName = file.fileName;
					i.file = file.data;
				}
				store.inquiries.add(i);
			}
			respond(out, 200, "text/plain", "REG OK".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (file == null) {
			respond(out, 400, "text/plain", "No file".getBytes(StandardCharsets.UTF_8));
			return;
		}
		synchronized (store) {
			Store.Upload u = new Store.Upload();
			u.time = Store.now();
			u.fileName = file.fileName;
			u.data = file.data;
			for (Part p : parts.values()) if (p.fileName == null) u.fields.put(p.name, new String(p.data, StandardCharsets.UTF_8));
			// Music uploads are named "<loginSeq>.<ext>" and served from /mp3/uploads/NN/<name>.
			String base = file.fileName.contains(".") ? file.fileName.substring(0, file.fileName.lastIndexOf('.')) : file.fileName;
			int seq = Packet.parseInt(base, -1);
			u.path = path.startsWith("/mp3/") && seq >= 0
					? String.format("/mp3/uploads/%02d/%s", seq % 100, file.fileName) : path + "/" + file.fileName;
			store.uploads.add(u);
		}
		respond(out, 200, "text/plain", "UPLOAD OK".getBytes(StandardCharsets.UTF_8));
	}

	private static String text(Map<String, Part> parts, String name) {
		Part p = parts.get(name);
		return p == null ? "" : new String(p.data, StandardCharsets.UTF_8).trim();
	}

	/** Splits a multipart/form-data body into its parts, by name. */
	private static Map<String, Part> multipart(byte[] body, String boundary) {
		Map<String, Part> parts = new LinkedHashMap<>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
			int next = indexOf(body, delimiter, start);
			if (next < 0) break;
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headerEnd >= 0 && headerEnd < end) {
				Part p = new Part();
				for (String line : new String(body, start, headerEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
					int colon = line.indexOf(':');
					if (colon > 0) p.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
				}
				String disposition = p.headers.getOrDefault("content-disposition", "");
				p.name = attribute(disposition, "name");
				p.fileName = attribute(disposition, "filename");
				p.data = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, end));
				if (!p.name.isEmpty()) parts.put(p.name, p);
			}
			pos = next;
		}
		return parts;
	}

	/** The value of name="..." in a Content-Disposition line; null when absent. */
	private static String attribute(String disposition, String name) {
		for (String item : disposition.split(";")) {
			String t = item.trim();
			if (t.regionMatches(true, 0, name + "=", 0, name.length() + 1)) {
				String v = t.substring(name.length() + 1).trim();
				if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) v = v.substring(1, v.length() - 1);
				return v;
			}
		}
		return name.equals("name") ? "" : null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
			return i;
		}
		return -1;
	}
}
