/*
 * Drives the monitoring screens end to end against a local StandInServer. setUp signs up and logs
 * in a monitoring account and stores that login in ConfigStore. It then creates a second reporting
 * device that links to that account and uploads one position. Helpers build the app's unencrypted
 * binary packets with ByteBuffer at fixed offsets, send each on its own socket and read back one
 * length-prefixed frame, so tests can both shape server state and check what the app did. Tests
 * build activities with Robolectric, click views and poll TestServer.idleUntil until dialogs,
 * toasts, pushes or started intents appear.
 */
package com.melbetro.saferi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import dialog.CustomDialog;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/**
 * Activities, dialogs, toasts, the main looper and system services are Robolectric shadows, which
 * the tests inspect through shadowOf.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorJobsTest {
	/**
	 * Static, so it keeps counting across the tests of one run; setUp adds it to both the id tag
	 * and myMin, so ids stay apart even when the time-derived parts coincide.
	 */
	static int counter;
	Application app;
	StandInServer server;
	ConfigStore config;
	/**
	 * The my* values belong to this app's monitoring account and the r* values to the reporting
	 * device; both IMEIs are taken from login replies.
	 */
	String myId, myImei, rId, rImei;
	/**
	 * rMin is always myMin + 90000000; the other tests derive their extra accounts' numbers from
	 * myMin the same way.
	 */
	long myMin, rMin;
	/**
	 * The link seq that startReport got back; TR 2602, 2200 and 3600 and several intent extras
	 * refer to it.
	 */
	int linkSeq;
	/**
	 * Every socket that open() creates, kept so tearDown can close it.
	 */
	final List<Socket> sockets = new ArrayList<>();
	/**
	 * pushLink's background threads append here while awaitPush reads on the test thread, hence a
	 * copy-on-write list.
	 */
	final List<String> pushes = new CopyOnWriteArrayList<>();

	// ---- the reporting device's side, in the app's wire form (unencrypted) ----

	static ByteBuffer pkt(int tr, String imei, long min, int len) {
		// A zeroed buffer of exactly len bytes; any field not written stays 0, and that zero
		// padding is what str() trims away.
		ByteBuffer b = ByteBuffer.allocate(len);
		// Total length as a short at 0, a fixed byte at 2, epoch seconds at 5 and the TR code at
		// 9; only absolute puts are used, so the position stays at 0 and array() is the whole
		// packet.
		b.putShort(0, (short)len).put(2, (byte)0x10).putInt(5, (int)(System.currentTimeMillis() / 1000)).putShort(9, (short)tr);
		put(b, 11, imei);
		// The IMEI takes offsets 11 to 25, the min a long at 26, and fixed values go at 34, 40 and
		// 49; every request body starts at 50.
		b.putLong(26, min).putShort(34, (short)1).put(40, (byte)'s').put(49, (byte)'N');
		return b;
	}

	static ByteBuffer put(ByteBuffer b, int off, String s) {
		// Writes the raw UTF-8 bytes with absolute puts, so the position never moves; a string
		// longer than its field runs into the next one, and past the buffer end it throws
		// IndexOutOfBoundsException.
		byte[] t = s.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < t.length; i++) b.put(off + i, t[i]);
		return b;
	}

	static String str(ByteBuffer b, int off, int len) {
		// trim() strips NUL padding because it drops every char up to U+0020, so "abc" followed by
		// 12 zero bytes in a 15-byte field reads back as "abc".
		return new String(b.array(), off, len, StandardCharsets.UTF_8).trim();
	}

	static byte[] frame(InputStream in) throws IOException {
		DataInputStream d = new DataInputStream(in);
		// The prefix counts its own two bytes: a prefix of 190 gives a 190-byte array with the
		// prefix restored at 0 and 1 and 188 bytes read after it, so reply offsets line up with
		// the ones used to build packets.
		int len = d.readUnsignedShort();
		byte[] f = new byte[len];
		f[0] = (byte)(len >> 8);
		f[1] = (byte)len;
		d.readFully(f, 2, len - 2);
		return f;
	}

	Socket open() throws IOException {
		// Each request gets a new connection to the port of the running server.
		Socket s = new Socket("127.0.0.1", server.getPort());
		sockets.add(s);
		return s;
	}

	ByteBuffer send(ByteBuffer p) throws IOException {
		Socket s = open();
		// Exactly one reply frame is read; the socket stays open until tearDown closes it.
		s.getOutputStream().write(p.array());
		return ByteBuffer.wrap(frame(s.getInputStream()));
	}

	/** Signs an account up (TR 2131; a parent id makes it wait for that parent's consent). */
	void signUp(String id, long min, String parent) throws IOException {
		// Byte 1 at 50 and the min at 155, then id at 55, password at 105, parent id at 215 (empty
		// for none) and display name "Name " + id at 266, which the card nickname checks expect.
		ByteBuffer p = pkt(2131, "", 0, 384).put(50, (byte)1).putLong(155, min);
		send(put(put(put(put(p, 55, id), 105, "pw1234"), 215, parent), 266, "Name " + id));
	}

	/** Logs an account in (TR 2004) on the device with this install key: the reply. */
	ByteBuffer login(String id, long installKey, int type) throws IOException {
		// The type byte goes at 50 and the install key at 182, then id at 51, password at 101 and
		// model "Galaxy S9" at 152, which job11 sees as the brand. Type 3 is what job9 and job15
		// send to log the same account in elsewhere.
		ByteBuffer p = pkt(2004, "", 0, 190).put(50, (byte)type).putLong(182, installKey);
		return send(put(put(put(p, 51, id), 101, "pw1234"), 152, "Galaxy S9"));
	}

	/** A new account logged in on a new device: its IMEI. */
	String device(String id, long min) throws IOException {
		signUp(id, min, "");
		// A nanoTime install key makes each call a distinct device; the reply carries that
		// device's IMEI at 11.
		return str(login(id, System.nanoTime(), 1), 11, 15);
	}

	/** TR 3500 from a device, paid for a month by the stand-in's test-only call: it starts reporting to the account targetId; returns the link seq. */
	int startReport(String imei, long min, String targetId) throws IOException {
		// Paid from one day ago to 30 days ahead, so the link starts active; job14 later
		// overwrites this with a period that has already ended.
		server.setPaidPeriod(imei, System.currentTimeMillis() / 1000 - 86400, System.currentTimeMillis() / 1000 + 30 * 86400);
		// Sets bytes 110 to 112, model "Pixel 7" at 50, OS version "14" at 80 (job9 checks both)
		// and the target account at 226; the reply carries the link seq at 152.
		ByteBuffer p = pkt(3500, imei, min, 276).put(110, (byte)5).put(111, (byte)1).put(112, (byte)1);
		ByteBuffer r = send(put(put(put(p, 50, "Pixel 7"), 80, "14"), 226, targetId));
		return r.getInt(152);
	}

	/** The device sends one fix on its report stream (TR 4102). */
	void sendFix(String imei, long min, int lon, int lat) throws IOException {
		Socket s = open();
		s.getOutputStream().write(pkt(4102, imei, min, 50).array());
		DataInputStream in = new DataInputStream(s.getInputStream());
		// The server answers 4102 with a 16-byte head whose short at 14 gives the length of a
		// body, which is read and dropped.
		byte[] head = new byte[16];
		in.readFully(head);
		in.readFully(new byte[ByteBuffer.wrap(head).getShort(14)]);
		// Position record: byte 1 at 1, longitude as an int at 2 and latitude at 6. job9 shows
		// 127027000 as 127.027000, so these are millionths of a degree. Reading one more head
		// waits for the server's answer, so the position is stored before setUp goes on.
		s.getOutputStream().write(ByteBuffer.allocate(16).put(1, (byte)1).putInt(2, lon).putInt(6, lat).array());
		in.readFully(head);
	}

	/** The device's push link (TR 125): records each push as "type:text" and echoes keepalives. */
	void pushLink(String imei, long min) throws IOException {
		Socket s = open();
		s.getOutputStream().write(pkt(125, imei, min, 50).array());
		InputStream in = s.getInputStream();
		// The first frame is the reply to TR 125 itself and is not recorded.
		frame(in);
		Thread t = new Thread(() -> {
			try {
				while (true) {
					ByteBuffer f = ByteBuffer.wrap(frame(in));
					// Type byte at 50, a colon, then the text at 60 whose length is the unsigned
					// byte at 59; for example type 2 with text POSITION is stored as "2:POSITION".
					pushes.add(f.get(50) + ":" + str(f, 60, f.get(59) & 0xFF));
					// Every type-1 frame is answered this way, including the 1:CHECK push in job5:
					// TR 9100 with byte 1 at 50 and the long at 51 copied from the frame.
					if (f.get(50) == 1) s.getOutputStream().write(pkt(9100, imei, min, 60).put(50, (byte)1).putLong(51, f.getLong(51)).array());
				}
			} catch (IOException e) { /* closed */ }
		});
		// A daemon thread, so a reader blocked on its socket never keeps the JVM alive; the loop
		// ends when tearDown closes the socket and frame() throws.
		t.setDaemon(true);
		t.start();
	}

	/** TR 2930 from this app's account (1 list, 2 add, 3 rename, 4 delete): the seq of the group named name, or 0. */
	int group(int proc, int seq, String name) throws IOException {
		// Sends as this app's account with config.loginSeq, so it needs setUp's stored login. The
		// seq at 55 picks the group to rename or delete, and the name goes at 59.
		ByteBuffer r = send(put(pkt(2930, myImei, myMin, 113).put(50, (byte)proc).putInt(51, config.loginSeq).putInt(55, seq), 59, name));
		// The entry count is the unsigned byte at 56, followed by 62-byte entries with the seq at
		// 57 + i*62 and a 50-byte name at 61 + i*62; the second entry, for example, has its seq at
		// 119 and its name at 123. job2 relies on the add reply listing the new group.
		for (int i = 0; i < (r.get(56) & 0xFF); i++) if (str(r, 61 + i * 62, 50).equals(name)) return r.getInt(57 + i * 62);
		return 0;
	}

	/** This app logged in as a monitoring account, and a reporting device that reports to it with one fix. */
	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = TestServer.start(app);
		int n = ++counter;
		// nanoTime mod 1e9 in base 36 plus the counter; 123456789 with counter 1 gives "21i3v9" +
		// "1".
		String tag = Long.toString(System.nanoTime() % 1000000000L, 36) + n;
		myId = "mon" + tag;
		rId = "rep" + tag;
		// If nanoTime/1000 % 9000000 is 123456 and n is 1, myMin is 821001234561 and rMin
		// 821091234561.
		myMin = 821000000000L + (System.nanoTime() / 1000 % 9000000) * 10 + n;
		rMin = myMin + 90000000L;
		config = new ConfigStore(app);
		// Loaded before the login so that config.installKey is the key this device sends; the
		// reply carries the IMEI at 11 and the login seq at 51.
		config.loadConfig();
		signUp(myId, myMin, "");
		ByteBuffer me = login(myId, config.installKey, 1);
		myImei = str(me, 11, 15);
		// Stores the login as the app's own, with auto-login on, so activities started later act
		// as this signed-in account.
		config.upsertConfig(new String[] {"LOGINID", "LOGINSEQ", "IMEI", "MINNO", "COUNTRYCD", "AUTOLOGIN", "SHOWWARN"},
				new String[] {myId, Integer.toString(me.getInt(51)), myImei, Long.toString(myMin), "KR", "Y", "Y"});
		// Reloaded so this object's fields, such as the loginSeq that group() sends, reflect the
		// upsert.
		config.loadConfig();
		rImei = device(rId, rMin);
		// The link has to come after the monitoring account exists, since it targets myId; the
		// single position gives the monitor list one card with coordinates.
		linkSeq = startReport(rImei, rMin, myId);
		sendFix(rImei, rMin, 127027000, 37497000);
	}

	@After
	public void tearDown() {
		// Closing also ends any pushLink reader thread; close errors are ignored.
		for (Socket s : sockets) try { s.close(); } catch (IOException ignored) {}
	}

	MonitorActivity monitor(Intent intent) throws Exception {
		// setup() runs create through resume, but the list arrives asynchronously.
		MonitorActivity m = Robolectric.buildActivity(MonitorActivity.class, intent).setup().get();
		// Waits for either at least one record or the empty-list message, so a load that never
		// finishes fails here and not in a later lookup.
		assertTrue(TestServer.idleUntil(() -> m.recordCount > 0 || m.findViewById(R.id.linear_msg).getVisibility() == View.VISIBLE));
		return m;
	}

	MonitorActivity monitor() throws Exception {
		return monitor(new Intent(app, MonitorActivity.class));
	}

	static View card(Activity a, int container) {
		// Every test puts one card in a container, so child 0 is that card.
		return ((ViewGroup)a.findViewById(container)).getChildAt(0);
	}

	static View card(Activity a) {
		return card(a, R.id.recvcontainer);
	}

	static String text(Object root, int id) {
		// Picks findViewById by the root's type; any other object is cast to View and throws
		// ClassCastException.
		View v = root instanceof Activity ? ((Activity)root).findViewById(id) : root instanceof Dialog ? ((Dialog)root).findViewById(id) : ((View)root).findViewById(id);
		return ((TextView)v).getText().toString();
	}

	/** The newest CustomDialog that is showing (progress dialogs come and go in between). */
	static Dialog shown() {
		List<Dialog> all = ShadowDialog.getShownDialogs();
		// Walks Robolectric's shown-dialog list from the newest end and counts only CustomDialogs
		// that are still showing; returns null if there are none.
		for (int i = all.size() - 1; i >= 0; i--) if (all.get(i) instanceof CustomDialog && all.get(i).isShowing()) return all.get(i);
		return null;
	}

	static void press(int button) {
		// If no CustomDialog is showing this throws NullPointerException, which fails the test at
		// that press.
		shown().findViewById(button).performClick();
	}

	/** Waits for a shown dialog with this title; returns its message. */
	String awaitDialog(int title) throws Exception {
		// Matching the title matters because shown() can briefly return an earlier dialog that is
		// still open.
		assertTrue(TestServer.idleUntil(() -> shown() != null && text(shown(), R.id.dialog_title).equals(app.getString(title))));
		return text(shown(), R.id.dialog_message);
	}

	void awaitToast(int res) throws Exception {
		assertTrue(TestServer.idleUntil(() -> app.getString(res).equals(ShadowToast.getTextOfLatestToast())));
	}

	void awaitPush(String start) throws Exception {
		// The prefix doubles as the assertion message, so a failure names the push that never
		// came.
		assertTrue(start, TestServer.idleUntil(() -> pushes.stream().anyMatch(t -> t.startsWith(start))));
	}

	static Intent next(Activity a, Class<?> expected) {
		// getNextStartedActivity takes the intent off the shadow's queue, so successive calls see
		// successive starts; with nothing started it throws NullPointerException.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	// ---- jobs ----

	@Test
	public void job1_listShowsReceivedAndSentCardsAndThrottlesReload() throws Exception {
		String xId = "x" + myId;
		// A second account on its own device; this app's device then reports to it, so it appears
		// in the sent container.
		device(xId, myMin + 70000000L);
		startReport(myImei, myMin, xId);
		MonitorActivity m = monitor();
		View card = card(m);
		assertEquals("Name " + rId, text(card, R.id.txt_nickname));
		assertEquals(String.format(app.getString(R.string.monitor_txt_interv), 5), text(card, R.id.txt_interv));
		assertTrue(text(card, R.id.txt_postype).startsWith("GPS"));
		assertTrue(text(card, R.id.txt_time).startsWith(app.getString(R.string.monitor_txt_receive_time) + ": "));
		assertTrue(text(card, R.id.txt_acc_batt).endsWith(" / " + app.getString(R.string.monitor_txt_batt) + ":0%"));
		assertEquals(xId, text(card(m, R.id.sendcontainer), R.id.txt_nickname));
		// a reload within 5 s of the last request only shows the progress (ProgressTask)
		m.findViewById(R.id.linear_btn_reload).performClick();
		// The first click stamped lastRequestTime; the second, within 5 s, has to leave it
		// unchanged.
		long sent = m.lastRequestTime;
		m.findViewById(R.id.linear_btn_reload2).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress is a plain Dialog, not a CustomDialog, which tells it apart from result
		// dialogs.
		assertTrue(progress.isShowing() && !(progress instanceof CustomDialog));
		assertEquals(sent, m.lastRequestTime);
		assertTrue(TestServer.idleUntil(() -> !progress.isShowing()));
		// a device that stopped reporting (TR 3600) shows as stopped
		send(pkt(3600, rImei, rMin, 137).put(50, (byte)1).put(132, (byte)1).putInt(133, linkSeq));
		assertTrue(text(card(monitor()), R.id.txt_state).startsWith(app.getString(R.string.monitor_txt_state_stop)));
	}

	@Test
	public void job2_groupChipSavesGroupSeqAndReloads() throws Exception {
		// Both groups are added on the server and their seqs kept.
		int home = group(2, 0, "Home"), work = group(2, 0, "Work");
		// TR 2602 names the link by IMEI at 50, min at 65 and seq at 73; the next line fills bytes
		// 107 to 111 and puts the Work seq at 112, which the card's group label reads back.
		ByteBuffer p = put(pkt(2602, myImei, myMin, 120), 50, rImei).putLong(65, rMin).putInt(73, linkSeq);
		send(p.put(107, (byte)1).put(108, (byte)5).put(110, (byte)20).put(111, (byte)10).putInt(112, work));
		// GROUPLIST holds "seq;name" lines separated by newlines, the form getGroupName parses in
		// job12.
		config.upsertConfig(new String[] {"GROUPLIST"}, new String[] {home + ";Home\n" + work + ";Work"});
		MonitorActivity m = monitor();
		ViewGroup chips = m.findViewById(R.id.flex_groups);
		// Three chips for two groups; the checks below show chip 1 is Home and chip 2 is Work.
		assertEquals(3, chips.getChildCount());
		assertEquals(app.getString(R.string.monitor_txt_group) + ": Work", text(card(m), R.id.txt_group));
		chips.getChildAt(1).performClick();
		// The reporter is in Work, so filtering by Home leaves the list empty.
		assertTrue(TestServer.idleUntil(() -> m.findViewById(R.id.linear_msg).getVisibility() == View.VISIBLE));
		// A new ConfigStore reads the stored value, proving the chip persisted GROUPSEQ rather
		// than only setting a field.
		ConfigStore saved = new ConfigStore(app);
		saved.loadConfig();
		assertEquals(home, saved.groupSeq);
		chips.getChildAt(2).performClick();
		assertTrue(TestServer.idleUntil(() -> m.findViewById(R.id.recvcontainer).getVisibility() == View.VISIBLE));
		assertEquals("Name " + rId, text(card(m), R.id.txt_nickname));
	}

	@Implements(Geocoder.class)
	public static class GeoShadow {
		/**
		 * Returned by every lookup; null gives an empty list, like a lookup that found nothing.
		 */
		static String address;
		/**
		 * When set, each lookup blocks until it is counted down.
		 */
		static CountDownLatch hold;

		@Implementation
		protected static boolean isPresent() { return true; }

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			// Blocks the calling thread until the latch opens; an interrupt just ends the wait.
			if (hold != null) try { hold.await(); } catch (InterruptedException ignored) {}
			List<Address> out = new ArrayList<>();
			if (address != null) {
				Address a = new Address(Locale.US);
				a.setAddressLine(0, address);
				out.add(a);
			}
			return out;
		}
	}

	@Test
	@Config(shadows = GeoShadow.class)
	public void job3_missingAddressIsLookedUpAndUploaded() throws Exception {
		// The card shows spaces as non-breaking spaces, while the server keeps plain ones, as the
		// next checks show.
		GeoShadow.address = "12 Test Road";
		MonitorActivity m = monitor();
		assertTrue(TestServer.idleUntil(() -> text(card(m), R.id.txt_addr).equals("12\u00A0Test\u00A0Road")));
		// TR 49 took it to the server: the list now carries it, with no lookup
		GeoShadow.address = null;
		assertTrue(TestServer.idleUntil(() -> {
			try {
				// Asks for the list (TR 3105) directly with loginSeq at 50, retrying until the
				// upload has arrived.
				ByteBuffer r = send(pkt(3105, myImei, myMin, 108).putInt(50, config.loginSeq));
				// Reads the length byte at 320 and that many bytes from 321.
				return str(r, 103 + 218, r.get(103 + 217) & 0xFF).equals("12 Test Road");
			} catch (IOException e) { return false; }
		}));
		assertEquals("12\u00A0Test\u00A0Road", text(card(monitor()), R.id.txt_addr));
	}

	@Test
	@Config(shadows = GeoShadow.class)
	public void job3_reloadDropsTheOldCardsLookups() throws Exception {
		GeoShadow.address = "12 Test Road";
		// Set before the monitor starts, so even the first card's lookups are held.
		GeoShadow.hold = new CountDownLatch(1);	// the lookups wait until the cards were rebuilt
		try {
			MonitorActivity m = monitor();
			View old = card(m);
			// Zeroing lastRequestTime gets past the 5-second reload throttle seen in job1.
			m.lastRequestTime = 0;
			m.findViewById(R.id.linear_btn_reload).performClick();
			// A different card object means the list was rebuilt while the old lookups were still
			// blocked.
			assertTrue(TestServer.idleUntil(() -> card(m) != old));
			// Releases old and new lookups at once.
			GeoShadow.hold.countDown();
			assertTrue(TestServer.idleUntil(() -> text(card(m), R.id.txt_addr).equals("12\u00A0Test\u00A0Road")));
			// Gives the old card's lookups time to finish and post, then runs those posts;
			// pendingGeoCount of 0 shows nothing was left counted.
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, m.pendingGeoCount);
		} finally {
			// Cleared so an unopened latch cannot carry into later GeoShadow tests.
			GeoShadow.hold = null;
		}
	}

	@Test
	public void job4_removeReporterThenReload() throws Exception {
		MonitorActivity m = monitor();
		card(m).findViewById(R.id.img_btn_more).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// Fires the remove item through the click listener the card registered on its popup menu.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.remove));
		press(R.id.dialog_btn_positive);
		assertEquals(app.getString(R.string.monitor_diag_remove_res_content_ok), awaitDialog(R.string.monitor_diag_remove_res_title));
		// Once removed, the list is empty.
		assertTrue(TestServer.idleUntil(() -> m.findViewById(R.id.linear_msg).getVisibility() == View.VISIBLE));
		// removing it again is refused
		press(R.id.dialog_btn_positive);
		// The card is gone, so the same removal is sent straight through sendRemoveRequest.
		m.sendRemoveRequest(Integer.toString(linkSeq), rImei, Long.toString(rMin));
		assertEquals(app.getString(R.string.monitor_diag_remove_res_content_fail), awaitDialog(R.string.monitor_diag_remove_res_title));
	}

	@Test
	public void job5_positionAndCheckReachTheDevice() throws Exception {
		MonitorActivity m = monitor();
		View card = card(m);
		card.findViewById(R.id.linear_btn_now).performClick();
		press(R.id.dialog_btn_positive);
		// With no push link the server answers with this message.
		assertEquals("The device is not connected.", awaitDialog(R.string.monitor_diag_reqpos_res_title));
		press(R.id.dialog_btn_positive);
		// Once the push link is open the same request succeeds and a type-2 push reaches the
		// device.
		pushLink(rImei, rMin);
		card.findViewById(R.id.linear_btn_now).performClick();
		press(R.id.dialog_btn_positive);
		assertEquals(app.getString(R.string.monitor_diag_reqpos_res_content_ok), awaitDialog(R.string.monitor_diag_reqpos_res_title));
		awaitPush("2:POSITION");
		card.findViewById(R.id.linear_btn_check).performClick();
		press(R.id.dialog_btn_positive);
		assertEquals(app.getString(R.string.monitor_diag_check_res_content_ok), awaitDialog(R.string.monitor_diag_check_res_title));
		awaitPush("1:CHECK");
	}

	@Test
	public void job6_sirenStartStopAndMusic() throws Exception {
		// Opened before the screen, so siren and music pushes can be delivered.
		pushLink(rImei, rMin);
		MonitorActivity m = monitor();
		View card = card(m);
		card.findViewById(R.id.linear_btn_siren).performClick();
		// Each press acts on the newest shown CustomDialog, so this order follows the dialogs as
		// they appear; the device then gets both STATE=1 and STATE=2 pushes.
		press(R.id.dialog_btn_neutral);
		assertEquals(app.getString(R.string.monitor_diag_siren_res_content_ok), awaitDialog(R.string.monitor_diag_siren_res_title));
		press(R.id.dialog_btn_negative);
		assertEquals(app.getString(R.string.monitor_diag_siren_res_content_ok2), awaitDialog(R.string.monitor_diag_siren_res_title));
		press(R.id.dialog_btn_positive);
		awaitPush("4:MODE=SIREN&STATE=1&");
		awaitPush("4:MODE=SIREN&STATE=2&");
		card.findViewById(R.id.linear_btn_music).performClick();
		press(R.id.dialog_btn_positive);
		assertEquals(app.getString(R.string.monitor_diag_music_res_content_ok), awaitDialog(R.string.monitor_diag_music_res_title));
		awaitPush("4:MODE=MUSIC&STATE=1&");
		// with the siren turned off only the info dialog shows
		press(R.id.dialog_btn_positive);
		// Changed on the activity's config object in memory only.
		m.config.useSiren = "N";
		// Counted before the click, so any new SIREN push would show up as a difference.
		long sirens = pushes.stream().filter(t -> t.contains("SIREN")).count();
		card.findViewById(R.id.linear_btn_siren).performClick();
		awaitDialog(R.string.monitor_diag_siren_off_title);
		press(R.id.dialog_btn_positive);
		assertNull(shown());
		assertEquals(sirens, pushes.stream().filter(t -> t.contains("SIREN")).count());
	}

	@Test
	public void job7_liveTrackingOpensTheMapInMode4() throws Exception {
		// MAPTYPE 1 starts NaverMapActivity here; job8 uses 3 for GoogleMapActivity and 2 for
		// DaumMapActivity.
		config.upsertConfig(new String[] {"MAPTYPE"}, new String[] {"1"});
		MonitorActivity m = monitor();
		card(m).findViewById(R.id.linear_btn_track).performClick();
		// The negative button opens tracking with the admin extras set.
		press(R.id.dialog_btn_negative);
		Intent i = next(m, NaverMapActivity.class);
		assertEquals(4, i.getIntExtra("VMODE", 0));
		assertTrue(i.getBooleanExtra("TRACKREPORTER", false) && i.getBooleanExtra("ADMINYN", false) && i.getBooleanExtra("TRACKAMIN", false));
		// POSX and POSY carry the raw values from sendFix.
		assertEquals(127027000, i.getIntExtra("POSX", 0));
		assertEquals(37497000, i.getIntExtra("POSY", 0));
		assertEquals(Integer.toString(linkSeq), i.getStringExtra("ADMINSEQ"));
		assertEquals(rImei, i.getStringExtra("REPOTERIMEI"));
		assertEquals(Long.toString(rMin), i.getStringExtra("REPOTERMIN"));
		card(m).findViewById(R.id.linear_btn_track).performClick();
		press(R.id.dialog_btn_positive);
		i = next(m, NaverMapActivity.class);
		// The positive button sends ADMINYN false (the default here is true) and no TRACKAMIN at
		// all.
		assertFalse(i.getBooleanExtra("ADMINYN", true) || i.hasExtra("TRACKAMIN"));
	}

	@Test
	public void job8_lastPositionAndMyOwnPositionMaps() throws Exception {
		// MAPTYPE 3 selects GoogleMapActivity.
		config.upsertConfig(new String[] {"MAPTYPE"}, new String[] {"3"});
		MonitorActivity m = monitor();
		card(m).findViewById(R.id.linear_btn_viemap).performClick();
		Intent i = next(m, GoogleMapActivity.class);
		// VMODE 2 is the reporter's last position, with POSTYP 1 and the address the card shows.
		assertEquals(2, i.getIntExtra("VMODE", 0));
		assertEquals(127027000, i.getIntExtra("POSX", 0));
		assertEquals(1, i.getByteExtra("POSTYP", (byte)0));
		assertEquals(text(card(m), R.id.txt_addr), i.getStringExtra("POSADDR"));
		// my own position: no fix yet opens the Google map without its controls
		m.findViewById(R.id.top_btn_track).performClick();
		i = next(m, GoogleMapActivity.class);
		assertTrue(i.getIntExtra("VMODE", 0) == 1 && i.getBooleanExtra("TRACKAMIN", false) && i.getBooleanExtra("HIDECONTROLBTN", false));
		// Grants permission, enables GPS and sets a last position so the second press finds one.
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager)app.getSystemService(android.content.Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(127.0);
		fix.setLatitude(37.5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// An in-memory change that switches the map to Daum.
		m.config.mapType = 2;
		m.findViewById(R.id.top_btn_track).performClick();
		assertFalse(next(m, DaumMapActivity.class).hasExtra("HIDECONTROLBTN"));
	}

	@Test
	public void job9_deviceStatusFromCardAndTr2504() throws Exception {
		MonitorActivity m = monitor();
		card(m).findViewById(R.id.linear_btn_state).performClick();
		Intent i = next(m, StateActivity.class);
		// Built from the intent the card started.
		StateActivity s = Robolectric.buildActivity(StateActivity.class, i).setup().get();
		assertEquals("Pixel 7", text(s, R.id.txt_model));
		assertEquals("127.027000 / 37.497000", text(s, R.id.txt_coords));
		// The OS version comes later, from the server's answer.
		assertTrue(TestServer.idleUntil(() -> text(s, R.id.txt_osver).equals("14")));
		assertTrue(text(s, R.id.txt_diagnosis).contains("Push link: not connected"));
		// No push link is open yet.
		assertEquals("The device is not connected.", text(s, R.id.txt_reportstate));
		assertNotEquals("-", text(s, R.id.txt_lastlogin));
		pushLink(rImei, rMin);
		// A new StateActivity, created after the push link opened, reads OK.
		StateActivity s2 = Robolectric.buildActivity(StateActivity.class, i).setup().get();
		assertTrue(TestServer.idleUntil(() -> text(s2, R.id.txt_reportstate).equals(String.format(app.getString(R.string.state_info_state_result), "OK"))));
		// a device that no longer reports to this account: "not registered" closes the screen
		send(put(pkt(2200, myImei, myMin, 78).put(50, (byte)1).putInt(51, linkSeq), 55, rImei));
		StateActivity s3 = Robolectric.buildActivity(StateActivity.class, i).setup().get();
		awaitToast(R.string.reporter_alert_apply_noreg);
		assertTrue(s3.isFinishing());
		// an 'E' answer to its 2504 (the account logged in elsewhere) closes it as well
		assertEquals(1, login(myId, System.nanoTime(), 3).get(50));
		StateActivity s4 = Robolectric.buildActivity(StateActivity.class, i).setup().get();
		assertTrue(TestServer.idleUntil(s4::isFinishing));
	}

	@Test
	public void job9_stateClosesWhenTheSettingsFailToLoad() throws Exception {
		// A value that won't parse makes loading fail; create() alone is enough for the activity
		// to finish.
		config.upsertConfig(new String[] {"TIMEOUT"}, new String[] {"x"});
		assertTrue(Robolectric.buildActivity(StateActivity.class).create().get().isFinishing());
	}

	@Test
	public void job10_reporterSettingsFilledAppliedAndSoundPreview() throws Exception {
		MonitorActivity m = monitor();
		card(m).findViewById(R.id.linear_btn_setup).performClick();
		ReporterActivity r = Robolectric.buildActivity(ReporterActivity.class, next(m, ReporterActivity.class)).setup().get();
		// Waits until the form has been filled from the server.
		assertTrue(TestServer.idleUntil(() -> text(r, R.id.edit_interv).equals("5")));
		assertEquals("10", text(r, R.id.edit_movedist));
		assertEquals("20", text(r, R.id.edit_battalert_limit));
		((EditText)r.findViewById(R.id.edit_nickname)).setText("Grandpa");
		// the field keeps three digits, so a long number reads as 200, not as an int that overflows
		((EditText)r.findViewById(R.id.edit_interv)).setText("2000000000000");
		r.findViewById(R.id.btn_apply).performClick();
		// The refusal toast appears on the click itself, so no wait is needed.
		assertEquals(app.getString(R.string.reporter_alert_interv_wrong), ShadowToast.getTextOfLatestToast());
		((EditText)r.findViewById(R.id.edit_interv)).setText("30");
		r.findViewById(R.id.btn_apply).performClick();
		awaitToast(R.string.reporter_alert_apply_ok);
		// A fresh monitor reads back the applied settings.
		View card = card(monitor());
		assertEquals("Grandpa", text(card, R.id.txt_nickname));
		assertEquals(String.format(app.getString(R.string.monitor_txt_interv), 30), text(card, R.id.txt_interv));
		// the battery-alert sound preview swaps its buttons while it plays
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
		r.findViewById(R.id.btn_play_start_battalert).performClick();
		assertEquals(View.VISIBLE, r.findViewById(R.id.btn_play_stop_battalert).getVisibility());
		r.findViewById(R.id.btn_play_stop_battalert).performClick();
		assertEquals(View.VISIBLE, r.findViewById(R.id.btn_play_start_battalert).getVisibility());
		assertEquals(View.GONE, r.findViewById(R.id.btn_play_stop_battalert).getVisibility());
	}

	@Test
	public void job10_reporterSettingsCutALongNicknameToItsField() throws Exception {
		MonitorActivity m = monitor();
		card(m).findViewById(R.id.linear_btn_setup).performClick();
		ReporterActivity r = Robolectric.buildActivity(ReporterActivity.class, next(m, ReporterActivity.class)).setup().get();
		assertTrue(TestServer.idleUntil(() -> text(r, R.id.edit_interv).equals("5")));
		// twelve Korean letters are 36 bytes: the 30-byte field keeps the first ten
		((EditText)r.findViewById(R.id.edit_nickname)).setText("\uAC00\uB098\uB2E4\uB77C\uB9C8\uBC14\uC0AC\uC544\uC790\uCC28\uCE74\uD0C0");
		r.findViewById(R.id.btn_apply).performClick();
		awaitToast(R.string.reporter_alert_apply_ok);
		assertEquals("\uAC00\uB098\uB2E4\uB77C\uB9C8\uBC14\uC0AC\uC544\uC790\uCC28", text(card(monitor()), R.id.txt_nickname));
	}

	@Test
	public void job10_reporterSettingsCloseWhenTheConfigDoesNotLoad() throws Exception {
		// A value that won't parse, so ReporterActivity finishes in create().
		config.upsertConfig(new String[] {"INTERVAL"}, new String[] {"x"});
		// Carries the extras the card passes: IMEI, MIN and ADMINSEQ.
		Intent i = new Intent(app, ReporterActivity.class).putExtra("IMEI", rImei).putExtra("MIN", Long.toString(rMin)).putExtra("ADMINSEQ", Integer.toString(linkSeq));
		assertTrue(Robolectric.buildActivity(ReporterActivity.class, i).create().get().isFinishing());
	}

	/** The phone book: one contact. */
	public static class Contacts extends ContentProvider {
		/**
		 * The number the single row returns; set before the pick.
		 */
		static String number;
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] c, String s, String[] a, String o) {
			// The row is built in the caller's projection order, and MatrixCursor rejects it
			// unless that projection has two columns.
			MatrixCursor out = new MatrixCursor(c);
			out.addRow(new Object[] {"Zed", number});
			return out;
		}
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void job11_addReporterFromContactOrSmsInvite() throws Exception {
		// For example, a myMin of 821001234561 gives a zMin of 821031234561.
		long zMin = myMin + 30000000L;
		String zImei = device("z" + myId, zMin);
		// The push link lets the AGREE push be recorded.
		pushLink(zImei, zMin);
		// Registered under the contacts authority, so the picked Uri resolves here.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// Splits the number into country code and rest: 821031234561 becomes "+82 1031234561".
		Contacts.number = "+" + zMin / 10000000000L + " " + zMin % 10000000000L;
		AddReporterActivity a = Robolectric.buildActivity(AddReporterActivity.class).setup().get();
		a.findViewById(R.id.linear_btn_phonebook).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		// Returns a contact data Uri as the picker's result.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
		ViewGroup list = a.findViewById(R.id.container);
		// Two rows; row 1 is z's device, with its model from the login.
		assertTrue(TestServer.idleUntil(() -> list.getChildCount() == 2));
		assertEquals("Galaxy S9", text(list.getChildAt(1), R.id.txt_brand));
		list.getChildAt(1).findViewById(R.id.txt_btn_choose).performClick();
		press(R.id.dialog_btn_positive);
		awaitDialog(R.string.addreporter_result_ok);
		// The device receives an AGREE push carrying this account's id.
		awaitPush("4:MODE=AGREE&ADMINID=" + myId + "&");
		// a number with no device: an SMS invite
		press(R.id.dialog_btn_positive);
		((EditText)a.findViewById(R.id.edit_min)).setText("01099998888");
		a.findViewById(R.id.txt_btn_ok).performClick();
		awaitDialog(R.string.addreporter_diag_title);
		press(R.id.dialog_btn_positive);
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals("smsto:01099998888", sms.getDataString());
		// The invite body ends with a link on the server's port.
		assertTrue(sms.getStringExtra("sms_body").endsWith(":" + server.getPort() + "/en/sms/"));
	}

	@Test
	public void job12_groupsAddRenameDeleteCurrent() throws Exception {
		ReporterGroupActivity g = Robolectric.buildActivity(ReporterGroupActivity.class).setup().get();
		ViewGroup rows = g.findViewById(R.id.bodycontainer);
		// A single TextView row is the empty-list state.
		assertTrue(TestServer.idleUntil(() -> rows.getChildCount() == 1 && rows.getChildAt(0) instanceof TextView));
		g.findViewById(R.id.linear_btn_add).performClick();
		addOrRename(g, "Family");
		assertTrue(TestServer.idleUntil(() -> rows.getChildCount() == 1 && !(rows.getChildAt(0) instanceof TextView)));
		assertEquals("Family", text(rows.getChildAt(0), R.id.txt_name));
		// Proc 1 lists the groups and finds Family's seq.
		int seq = group(1, 0, "Family");
		// The list in config is kept in the "seq;name" form.
		assertEquals(seq + ";Family", g.config.groupList);
		rows.getChildAt(0).findViewById(R.id.btn_mod).performClick();
		addOrRename(g, "Kids");
		assertTrue(TestServer.idleUntil(() -> text(rows.getChildAt(0), R.id.txt_name).equals("Kids")));
		// a second group of the same name is refused and the screen stays
		g.findViewById(R.id.linear_btn_add).performClick();
		// Built straight from the intent the add button started for a result.
		ReporterGroupAddActivity dup = Robolectric.buildActivity(ReporterGroupAddActivity.class, shadowOf(g).getNextStartedActivityForResult().intent).setup().get();
		((EditText)dup.findViewById(R.id.edit_name)).setText("Kids");
		dup.findViewById(R.id.btn_ok).performClick();
		awaitToast(R.string.reportergroupadd_apply_fail);
		assertFalse(dup.isFinishing());
		// deleting the group the monitor shows resets GROUPSEQ
		g.config.upsertConfig(new String[] {"GROUPSEQ"}, new String[] {Integer.toString(seq)});
		g.config.groupSeq = seq;
		rows.getChildAt(0).findViewById(R.id.btn_del).performClick();
		press(R.id.dialog_btn_positive);
		assertTrue(TestServer.idleUntil(() -> rows.getChildAt(0) instanceof TextView));
		ConfigStore saved = new ConfigStore(app);
		saved.loadConfig();
		// Reloaded from storage to show that both values were reset.
		assertEquals(0, saved.groupSeq);
		assertEquals("", saved.groupList);
	}

	void addOrRename(ReporterGroupActivity g, String name) throws Exception {
		// Takes the request the list screen started, then builds that screen from it.
		ShadowActivity.IntentForResult req = shadowOf(g).getNextStartedActivityForResult();
		ReporterGroupAddActivity add = Robolectric.buildActivity(ReporterGroupAddActivity.class, req.intent).setup().get();
		((EditText)add.findViewById(R.id.edit_name)).setText(name);
		add.findViewById(R.id.btn_ok).performClick();
		assertTrue(TestServer.idleUntil(add::isFinishing));
		// Hands the result code and intent back to the list screen, as returning from it would.
		shadowOf(g).receiveResult(req.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
	}

	@Test
	public void job12_groupNameFoundByItsWholeSeq() {
		config.groupList = "12;Work\n2;Home";
		// Lookups match the whole seq, so 2 finds Home rather than the "12" line.
		assertEquals("Home", config.getGroupName(2));
		assertEquals("Work", config.getGroupName(12));
		config.groupList = "5;Room 12\n12;Garden";
		// A name that contains "12" does not count as seq 12.
		assertEquals("Garden", config.getGroupName(12));
		// An unknown seq gives the no-group text.
		assertEquals(app.getString(R.string.monitor_txt_nogroup), config.getGroupName(1));
	}

	@Test
	public void job13_childConsentPopupAndAlertMessage() throws Exception {
		long cMin = myMin + 50000000L;
		// A parent id makes this child wait for consent, so its login answers 6.
		signUp("c" + myId, cMin, myId);
		assertEquals(6, login("c" + myId, System.nanoTime(), 1).get(50));
		// The CHILDMIN extra makes the monitor open the consent popup and post notification 1.
		MonitorActivity m = Robolectric.buildActivity(MonitorActivity.class, new Intent(app, MonitorActivity.class).putExtra("CHILDMIN", Long.toString(cMin))).setup().get();
		Intent p = next(m, PopupActivity.class);
		assertEquals("AGREECHILD", p.getStringExtra("MODE"));
		assertEquals(myId, p.getStringExtra("ADMINID"));
		NotificationManager nm = (NotificationManager)app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(1));
		PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, p).setup().get();
		popup.findViewById(R.id.txt_agree_child).performClick();
		awaitToast(R.string.popup_alert_agree_ok);
		assertTrue(popup.isFinishing());
		// After consent the child's login answers 1.
		assertEquals(1, login("c" + myId, System.nanoTime(), 1).get(50));
		// A second consent fails and the popup stays open.
		PopupActivity again = Robolectric.buildActivity(PopupActivity.class, p).setup().get();
		again.findViewById(R.id.txt_agree_child).performClick();
		awaitToast(R.string.popup_alert_agree_failed);
		assertFalse(again.isFinishing());
		// an ALERTMSG shows as HTML with live links
		m = Robolectric.buildActivity(MonitorActivity.class, new Intent(app, MonitorActivity.class).putExtra("ALERTMSG", "<b>Notice</b> <a href='http://x.example/n'>more</a>")).setup().get();
		AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, next(m, AlertActivity.class)).setup().get();
		TextView msg = alert.findViewById(R.id.alert_msg);
		// The tags are rendered and the link survives as one URLSpan.
		assertEquals("Notice more", msg.getText().toString());
		assertEquals(1, ((Spanned)msg.getText()).getSpans(0, msg.length(), URLSpan.class).length);
	}

	@Test
	public void job13_consentPopupWithoutChildNumberShowsTheFailure() throws Exception {
		Intent p = new Intent(app, PopupActivity.class).putExtra("MODE", "AGREECHILD").putExtra("ADMINID", myId);
		PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, p).setup().get();
		popup.findViewById(R.id.txt_agree_child).performClick();
		// Without a child number the failure shows on the click itself.
		assertEquals(app.getString(R.string.popup_alert_agree_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(popup.isFinishing());
	}

	@Test
	public void job14_expiredDeviceOffersExtendByPayType() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		// The paid period ended one day ago.
		server.setPaidPeriod(rImei, now - 20 * 86400, now - 86400);
		MonitorActivity m = monitor();
		View card = card(m);
		assertTrue(text(card, R.id.txt_state).startsWith(app.getString(R.string.monitor_txt_state_expire)));
		View extend = card.findViewById(R.id.txt_btn_extend);
		assertEquals(View.VISIBLE, extend.getVisibility());
		extend.performClick();
		Intent i = next(m, GoogleBillActivity.class);
		assertEquals(rImei, i.getStringExtra("IMEI"));
		assertEquals(rMin, i.getLongExtra("MIN", 0));
		// payType 1 leads to ManagePeriodPayActivity instead of GoogleBillActivity.
		m.config.payType = 1;
		extend.performClick();
		next(m, ManagePeriodPayActivity.class);
	}

	@Test
	public void job15_duplicateLoginLogsOutBackTwiceExitsAndTabs() throws Exception {
		MonitorActivity b = monitor();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only shows the toast.
		b.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(app.getString(R.string.comm_msg_press_back_again), ShadowToast.getTextOfLatestToast());
		assertFalse(b.isFinishing());
		b.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(b.isFinishing());
		// A new monitor is used for the tab buttons.
		MonitorActivity t = Robolectric.buildActivity(MonitorActivity.class).setup().get();
		t.findViewById(R.id.top_linear_report).performClick();
		next(t, ReportActivity.class);
		t.findViewById(R.id.top_linear_seemore).performClick();
		assertEquals("MonitorActivity", next(t, SeeMoreActivity.class).getStringExtra("PREVACTIVITY"));
		// the account logs in on another device: the next list answers -601 and the app logs out
		assertEquals(1, login(myId, System.nanoTime(), 3).get(50));
		MonitorActivity m = Robolectric.buildActivity(MonitorActivity.class).setup().get();
		assertTrue(TestServer.idleUntil(m::isFinishing));
		Intent i = next(m, LoginActivity.class);
		assertEquals("LOGOUT", i.getStringExtra("ACTMODE"));
		// LOGOUTTYPE 10 and LOGOUTCODE 2 are what the app sends after the -601 answer.
		assertEquals(10, i.getByteExtra("LOGOUTTYPE", (byte)0));
		assertEquals(2, i.getByteExtra("LOGOUTCODE", (byte)0));
	}

	@Test
	public void job15_monitorClosesWhenTheSettingsFailToLoad() throws Exception {
		// A value that won't parse makes MonitorActivity finish in create().
		config.upsertConfig(new String[] {"TIMEOUT"}, new String[] {"x"});
		assertTrue(Robolectric.buildActivity(MonitorActivity.class).create().get().isFinishing());
	}
}
