/*
 * Stand-in for the app's own server. The real server commands other devices and cannot be had; this
 * plain Java stand-in (no Android, no outside libraries) lets the app's code run against loopback:
 * it reads each request in the app's own format, keeps what the app sends in memory, answers each
 * TR code in the form that its reader in the app parses, relays a monitor's requests to the
 * reporting device's push link and that device's fixes to the monitor's stream, and serves the
 * HTTP pages and uploads on the same port. It commands nothing itself.
 *
 * Run: java standin.StandInServer [port [key]]   (port 0 = a free port; key = the packet key)
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Binds a loopback socket and serves each accepted connection on its own daemon thread, and the
 * first four bytes choose between the HTTP handler and the app's framed packets. Codes 125, 4002
 * and 4102 hand their socket to Streams as a long-lived link. Every other code is offered in turn
 * to the entry, monitor, report, zone and setup handlers until one returns bytes, and the reply is
 * sealed with the request's encryption; if no handler answers, an 'E' reply is sent. A packet that
 * cannot be decoded gets an unencrypted 'E' reply built here, with -7 for a checksum failure and
 * -8 otherwise. stop() closes the streams, the listening socket and every tracked connection, then
 * waits up to two seconds for the accept thread. The public test calls read or change the store
 * under its lock.
 */
public class StandInServer {
	/** The packet key that app.device.DeviceInfo holds (the value written in its source). */
	public static final String DEFAULT_KEY = "YOUR_ENCRYPTION_KEY";

	final Store store = new Store();
	final String key;
	final Streams streams;
	final EntryHandlers entry;
	final MonitorHandlers monitor;
	final ReportHandlers report;
	final ZoneHandlers zones;
	final SetupHandlers setup;
	final HttpHandler http;

	private final int requestedPort;
	private ServerSocket serverSocket;
	private Thread acceptThread;
	private volatile boolean running;
	private final List<Socket> openSockets = new ArrayList<>();

	public StandInServer(int port, String key) {
		this.requestedPort = port;
		this.key = key == null ? DEFAULT_KEY : key;
		this.streams = new Streams(this);
		this.entry = new EntryHandlers(this);
		this.monitor = new MonitorHandlers(this);
		this.report = new ReportHandlers(this);
		this.zones = new ZoneHandlers(this);
		this.setup = new SetupHandlers(this);
		this.http = new HttpHandler(this);
	}

	/**
	 * Binds 127.0.0.1. Port 0 picks a free port at or below 32767, because the app keeps its
	 * server port in a short (ConfigStore.serverPort, TR 1001 "ServerPort").
	 */
	public void start() throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		if (requestedPort != 0) {
			serverSocket = bind(loopback, requestedPort);
		} else {
			Random random = new Random();
			IOException last = null;
			for (int i = 0; i < 200 && serverSocket == null; i++) {
				try {
					serverSocket = bind(loopback, 20000 + random.nextInt(12768));
				} catch (IOException e) {
					last = e;
				}
			}
			if (serverSocket == null) throw last;
		}
		synchronized (store) {
			store.host = "127.0.0.1";
			store.port = serverSocket.getLocalPort();
		}
		running = true;
		streams.start();
		acceptThread = new Thread(this::acceptLoop, "standin-accept-" + getPort());
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	private static ServerSocket bind(InetAddress address, int port) throws IOException {
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		try {
			s.bind(new InetSocketAddress(address, port));
		} catch (IOException e) {
			s.close();
			throw e;
		}
		return s;
	}

	public int getPort() {
		return serverSocket == null ? requestedPort : serverSocket.getLocalPort();
	}

