/*
 * Stand-in for the app's own server: its long-lived links. The push link of a reporting device
 * (PushThread: TR 125 login, TR 9100 keepalive / listener start / listener stop / text), the
 * monitor's live tracking stream (MapSocketTask, TR 4002) and the reporting device's report stream
 * (ReportTask, TR 4102). A monitor's request reaches the device through its push link; the fixes
 * that the device sends on its report stream are stored and relayed to the monitors' streams.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps three maps by IMEI: the device's push link, its current report stream and the monitors
 * watching it, and the push and report maps close a connection they replace. A once-a-second timer
 * sends a keepalive every keepaliveSeconds and re-sends a listener start to a reporting device
 * once its interval in minutes has passed with no report stream open. The timer also sends a
 * status frame to any watcher that has been silent for ten seconds. A monitor's stream registers a
 * watcher and triggers a listener start. The report stream reads 16-byte fixes, stores and relays
 * the valid ones, and ends by itself once unwatched after a fix or after maxPolls reads; it then
 * asks again if watchers remain, or sends a listener stop. ping waits on a latch that is released
 * when the device echoes the keepalive's SID.
 */
final class Streams {
	static final int PUSH_KEEPALIVE = 1;
	static final int PUSH_LISTEN_START = 2;
	static final int PUSH_LISTEN_STOP = 3;
	static final int PUSH_TEXT = 4;

	/** Seconds between keepalives on a push link. */
	int keepaliveSeconds = 60;
	/** Milliseconds between the position requests on a report stream. */
	int pollMillis = 1000;
	/** Position requests on a report stream that nobody watches before it ends without a fix. */
	int maxPolls = 20;
	/** Seconds a monitor's stream waits for the device's report stream. */
	int deviceWaitSeconds = 30;

	private final StandInServer server;
	private final Store store;
	private final Map<String, PushLink> push = new ConcurrentHashMap<>();
	private final Map<String, ReportLink> reports = new ConcurrentHashMap<>();
	private final Map<String, List<Watcher>> watchers = new ConcurrentHashMap<>();
	private final AtomicLong sidCounter = new AtomicLong(System.currentTimeMillis() / 1000 * 1000);
	private ScheduledExecutorService timer;

	Streams(StandInServer server) {
		this.server = server;
		this.store = server.store;
	}