	public void stop() {
		running = false;
		streams.stop();
		try { if (serverSocket != null) serverSocket.close(); } catch (IOException ignored) {}
		synchronized (openSockets) {
			for (Socket s : openSockets) try { s.close(); } catch (IOException ignored) {}
			openSockets.clear();
		}
		if (acceptThread != null) try { acceptThread.join(2000); } catch (InterruptedException ignored) {}
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket s = serverSocket.accept();
				synchronized (openSockets) { openSockets.add(s); }
				Thread t = new Thread(() -> serve(s), "standin-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (running) log("accept: " + e);
			}
		}
	}

	/** One connection: HTTP when it starts with "GET " or "POST", otherwise the app's packets. */
	private void serve(Socket s) {
		try {
			s.setTcpNoDelay(true);
			s.setSoTimeout(60000);
			InputStream in = s.getInputStream();
			byte[] head = new byte[4];
			Packet.readFully(in, head, 0, 4);
			String start = new String(head, StandardCharsets.ISO_8859_1);
			if (start.equals("GET ") || start.equals("POST")) {
				http.serve(s, head);
				return;
			}
			byte[] frame = Packet.readFrame(in, head, 4);
			Packet.Request req;
			try {
				req = new Packet.Request(frame, key);
			} catch (IOException e) {
				log("bad request: " + e.getMessage());
				write(s.getOutputStream(), rawError(frame, e.getMessage()));
				return;
			}
			switch (req.tr) {
				case 125: streams.pushLogin(s, req); return;
				case 4002: streams.monitorStream(s, req); return;
				case 4102: streams.reportStream(s, req); return;
				default:
					byte[] reply = handle(req);
					write(s.getOutputStream(), Packet.seal(reply, req.encrypted, key));
			}
		} catch (IOException e) {
			if (running) log("connection: " + e.getMessage());
		} catch (RuntimeException e) {
			log("connection failed: " + e);
			e.printStackTrace();
		} finally {
			try { s.close(); } catch (IOException ignored) {}
			synchronized (openSockets) { openSockets.remove(s); }
		}
	}

	/** Answers one request/reply TR: the plain reply (sealed by the caller). */
	byte[] handle(Packet.Request req) {
		byte[] out = entry.handle(req);
		if (out == null) out = monitor.handle(req);
		if (out == null) out = report.handle(req);
		if (out == null) out = zones.handle(req);
		if (out == null) out = setup.handle(req);
		if (out == null) out = Packet.Reply.status(req, 'E', -1, "Unknown request (TR " + req.tr + ")").toBytes();
		return out;
	}

	/** An unencrypted 'E' reply to a packet that could not be read (bad checksum or key). */
	private static byte[] rawError(byte[] frame, String reason) {
		byte[] text = ("Request refused: " + reason).getBytes(StandardCharsets.UTF_8);
		int tr = (frame[2] & Packet.FLAG_ENCRYPTED) == 0 && (frame[2] & Packet.FLAG_TEXT) == 0
				? ((frame[9] & 0xFF) << 8) | (frame[10] & 0xFF) : 0;
		byte[] out = new byte[Packet.HEADER + 4 + text.length];
		ByteBuffer b = ByteBuffer.wrap(out);
		b.putShort((short)out.length).put((byte)Packet.FLAG_SERVICE).putShort((short)0);
		b.putInt((int)(System.currentTimeMillis() / 1000)).putShort((short)(tr != 0 ? tr : 1));
		b.putShort(34, (short)1);
		b.put(49, (byte)'E');
		b.putShort(50, (short)(reason.startsWith("checksum") ? -7 : -8));
		b.putShort(52, (short)text.length);
		System.arraycopy(text, 0, out, 54, text.length);
		return Packet.seal(out, false, null);
	}

	static void write(OutputStream out, byte[] data) throws IOException {
		out.write(data);
		out.flush();
	}

	static void log(String msg) {
		System.err.println("[standin] " + msg);
	}

	// ---- Calls for tests only: the app never reaches these. ----

	/** Test-only: gives a device a paid service period (epoch seconds). No device has one otherwise. */
	public void setPaidPeriod(String imei, long startEpochSeconds, long endEpochSeconds) {
		synchronized (store) {
			Store.Device d = store.device(imei);
			if (d == null) throw new IllegalArgumentException("no device " + imei);
			d.periodStart = (int)startEpochSeconds;
			d.periodEnd = (int)endEpochSeconds;
			d.periodName = "Paid";
		}
	}

	/** Test-only: the store verifies this purchase token (TR 5300 requests 3 and 4 then add months). */
	public void acceptPurchaseToken(String token, int months) {
		synchronized (store) { store.acceptedPurchases.put(token, months); }
	}

	/** Test-only: stops (or restarts) a member account. */
	public void setAccountStopped(String loginId, boolean stopped) {
		synchronized (store) {
			Store.Account a = store.accountById(loginId);
			if (a == null) throw new IllegalArgumentException("no account " + loginId);
			a.stopped = stopped;
		}
	}

	/** Test-only: stops (or restarts) a phone. */
	public void setDeviceStopped(String imei, boolean stopped) {
		synchronized (store) {
			Store.Device d = store.device(imei);
			if (d == null) throw new IllegalArgumentException("no device " + imei);
			d.stopped = stopped;
		}
	}

	/** Test-only: the newest app version (TR 1001 "VERSION"); 0 = the requester's own. */
	public void setLatestVersion(int version) {
		synchronized (store) { store.latestVersion = version; }
	}

	/** Test-only: publishes a notice (TR 1001 "NOTICEID" and /activity/NotiActivity.html?nid=). */
	public void postNotice(int id, String text) {
		synchronized (store) { store.notices.put(id, text); }
	}

	/** Test-only: the server's alert (TR 1001 "NotiType"/"NotiMsg"). */
	public void setAlert(int type, String message) {
		synchronized (store) {
			store.alertType = type;
			store.alertMessage = message == null ? "" : message;
		}
	}

	/** Test-only: how many points one page of a route (TR 3202) holds; 200 otherwise. */
	public void setRoutePage(int points) {
		synchronized (store) { setup.routePage = points; }
	}

	/** Test-only: the IMEI that the server gave the device logged in as this id ("" if none). */
	public String deviceOf(String loginId) {
		synchronized (store) {
			Store.Account a = store.accountById(loginId);
			return a == null ? "" : a.currentImei;
		}
	}

	/** Test-only: whether the device's push link is connected. */
	public boolean hasPushLink(String imei) {
		return streams.hasPushLink(imei);
	}

	/** Test-only: the device's last stored position as {time, lon1e6, lat1e6}, or null. */
	public int[] lastPosition(String imei) {
		synchronized (store) {
			Store.Device d = store.device(imei);
			Store.Position p = d == null ? null : d.last();
			return p == null ? null : new int[] {p.time, p.lon, p.lat};
		}
	}

	/** Test-only: the texts of the inquiries posted so far. */
	public List<String> inquiryTexts() {
		synchronized (store) {
			List<String> out = new ArrayList<>();
			for (Store.Inquiry q : store.inquiries) out.add(q.content);
			return out;
		}
	}

	/** Test-only: the bytes of the last file uploaded under this name, or null. */
	public byte[] uploadedFile(String fileName) {
		synchronized (store) {
			for (int i = store.uploads.size() - 1; i >= 0; i--) {
				Store.Upload u = store.uploads.get(i);
				if (u.fileName.equals(fileName)) return u.data;
			}
			for (int i = store.inquiries.size() - 1; i >= 0; i--) {
				Store.Inquiry q = store.inquiries.get(i);
				if (q.fileName.equals(fileName)) return q.file;
			}
			return null;
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9700;
		String key = args.length > 1 ? args[1] : DEFAULT_KEY;
		StandInServer server = new StandInServer(port, key);
		server.start();
		System.out.println("Stand-in server listening on 127.0.0.1:" + server.getPort());
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		Thread.currentThread().join();
	}
}