	void start() {
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "standin-timer");
			t.setDaemon(true);
			return t;
		});
		timer.scheduleWithFixedDelay(this::tick, 1, 1, TimeUnit.SECONDS);
	}

	void stop() {
		if (timer != null) timer.shutdownNow();
		for (PushLink p : push.values()) p.close();
		for (ReportLink r : reports.values()) r.close();
		for (List<Watcher> ws : watchers.values()) for (Watcher w : ws) w.close();
	}

	// ------------------------------------------------------------------ push link (TR 125, 9100)

	final class PushLink {
		final Socket socket;
		final OutputStream out;
		final Packet.Request login;
		final String imei;
		final int session;
		volatile long lastKeepalive = System.currentTimeMillis();
		volatile long lastListenStart;
		final Map<Long, CountDownLatch> waiting = new ConcurrentHashMap<>();

		PushLink(Socket socket, Packet.Request login, int session) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
			this.login = login;
			this.imei = login.imei;
			this.session = session;
		}

		/** Sends a TR 9100 push: [50] type, [51] long SID, [59] length, [60..] text. */
		synchronized boolean send(int type, long sid, String text) {
			byte[] t = Packet.fixed(text, Math.min(255, text.getBytes(StandardCharsets.UTF_8).length));
			Packet.Reply r = new Packet.Reply(login);
			r.tr = 9100;
			r.b(type).l(sid).b(t.length).bytes(t);
			try {
				StandInServer.write(out, Packet.seal(r.toBytes(), login.encrypted, server.key));
				if (type == PUSH_LISTEN_START) lastListenStart = System.currentTimeMillis();
				return true;
			} catch (IOException e) {
				close();
				return false;
			}
		}

		void close() {
			try { socket.close(); } catch (IOException ignored) {}
		}
	}

	void pushLogin(Socket s, Packet.Request req) throws IOException {
		int session;
		synchronized (store) {
			Store.Device d = store.device(req.imei);
			Store.Account a = d == null ? null : store.account(d.accountSeq);
			if (d == null || a == null || !a.currentImei.equals(d.imei)) {
				session = 0;
			} else {
				session = store.nextSeq();
				d.pushConnected = Store.now();
			}
		}
		if (session == 0) {
			Packet.Reply e = Packet.Reply.status(req, 'E', -600, "This device is not logged in.");
			StandInServer.write(s.getOutputStream(), Packet.seal(e.toBytes(), req.encrypted, server.key));
			return;
		}
		PushLink link = new PushLink(s, req, session);
		PushLink old = push.put(req.imei, link);
		if (old != null) old.close();
		Packet.Reply ok = new Packet.Reply(req);
		ok.i(session).zeros(20);
		synchronized (link) {
			StandInServer.write(link.out, Packet.seal(ok.toBytes(), req.encrypted, server.key));
		}
		StandInServer.log("push link of " + req.imei + " up (session " + session + ")");
		// A reporting device reports once at once, then every interval (see tick()).
		if (isReportingNow(req.imei)) link.send(PUSH_LISTEN_START, sidCounter.incrementAndGet(), "REPORT");
		s.setSoTimeout(0);
		InputStream in = s.getInputStream();
		try {
			while (true) {
				byte[] frame = Packet.readFrame(in);
				Packet.Request r;
				try {
					r = new Packet.Request(frame, server.key);
				} catch (IOException e) {
					StandInServer.log("push link of " + req.imei + ": " + e.getMessage());
					continue;
				}
				if (r.tr == 9100) {
					long sid = r.i64(51);
					CountDownLatch latch = link.waiting.remove(sid);
					if (latch != null) latch.countDown();
					link.lastKeepalive = System.currentTimeMillis();
				}
			}
		} catch (IOException e) {
			// the device closed its link
		} finally {
			push.remove(req.imei, link);
			synchronized (store) {
				Store.Device d = store.device(req.imei);
				if (d != null) d.pushDisconnected = Store.now();
			}
			StandInServer.log("push link of " + req.imei + " down");
		}
	}

	boolean hasPushLink(String imei) {
		PushLink p = push.get(imei);
		return p != null && !p.socket.isClosed();
	}

	/** Sends a text push (event 4 on the device: NAME=value&... for its ReportReceiver). */
	boolean pushText(String imei, String text) {
		PushLink p = push.get(imei);
		return p != null && p.send(PUSH_TEXT, sidCounter.incrementAndGet(), text);
	}

	/** A keepalive round trip: true when the device echoed it within the time. */
	boolean ping(String imei, long millis) {
		PushLink p = push.get(imei);
		if (p == null) return false;
		long sid = sidCounter.incrementAndGet();
		CountDownLatch latch = new CountDownLatch(1);
		p.waiting.put(sid, latch);
		if (!p.send(PUSH_KEEPALIVE, sid, "CHECK")) return false;
		try {
			return latch.await(millis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return false;
		} finally {
			p.waiting.remove(sid);
		}
	}

	/** Asks the device for one fix (TR 4200): a listener start on its push link. */
	boolean requestPosition(String imei) {
		PushLink p = push.get(imei);
		if (p == null) return false;
		if (reports.containsKey(imei)) return true;
		return p.send(PUSH_LISTEN_START, sidCounter.incrementAndGet(), "POSITION");
	}

	private boolean isReportingNow(String imei) {
		synchronized (store) {
			Store.Device d = store.device(imei);
			return d != null && store.isReporting(imei) && !store.periodExpired(d) && !d.stopped;
		}
	}

	/** Once a second: keepalives, and each reporting device's periodic listener start. */
	private void tick() {
		long now = System.currentTimeMillis();
		for (PushLink p : push.values()) {
			try {
				if (now - p.lastKeepalive >= keepaliveSeconds * 1000L) {
					p.lastKeepalive = now;
					p.send(PUSH_KEEPALIVE, sidCounter.incrementAndGet(), "");
				}
				int interval;
				synchronized (store) {
					Store.Device d = store.device(p.imei);
					interval = d == null ? 0 : d.interval;
				}
				if (interval > 0 && isReportingNow(p.imei) && !reports.containsKey(p.imei)
						&& now - p.lastListenStart >= interval * 60000L)
					p.send(PUSH_LISTEN_START, sidCounter.incrementAndGet(), "REPORT");
			} catch (RuntimeException e) {
				StandInServer.log("tick: " + e);
			}
		}
		for (List<Watcher> ws : watchers.values()) {
			for (Watcher w : ws) if (now - w.lastSent >= 10000) w.send(Packet.streamFrame(5, 0, 0, 0, 0, ""));
		}
	}

	// ------------------------------------------------------------------ monitor's stream (TR 4002)

	final class Watcher {
		final Socket socket;
		final OutputStream out;
		volatile long lastSent = System.currentTimeMillis();

		Watcher(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		synchronized boolean send(byte[] frame) {
			try {
				StandInServer.write(out, frame);
				lastSent = System.currentTimeMillis();
				return true;
			} catch (IOException e) {
				close();
				return false;
			}
		}

		void close() {
			try { socket.close(); } catch (IOException ignored) {}
		}
	}

	void monitorStream(Socket s, Packet.Request req) throws IOException {
		int adminSeq = req.i32(50);
		String imei = req.str(54, 15);
		long min = req.i64(69);
		Watcher w = new Watcher(s);
		String refusal = null;
		synchronized (store) {
			Store.Account a = store.accountOf(req.imei);
			Store.Link l = store.link(adminSeq);
			Store.Device d = store.device(imei);
			if (a == null) refusal = "Please log in again.";
			else if (l == null || l.removed || l.adminSeq != a.seq || !l.imei.equals(imei) || d == null || d.min != min)
				refusal = "This device does not report to you.";
			else if (store.periodExpired(d)) refusal = "The device's service period has expired.";
			else if (d.stopped) refusal = "The device is stopped.";
			else if (!l.reporting) refusal = "The device has stopped reporting.";
		}
		if (refusal == null && !hasPushLink(imei)) refusal = "The device is not connected.";
		if (refusal != null) {
			w.send(Packet.streamFrame(3, 0, 0, 0, 0, refusal));
			readAcks(s, 5000);
			return;
		}
		watchers.computeIfAbsent(imei, k -> new CopyOnWriteArrayList<>()).add(w);
		try {
			w.send(Packet.streamFrame(1, 0, 0, 0, 0, "Tracking requested. Waiting for the device..."));
			if (!reports.containsKey(imei)) {
				PushLink p = push.get(imei);
				if (p != null) p.send(PUSH_LISTEN_START, sidCounter.incrementAndGet(), "TRACK");
			}
			// The monitor acks every frame; its stream ends when it closes the socket.
			s.setSoTimeout(1000);
			InputStream in = s.getInputStream();
			byte[] ack = new byte[16];
			long lastSeen = System.currentTimeMillis();
			while (true) {
				try {
					Packet.readFully(in, ack, 0, 16);
				} catch (SocketTimeoutException e) {
					// no ack pending
				}
				if (reports.containsKey(imei)) lastSeen = System.currentTimeMillis();
				if (System.currentTimeMillis() - lastSeen > deviceWaitSeconds * 1000L) {
					w.send(Packet.streamFrame(3, 0, 0, 0, 0, "The device did not answer."));
					readAcks(s, 3000);
					break;
				}
			}
		} catch (IOException e) {
			// the monitor left
		} finally {
			List<Watcher> ws = watchers.get(imei);
			if (ws != null) ws.remove(w);
			w.close();
		}
	}

	private static void readAcks(Socket s, int millis) {
		try {
			s.setSoTimeout(millis);
			InputStream in = s.getInputStream();
			byte[] ack = new byte[16];
			while (in.read(ack) >= 0) { /* drain the acks until the app closes */ }
		} catch (IOException ignored) {
		}
	}

	private List<Watcher> watchersOf(String imei) {
		List<Watcher> ws = watchers.get(imei);
		return ws == null ? new ArrayList<>() : ws;
	}

	// ------------------------------------------------------------------ report stream (TR 4102)

	final class ReportLink {
		final Socket socket;
		ReportLink(Socket socket) { this.socket = socket; }
		void close() { try { socket.close(); } catch (IOException ignored) {} }
	}

	void reportStream(Socket s, Packet.Request req) throws IOException {
		String imei = req.imei;
		OutputStream out = s.getOutputStream();
		synchronized (store) {
			Store.Device d = store.device(imei);
			if (d == null || d.min != req.min) {
				StandInServer.write(out, Packet.streamFrame(3, 0, 0, 0, 0, "Unknown device."));
				return;
			}
		}
		ReportLink link = new ReportLink(s);
		ReportLink old = reports.put(imei, link);
		if (old != null) old.close();
		s.setSoTimeout(40000);
		InputStream in = s.getInputStream();
		byte[] fix = new byte[16];
		int polls = 0;
		boolean gotFix = false;
		try {
			StandInServer.write(out, Packet.streamFrame(1, 0, 0, 0, 0, "Report started."));
			for (Watcher w : watchersOf(imei)) w.send(Packet.streamFrame(1, 0, 0, 0, 0, "The device is connected."));
			while (true) {
				Packet.readFully(in, fix, 0, 16);
				polls++;
				ByteBuffer f = ByteBuffer.wrap(fix);
				int state = f.get(1);
				int lon = f.getInt(2), lat = f.getInt(6);
				short speed = f.getShort(10);
				if (state == 1 && (lon != 0 || lat != 0)) {
					gotFix = true;
					recordFix(imei, lon, lat, speed);
					for (Watcher w : watchersOf(imei))
						w.send(Packet.streamFrame(2, 1, lon, lat, speed, "Position received."));
				}
				boolean watched = !watchersOf(imei).isEmpty();
				if (!watched && (gotFix || polls >= maxPolls)) {
					StandInServer.write(out, Packet.streamFrame(3, 0, 0, 0, 0, gotFix ? "Report done." : "No position."));
					break;
				}
				try { Thread.sleep(pollMillis); } catch (InterruptedException e) { break; }
				StandInServer.write(out, Packet.streamFrame(2, 0, 0, 0, 0, ""));
			}
		} catch (IOException e) {
			// the device closed its stream
		} finally {
			reports.remove(imei, link);
			link.close();
			List<Watcher> ws = watchersOf(imei);
			PushLink p = push.get(imei);
			if (!ws.isEmpty()) {
				for (Watcher w : ws) w.send(Packet.streamFrame(1, 0, 0, 0, 0, "The device's stream ended; asking again."));
				if (p != null) p.send(PUSH_LISTEN_START, sidCounter.incrementAndGet(), "TRACK");
			} else if (p != null) {
				p.send(PUSH_LISTEN_STOP, sidCounter.incrementAndGet(), "");
			}
		}
	}

	/** Stores a fix as the device's position and lets the zones see it. */
	private void recordFix(String imei, int lon, int lat, short speed) {
		Store.Device d;
		Store.Position p = new Store.Position();
		synchronized (store) {
			d = store.device(imei);
			if (d == null) return;
			p.time = Store.now();
			p.lon = lon;
			p.lat = lat;
			p.speed = speed;
			p.type = 1;
			Store.Position prev = d.last();
			if (prev != null && prev.lon == lon && prev.lat == lat) p.address = prev.address;
			d.positions.add(p);
		}
		server.zones.onPosition(d, p);
	}
}
