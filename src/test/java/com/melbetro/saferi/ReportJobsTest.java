/*
 * Tests the reporting side of the app under Robolectric, from the report screens through
 * ReportService, its report task and push link, to ReportReceiver and the push handler. Each test
 * starts a local test server, points the app's settings at it and then drives real request tasks,
 * services and sockets against it. The helpers create accounts by sending raw sign-up and login
 * packets, write the stored admin-row list directly, and wrap the click, confirm and wait steps of
 * the report screen. Replies arrive on background threads, so every wait polls through
 * TestServer.idleUntil. The shared field config is re-read with loadConfig to see what the app
 * stored.
 */
package com.melbetro.saferi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.device.DeviceInfo;
import com.google.firebase.messaging.RemoteMessage;
import standin.StandInServer;

/** Issue 11: the reporting side (Report screens, ReportService, ReportReceiver, pushes). */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {
	/**
	 * Bumped by every login so that ids and the sign-up long differ even when the nanoTime suffix
	 * repeats; being static, it keeps counting across test instances.
	 */
	static int serial;
	Application app;
	StandInServer server;
	ConfigStore config;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A fresh server for each test, so accounts, paid periods and push links never carry over
		// between tests.
		server = TestServer.start(app);
		// The returned store is the one the tests reload to see what screens and services wrote.
		config = TestServer.pointApp(app, "127.0.0.1", server.getPort());
		// With SHOWWARN already "Y" the report screen skips its first-run warning; only the first
		// job resets it to "N" to see that dialog.
		config.upsertConfig(new String[]{"SHOWWARN"}, new String[]{"Y"});
		// Background location granted, auto-revoke whitelisted and the network provider on make
		// the start pre-check pass by default; tests deny or turn one off to send the flow through
		// ReportSetActivity.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		shadowOf(app.getPackageManager()).setAutoRevokeWhitelisted(true);
		shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	// ------------------------------------------------------------------ helpers

	/** One request/reply through the app's PacketRequestTask with these settings; the reply bytes. */
	byte[] send(ConfigStore c, byte[] packet, int tr) throws Exception {
		DeviceInfo info = new DeviceInfo(app);
		info.loadAppInfo();
		// The header gets the packet's own length and the TR number, so the server can route it to
		// the matching handler.
		info.writeHeader(c, packet, (short)packet.length, (short)tr, (byte)0);
		// A one-slot array lets the callback hand back its result; null means no reply yet.
		byte[][] reply = {null};
		// An error code becomes an empty array rather than null so the wait ends at once; a caller
		// indexing byte 50 then fails with an exception instead of a timeout.
		new PacketRequestTask(app, (code, data, err) -> reply[0] = code < 0 ? new byte[0] : data.clone(), false, c, info, packet, c.minNo, false).execute();
		// The reply comes from the AsyncTask's background work, so the main looper must be run
		// until the slot fills.
		assertTrue(TestServer.idleUntil(() -> reply[0] != null));
		return reply[0];
	}

	/** Signs up a new account (TR 2131) and logs it in (TR 2004) from this install; own = this app's device. */
	ConfigStore login(String prefix, boolean own) throws Exception {
		ConfigStore c = new ConfigStore(app);
		c.loadConfig();
		// Id is prefix, base 36 of nanoTime mod 100000000, then serial; e.g. prefix "m", a
		// remainder of 12345678 and serial 3 give "m7clzi3". The middle part is at most six
		// characters, since 36^5 is below 100000000.
		c.loginId = prefix + Long.toString(System.nanoTime() % 100000000L, 36) + (serial++);
		// Another device: a new install key, no imei and minNo 0, so the server sees a second
		// phone; its settings are never written to the app's store.
		if (!own) { c.installKey = System.nanoTime(); c.imei = ""; c.minNo = 0; }
		// Sign-up packet: flag byte at 50, id at 55, password at 105 and a long at 155 that
		// differs per serial.
		ByteBuffer b = ByteBuffer.wrap(new byte[426]);
		b.put(50, (byte)1).position(55);
		b.put(c.loginId.getBytes()).position(105);
		b.put("pw1234".getBytes()).putLong(155, 821000000000L + serial);
		send(c, b.array(), 2131);
		// Login packet: id at 51, password at 101 and the install key at 182.
		b = ByteBuffer.wrap(new byte[232]);
		b.position(51);
		b.put(c.loginId.getBytes()).position(101);
		b.put("pw1234".getBytes()).putLong(182, c.installKey);
		ByteBuffer r = ByteBuffer.wrap(send(c, b.array(), 2004));
		// The login must answer 1 at offset 50 before the reply's other fields are read.
		assertEquals(1, r.get(50));
		// The imei is the 15 bytes at offset 11, trimmed of padding; minNo and loginSeq follow as
		// a long at 26 and an int at 51.
		c.imei = new String(r.array(), 11, 15).trim();
		c.minNo = r.getLong(26);
		c.loginSeq = r.getInt(51);
		// Only the own account is saved, so the screens and services of this install act as that
		// login.
		if (own) c.upsertConfig(new String[]{"LOGINID", "LOGINSEQ", "IMEI", "MINNO"},
				new String[]{c.loginId, Integer.toString(c.loginSeq), c.imei, Long.toString(c.minNo)});
		return c;
	}

	/** The stand-in's test-only call: this device's paid service period began a day ago and ends in that many days. */
	void paid(ConfigStore c, int days) {
		// Seconds, as the server's period bounds are epoch seconds; e.g. days 3 gives a window
		// from now minus 86400 to now plus 259200.
		long now = System.currentTimeMillis() / 1000;
		// The long literal keeps days * 86400 from overflowing int for large day counts.
		server.setPaidPeriod(c.imei, now - 86400, now + days * 86400L);
	}

	/**
	 * Replaces the whole stored list; each row is semicolon-separated fields, rows joined by
	 * newlines. In the rows used here, field 1 is Y or N for reporting, 3 and 4 are fourteen-digit
	 * start and stop times, 5 is the link number and 6 the extra name, with "_SP_" meaning none.
	 */
	void rows(String... rows) {
		config.upsertConfig(new String[]{"ADMIDLIST"}, new String[]{String.join("\n", rows)});
	}

	ReportActivity report() {
		// setup runs create, start and resume, so the rows and any first-run dialog are already
		// built.
		return Robolectric.buildActivity(ReportActivity.class).setup().get();
	}

	View row(Activity a, int i) {
		return ((LinearLayout)a.findViewById(R.id.idcontainer)).getChildAt(i);
	}

	String text(View v, int id) {
		return ((TextView)v.findViewById(id)).getText().toString();
	}

	Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	String title(Dialog d) {
		return ((TextView)d.findViewById(R.id.dialog_title)).getText().toString();
	}

	void click(Dialog d, int button) {
		d.findViewById(button).performClick();
	}

	/** A row's start button and the confirm dialog's start, then the reply's dialog or toast (or the settings dialog). */
	void start(ReportActivity ra, int i) throws Exception {
		// Captured before the click so the wait ignores a dialog that was already showing.
		Dialog before = dialog();
		row(ra, i).findViewById(R.id.report_btn_start).performClick();
		click(dialog(), R.id.dialog_btn_positive);
		Dialog confirm = dialog();
		int toasts = ShadowToast.shownToastCount();
		// && binds tighter than ||: the wait ends on a new CustomDialog that is not the confirm
		// dialog, or on any extra toast. Results come either as a dialog or as a toast.
		assertTrue(TestServer.idleUntil(() -> newDialog(before) && dialog() != confirm || ShadowToast.shownToastCount() > toasts));
	}

	/** Whether a CustomDialog other than this one shows (the request's progress dialog is a plain Dialog). */
	boolean newDialog(Dialog before) {
		// Without instanceof the plain progress dialog would end the wait early; isShowing
		// excludes a dialog already dismissed.
		return dialog() != before && dialog() instanceof dialog.CustomDialog && dialog().isShowing();
	}

	/** A row's stop button and the confirm dialog's stop, then the stored rows' change. */
	void stop(ReportActivity ra, int i) throws Exception {
		// The stop's outcome shows only as a change in the stored list, so the list before the
		// click is the baseline.
		config.loadConfig();
		String before = config.admIdList;
		row(ra, i).findViewById(R.id.report_btn_stop).performClick();
		click(dialog(), R.id.dialog_btn_positive);
		// The lambda reloads on every poll because the request task writes the store from
		// elsewhere.
		assertTrue(TestServer.idleUntil(() -> { config.loadConfig(); return !config.admIdList.equals(before); }));
	}

	Intent nextService(String action) {
		Intent i;
		// Consumes the started-service queue: intents before the match are dropped, so a later
		// call cannot see them; tests clear the queue first when order matters.
		while ((i = shadowOf(app).getNextStartedService()) != null)
			if (action.equals(i.getStringExtra("ACTIONTYPE"))) return i;
		fail("no " + action);
		return null;
	}

	/** A ReportService made but not started, with the settings loaded and its server port on this socket. */
	ReportService idleService(ServerSocket raw) {
		// Created but never given a start command, so no report task or push link runs until the
		// test starts one itself.
		ReportService service = Robolectric.buildService(ReportService.class).create().get();
		service.config.loadConfig();
		// Points the service at the raw test socket, so the task or thread built next connects
		// there rather than to the test server.
		service.config.serverPort = (short)raw.getLocalPort();
		// Plain sending by default; the encryption tests switch it to "Y" afterwards.
		service.config.eSendYn = "N";
		// App info must be loaded before the sender can build packet headers.
		service.packetSender.loadAppInfo();
		return service;
	}

	// ------------------------------------------------------------------ jobs

	/** Job 1: the rows, the interval, the first-run warning then the how-to page, and ALERTMSG. */
	@Test
	public void reportScreenShowsRowsWarningHowToAndAlert() {
		// Row 0 reports (Y, link 11, extra Mother); row 1 is stopped with a stop time and no
		// extra.
		rows("mom;Y;0;20240102030405;00000000000000;11;Mother", "dad;N;1;20240101000000;20240105060700;0;_SP_");
		// SHOWWARN "N" brings back the first-run warning for this job only.
		config.upsertConfig(new String[]{"SHOWWARN", "INTERVAL"}, new String[]{"N", "7"});
		ReportActivity ra = report();
		View r0 = row(ra, 0), r1 = row(ra, 1);
		assertEquals("mom", text(r0, R.id.txt_id));
		assertEquals("Mother", text(r0, R.id.txt_extra));
		// A reporting row shows its start time, a stopped row its stop time, both as yy/MM/dd
		// HH:mm after a colon.
		assertTrue(text(r0, R.id.txt_time).endsWith(":24/01/02 03:04"));
		assertEquals(View.VISIBLE, r0.findViewById(R.id.report_btn_stop).getVisibility());
		assertEquals(View.GONE, r0.findViewById(R.id.report_btn_start).getVisibility());
		// "_SP_" hides the extra field.
		assertEquals(View.GONE, r1.findViewById(R.id.txt_extra).getVisibility());
		assertTrue(text(r1, R.id.txt_time).endsWith(":24/01/05 06:07"));
		assertEquals(View.VISIBLE, r1.findViewById(R.id.report_btn_start).getVisibility());
		assertTrue(((TextView)ra.findViewById(R.id.txt_interv)).getText().toString().contains("7"));

		assertEquals(ra.getString(R.string.report_diag_warn_title), title(dialog()));
		click(dialog(), R.id.dialog_btn_positive);
		assertEquals(ra.getString(R.string.report_diag_howto_title), title(dialog()));
		click(dialog(), R.id.dialog_btn_positive);
		Intent web = shadowOf(ra).getNextStartedActivity();
		// The how-to page is served by the test server, so its URL carries that server's port.
		assertTrue(web.getStringExtra("URL").endsWith(":" + server.getPort() + "/en/manual/howto.html"));
		config.loadConfig();
		// Passing the warning and how-to stores "Y", so the warning does not come back.
		assertEquals("Y", config.showWarn);

		// An ALERTMSG extra makes the screen forward the same markup, unchanged, to AlertActivity.
		Intent alert = new Intent(app, ReportActivity.class).putExtra("ALERTMSG", "<b>Check</b>");
		ReportActivity again = Robolectric.buildActivity(ReportActivity.class, alert).setup().get();
		Intent next = shadowOf(again).getNextStartedActivity();
		assertEquals(AlertActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("<b>Check</b>", next.getStringExtra("ALERTMSG"));
	}

	/** Job 2: AddAdminActivity from the add button returns 10, the list reloads; duplicates, 5 rows at most, "_SP_". */
	@Test
	public void addAdminByHand() {
		ReportActivity ra = report();
		// With no rows the screen shows its empty-list message.
		assertEquals(View.VISIBLE, ra.findViewById(R.id.linear_msg).getVisibility());
		ra.findViewById(R.id.linear_btn_add).performClick();
		ShadowActivity.IntentForResult req = shadowOf(ra).getNextStartedActivityForResult();
		// The add screen is started for result with request code 11, and result code 10 makes the
		// report screen reload its list.
		assertEquals(11, req.requestCode);
		AddAdminActivity add = Robolectric.buildActivity(AddAdminActivity.class, req.intent).setup().get();
		((EditText)add.findViewById(R.id.edit_admin_id)).setText("mom");
		add.findViewById(R.id.txt_btn_ok).performClick();
		assertEquals(10, shadowOf(add).getResultCode());
		assertTrue(add.isFinishing());
		shadowOf(ra).receiveResult(req.intent, 10, null);
		assertEquals("mom", text(row(ra, 0), R.id.txt_id));
		assertEquals(View.GONE, row(ra, 0).findViewById(R.id.txt_extra).getVisibility());
		config.loadConfig();
		// A row added by hand without an extra is stored with "_SP_" in field 6.
		assertEquals("_SP_", config.getRow((byte)0)[6]);

		// Built without the request intent; the duplicate check still refuses the id and keeps the
		// screen open.
		AddAdminActivity dup = Robolectric.buildActivity(AddAdminActivity.class).setup().get();
		((EditText)dup.findViewById(R.id.edit_admin_id)).setText("mom");
		dup.findViewById(R.id.txt_btn_ok).performClick();
		assertEquals(app.getString(R.string.report_alert_add_dupli), ShadowToast.getTextOfLatestToast());
		assertFalse(dup.isFinishing());

		// Four more rows make five, the limit, so the add button only shows a toast and starts
		// nothing.
		for (int i = 1; i < 5; i++) ra.config.addRow("a" + i, "x");
		ra.findViewById(R.id.linear_btn_add).performClick();
		assertNull(shadowOf(ra).getNextStartedActivityForResult());
		assertEquals(app.getString(R.string.report_alert_add_max), ShadowToast.getTextOfLatestToast());
	}

	/** Job 2: the link numbers of the started rows, however many rows are stored. */
	@Test
	public void enabledRowIdsOfSixStartedRows() {
		String[] six = new String[6];
		// Six reporting rows with links 100 to 105 and extra "3", one more than the screen lets a
		// user add.
		for (int i = 0; i < 6; i++) six[i] = "adm" + i + ";Y;0;20240101000000;00000000000000;" + (100 + i) + ";3";
		rows(six);
		config.loadConfig();
		// Every reporting row's link number is returned, in stored order.
		assertArrayEquals(new int[]{100, 101, 102, 103, 104, 105}, config.getEnabledRowIds());
	}

	/** Job 2: a push's "add admin" goes to the open report screen (singleTask), and its row stays after the screen stops. */
	@Test
	public void pushedAdminJoinsTheOpenReportScreen() throws Exception {
		rows("dad;N;0;00000000000000;00000000000000;0;Dad");
		ActivityController<ReportActivity> open = Robolectric.buildActivity(ReportActivity.class).setup();
		// The popup that a push opens for a monitor's agreement, carrying the admin's id and
		// number.
		Intent push = new Intent(app, PopupActivity.class).putExtra("MODE", "AGREE").putExtra("ADMINID", "mom").putExtra("ADMINMIN", "821012345678");
		PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, push).setup().get();
		popup.findViewById(R.id.txt_add_admin).performClick();
		Intent add = shadowOf(popup).getNextStartedActivity();
		// singleTask makes the intent reach the open screen through onNewIntent instead of
		// building a second screen.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(add.getComponent(), 0).launchMode);
		open.newIntent(add);
		// The pushed admin joins after the existing row, at index 1.
		assertEquals("mom", text(row(open.get(), 1), R.id.txt_id));
		// After pause and stop both rows are still in the store, so the pushed row was saved.
		open.pause().stop();
		config.loadConfig();
		assertTrue(config.hasRowName("mom"));
		assertTrue(config.hasRowName("dad"));
	}

	/** Job 3: a long press removes a stopped row; a reporting row is refused. */
	@Test
	public void removeRowByLongPressRefusedWhileReporting() {
		rows("mom;Y;0;20240102030405;00000000000000;11;Mother", "dad;N;1;20240101000000;20240105060700;0;_SP_");
		ReportActivity ra = report();
		// Long-pressing a reporting row gives the first title; confirming it leaves both rows in
		// place.
		row(ra, 0).findViewById(R.id.linear_id).performLongClick();
		assertEquals(String.format(ra.getString(R.string.report_diag_remove_title1), "mom"), title(dialog()));
		click(dialog(), R.id.dialog_btn_positive);
		assertEquals(2, ((LinearLayout)ra.findViewById(R.id.idcontainer)).getChildCount());
		// A stopped row gets the second title, and confirming removes it from screen and store.
		row(ra, 1).findViewById(R.id.linear_id).performLongClick();
		assertEquals(String.format(ra.getString(R.string.report_diag_remove_title2), "dad"), title(dialog()));
		click(dialog(), R.id.dialog_btn_positive);
		assertEquals(1, ((LinearLayout)ra.findViewById(R.id.idcontainer)).getChildCount());
		config.loadConfig();
		assertEquals(1, config.getRowCount());
		assertTrue(config.admIdList.startsWith("mom;Y;"));
	}

	/** Job 4: a failed pre-check opens ReportSetActivity (13), then TR 3500 starts; 8 (a period near its end) offers a period (TR 5300). */
	@Test
	public void startReportingOffersPeriod() throws Exception {
		// A three-day paid window counts as a period near its end, which later brings the period
		// offer.
		paid(login("r", true), 3);
		ConfigStore mon = login("m", false);
		rows(mon.loginId + ";N;0;00000000000000;00000000000000;0;Mom");
		// Denying background location makes the pre-check fail, so the start goes through
		// ReportSetActivity.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		ReportActivity ra = report();
		row(ra, 0).findViewById(R.id.report_btn_start).performClick();
		click(dialog(), R.id.dialog_btn_positive);
		// Two confirmations: the start dialog's and the one that follows before the settings
		// screen.
		click(dialog(), R.id.dialog_btn_positive);
		ShadowActivity.IntentForResult set = shadowOf(ra).getNextStartedActivityForResult();
		assertEquals(ReportSetActivity.class.getName(), set.intent.getComponent().getClassName());
		assertEquals(13, set.requestCode);

		Dialog settings = dialog();
		// Result 11 (Next) goes on with the start request; the wait ends on the first CustomDialog
		// after the settings dialog.
		shadowOf(ra).receiveResult(set.intent, 11, null);
		assertTrue(TestServer.idleUntil(() -> newDialog(settings)));
		assertEquals(View.VISIBLE, row(ra, 0).findViewById(R.id.report_btn_stop).getVisibility());
		config.loadConfig();
		// A started row is stored as reporting, with a nonzero link number from the server.
		assertEquals("Y", config.getRow((byte)0)[1]);
		assertNotEquals("0", config.getRow((byte)0)[5]);
		// REQTYPE 1 on the REPORTSTART intent is what the screen sends for a start.
		assertEquals(1, nextService("REPORTSTART").getIntExtra("REQTYPE", 0));

		assertEquals(String.format(ra.getString(R.string.report_diag_period_content), mon.loginId), ((TextView)dialog().findViewById(R.id.dialog_message)).getText().toString());
		Dialog offer = dialog();
		// Accepting the offer sends the period request, and its answer arrives as another new
		// dialog.
		click(offer, R.id.dialog_btn_positive);
		assertTrue(TestServer.idleUntil(() -> newDialog(offer)));
		assertEquals(ra.getString(R.string.report_diag_period_success), title(dialog()));
	}

	/** Job 4: result codes 2 to 7 show their messages and leave the row stopped, 6 for a never-paid device; 1 with a paid period. */
	@Test
	public void startReportingResultCodes() throws Exception {
		ConfigStore me = login("r", true);
		ConfigStore mon = login("m", false);
		String nobody = "\uC5C4\uB9C8" + serial;		// a non-ASCII id is padded by its bytes
		rows(nobody + ";N;0;00000000000000;00000000000000;0;X", me.loginId + ";N;0;00000000000000;00000000000000;0;Me",
				mon.loginId + ";N;0;00000000000000;00000000000000;0;Mom");
		ReportActivity ra = report();
		// Each start waits for its own answer; the toasts are checked in order against the
		// server's state at that moment.
		start(ra, 0);
		assertEquals(String.format(app.getString(R.string.report_alert_result_idnotfound), nobody), ShadowToast.getTextOfLatestToast());
		// The account of this install is refused as its own monitor.
		start(ra, 1);
		assertEquals(String.format(app.getString(R.string.report_alert_result_idwrong), me.loginId), ShadowToast.getTextOfLatestToast());
		// Account and device stops are set and cleared in turn, so each start sees exactly one
		// refusal.
		server.setAccountStopped(mon.loginId, true);
		start(ra, 2);
		assertEquals(String.format(app.getString(R.string.report_alert_result_stopmember), mon.loginId), ShadowToast.getTextOfLatestToast());
		server.setAccountStopped(mon.loginId, false);
		server.setDeviceStopped(me.imei, true);
		start(ra, 2);
		assertEquals(app.getString(R.string.report_alert_result_stopphone), ShadowToast.getTextOfLatestToast());
		server.setDeviceStopped(me.imei, false);
		// With neither stopped and no paid period the answer is expiry, shown with this device's
		// number.
		start(ra, 2);
		assertEquals(String.format(app.getString(R.string.report_alert_result_expire), me.minNo), ShadowToast.getTextOfLatestToast());
		config.loadConfig();
		// None of the refused starts left a row marked as reporting.
		assertFalse(config.hasEnabledRow(null));
		assertEquals(View.VISIBLE, row(ra, 2).findViewById(R.id.report_btn_start).getVisibility());

		paid(me, 30);
		start(ra, 2);
		assertEquals(app.getString(R.string.report_diag_start_ok_title), title(dialog()));
		assertEquals(app.getString(R.string.report_diag_start_ok_content1), ((TextView)dialog().findViewById(R.id.dialog_message)).getText().toString());

		// A minNo the server does not know gives the unregistered-device message on a fresh
		// screen, even for row 0's unknown id.
		config.upsertConfig(new String[]{"MINNO"}, new String[]{"1"});
		start(Robolectric.buildActivity(ReportActivity.class).setup().get(), 0);
		assertEquals(app.getString(R.string.report_alert_result_notregphone), ShadowToast.getTextOfLatestToast());
	}

	/** Job 5: TR 3600 unmarks the row; RELOADCFG while another row reports, then REPORTSTOP; result 2's dialog. */
	@Test
	public void stopReporting() throws Exception {
		paid(login("r", true), 30);
		// Two monitors, so stopping one leaves the other reporting.
		ConfigStore m1 = login("m", false), m2 = login("m", false);
		rows(m1.loginId + ";N;0;00000000000000;00000000000000;0;A", m2.loginId + ";N;0;00000000000000;00000000000000;0;B");
		ReportActivity ra = report();
		start(ra, 0);
		start(ra, 1);
		// Clears the starts' REPORTSTART intents so nextService sees only what the stops send.
		shadowOf(app).clearStartedServices();
		stop(ra, 0);
		assertEquals("N", config.getRow((byte)0)[1]);
		// A stopped row gets a real stop time in place of the zeros.
		assertFalse(config.getRow((byte)0)[4].startsWith("0000"));
		assertEquals(View.VISIBLE, row(ra, 0).findViewById(R.id.report_btn_start).getVisibility());
		// While another row still reports, the service only reloads its settings.
		nextService("RELOADCFG");
		stop(ra, 1);
		assertFalse(config.hasEnabledRow(null));
		// With no row left reporting, the service is told to stop.
		nextService("REPORTSTOP");

		// A row that reports with a link the server does not know; the stop's reply shows the
		// comm_err_comm_normal dialog.
		rows("x;Y;0;20240102030405;00000000000000;1;X");
		ReportActivity other = report();
		Dialog before = dialog();
		row(other, 0).findViewById(R.id.report_btn_stop).performClick();
		click(dialog(), R.id.dialog_btn_positive);
		assertTrue(TestServer.idleUntil(() -> newDialog(before) && title(dialog()).equals(app.getString(R.string.comm_err_comm_normal))));
	}

	/** Job 6: the interval (1 to 180) is saved locally, only while nothing reports. */
	@Test
	public void reportInterval() {
		rows("mom;N;0;00000000000000;00000000000000;0;Mom");
		ReportActivity ra = report();
		ra.findViewById(R.id.txt_btn_interv).performClick();
		ShadowActivity.IntentForResult req = shadowOf(ra).getNextStartedActivityForResult();
		// The interval screen uses request code 12 and shows the stored value, "3" when none was
		// set.
		assertEquals(12, req.requestCode);
		ReportIntervActivity ria = Robolectric.buildActivity(ReportIntervActivity.class, req.intent).setup().get();
		EditText edit = ria.findViewById(R.id.edit_interv);
		assertEquals("3", edit.getText().toString());
		// 0 and 181 fall outside 1 to 180, and 99999 as well, so each gets the same toast and the
		// screen stays.
		for (String wrong : new String[]{"0", "181", "99999"}) {
			edit.setText(wrong);
			ria.findViewById(R.id.txt_btn_ok).performClick();
			assertEquals(app.getString(R.string.reportinterv_alert_wrong), ShadowToast.getTextOfLatestToast());
		}
		edit.setText("");
		ria.findViewById(R.id.txt_btn_ok).performClick();
		assertEquals(app.getString(R.string.reportinterv_alert_noinput), ShadowToast.getTextOfLatestToast());
		edit.setText("15");
		ria.findViewById(R.id.txt_btn_ok).performClick();
		// 15 is accepted with result 10, and the report screen then shows it.
		assertEquals(10, shadowOf(ria).getResultCode());
		shadowOf(ra).receiveResult(req.intent, 10, null);
		assertTrue(((TextView)ra.findViewById(R.id.txt_interv)).getText().toString().contains("15"));

		// With a row reporting, the interval cannot change: a dialog shows and no screen starts.
		rows("mom;Y;0;20240102030405;00000000000000;11;Mom");
		ReportActivity busy = report();
		busy.findViewById(R.id.txt_btn_interv).performClick();
		assertNull(shadowOf(busy).getNextStartedActivityForResult());
		assertEquals(app.getString(R.string.report_diag_interv_sending), title(dialog()));
	}

	/** Job 7: each red switch opens its settings screen; Next returns 11, back 12, all on closes with 10. */
	@Test
	public void reportSetOpensSettingsAndReturnsCodes() {
		LocationManager lm = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
		// Each of these turns one check red: the location provider, power saving, background data,
		// auto-revoke and background location.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf((PowerManager)app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
		shadowOf(app.getPackageManager()).setAutoRevokeWhitelisted(false);
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		ReportSetActivity rsa = Robolectric.buildActivity(ReportSetActivity.class).setup().get();
		int[] switches = {R.id.linear_pos, R.id.linear_battsave, R.id.linear_backdata, R.id.linear_hibernation};
		String[] screens = {Settings.ACTION_LOCATION_SOURCE_SETTINGS, Settings.ACTION_BATTERY_SAVER_SETTINGS,
				Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS};
		for (int i = 0; i < switches.length; i++) {
			rsa.findViewById(switches[i]).performClick();
			// Runs the work the click posted, so its dialog is showing before it is read.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			click(dialog(), R.id.dialog_btn_positive);
			// Each switch's dialog starts its own settings action, in the order of both arrays.
			assertEquals(screens[i], shadowOf(rsa).getNextStartedActivityForResult().intent.getAction());
		}
		rsa.findViewById(R.id.linear_posperm).performClick();
		click(dialog(), R.id.dialog_btn_positive);
		// The background-location switch asks for the permission with request code 4 instead of
		// opening a settings screen.
		assertEquals(4, shadowOf(rsa).getLastRequestedPermission().requestCode);
		rsa.findViewById(R.id.tv_next).performClick();
		// Next does nothing while checks are still red.
		assertFalse(rsa.isFinishing());
		rsa.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back leaves with 12, which the report screen treats as a cancel.
		assertEquals(12, shadowOf(rsa).getResultCode());

		// Three checks fixed; background data and auto-revoke stay red, yet Next now returns 11.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf((PowerManager)app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(false);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		ReportSetActivity next = Robolectric.buildActivity(ReportSetActivity.class).setup().get();
		next.findViewById(R.id.tv_next).performClick();
		assertEquals(11, shadowOf(next).getResultCode());

		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
		// With every check on, the screen closes as soon as it starts and returns 10.
		shadowOf(app.getPackageManager()).setAutoRevokeWhitelisted(true);
		ReportSetActivity done = Robolectric.buildActivity(ReportSetActivity.class).setup().get();
		assertEquals(10, shadowOf(done).getResultCode());
		assertTrue(done.isFinishing());
	}

	/** Starts reporting to a new monitor account through the screen; the service's REPORTSTART intent. */
	Intent reporting(ConfigStore mon) throws Exception {
		rows(mon.loginId + ";N;0;00000000000000;00000000000000;0;Mom");
		start(report(), 0);
		return nextService("REPORTSTART");
	}

	void fix(double lon, double lat) {
		// Idling first lets the location manager take a new fix after the earlier one.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));		// past the updates' 1 s minimum
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLongitude(lon);
		loc.setLatitude(lat);
		loc.setTime(System.currentTimeMillis());
		// Stamped with both the wall and the elapsed-realtime clocks, so the fix is current.
		loc.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
	}

	/** Job 8: REPORTSTART brings up the push link and a listen start streams the fix; REPORTSTOP ends it; REGFIREBASE. */
	@Test
	public void reportServiceStreamsTheFix() throws Exception {
		ConfigStore me = login("r", true);
		paid(me, 30);
		Intent start = reporting(login("m", false));
		// Starting the service with REPORTSTART brings up the push link and a report task.
		ServiceController<ReportService> sc = Robolectric.buildService(ReportService.class, start).create().startCommand(0, 1);
		ReportService service = sc.get();
		// The service must run in the foreground before it connects.
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertTrue(TestServer.idleUntil(() -> server.hasPushLink(me.imei) && service.reportTask != null));
		// REGFIREBASE sent while the report task is still running.
		sc.withIntent(new Intent(app, ReportService.class).putExtra("ACTIONTYPE", "REGFIREBASE").putExtra("ETC", "token-1")).startCommand(0, 2);
		assertTrue(TestServer.idleUntil(() -> { config.loadConfig(); return config.gcmRegistered.equals("Y"); }));	// while the report streams
		fix(127.0276, 37.4979);
		assertTrue(TestServer.idleUntil(() -> server.lastPosition(me.imei) != null));
		// Positions are stored as degrees times 1000000: 127.0276 gives 127027600 and 37.4979
		// gives 37497900, at indices 1 and 2.
		assertArrayEquals(new int[]{127027600, 37497900}, java.util.Arrays.copyOfRange(server.lastPosition(me.imei), 1, 3));
		// The task ends by itself after sending its fix.
		assertTrue(TestServer.idleUntil(() -> service.reportTask == null));

		sc.withIntent(new Intent(app, ReportService.class).putExtra("ACTIONTYPE", "REPORTSTOP")).startCommand(0, 3);
		// REPORTSTOP makes the service stop itself; destroying it closes the push link on the
		// server's side.
		assertTrue(shadowOf(service).isStoppedBySelf());
		sc.destroy();
		assertTrue(TestServer.idleUntil(() -> !server.hasPushLink(me.imei)));
	}

	/** Job 8: the report stream sends nothing it cannot encrypt, reads a frame header that comes in two parts, and a cancel closes its socket. */
	@Test
	public void reportTaskSendsNoPlainPacketReadsASplitHeaderAndClosesOnCancel() throws Exception {
		try (ServerSocket raw = TestServer.rawServer()) {
			ReportService service = idleService(raw);
			service.config.eSendYn = "Y";
			service.packetSender.encKey = null;		// the encryption fails
			// With no key the packet cannot be encrypted, so the task must not connect at all;
			// accept times out after 2.5 s.
			new ReportTask(service, 7, 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			raw.setSoTimeout(2500);
			assertThrows(SocketTimeoutException.class, raw::accept);

			service = idleService(raw);
			ReportTask task = new ReportTask(service, 7, 1);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			// The helper sends a frame header in two writes and then cancels, which must close the
			// task's socket.
			TestServer.splitFrameThenCancel(raw, 89, () -> task.onCancel(null));
		}
	}

	/** Job 8: the push link sends no login it cannot encrypt; it takes a packet of 40000 bytes whose length prefix comes in two parts, and hands it on whole. */
	@Test
	public void pushLinkSendsNoPlainLoginAndTakesALargePacketWithASplitLengthPrefix() throws Exception {
		try (ServerSocket raw = TestServer.rawServer()) {
			ReportService service = idleService(raw);
			service.config.eSendYn = "Y";
			service.packetSender.encKey = null;		// the encryption fails
			new PushThread(service, "350000000000001").start();
			try (Socket s = raw.accept()) {
				s.setSoTimeout(5000);
				// The link connects but sends nothing and closes, so the first read hits end of
				// stream.
				assertEquals(-1, s.getInputStream().read());
			}

			service = idleService(raw);
			// alive set by hand, since the service never started, so the link keeps reading after
			// its login.
			service.alive = true;
			Message[] got = {null};
			// Message.obtain copies the first message, because the original is recycled after
			// handling; later messages are ignored.
			service.handler = new Handler(Looper.getMainLooper(), m -> { if (got[0] == null) got[0] = Message.obtain(m); return true; });
			PushThread push = new PushThread(service, "350000000000001");
			push.start();
			try (Socket s = raw.accept()) {
				// The 74 bytes of the link's login are read and discarded before the reply is
				// written.
				new DataInputStream(s.getInputStream()).readFully(new byte[74]);
				byte[] packet = new byte[40000];
				// 40000 does not fit a signed short and is stored as -25536; the expected arg2 of
				// 40000 shows the link reads the prefix unsigned.
				ByteBuffer.wrap(packet).putShort(0, (short)40000).putShort(9, (short)7000);
				packet[2] = 0x10;
				packet[39999] = 9;
				OutputStream out = s.getOutputStream();
				// One byte, a pause and then the rest, so the first read gets only half of the
				// length prefix.
				out.write(packet, 0, 1);
				out.flush();
				Thread.sleep(1500);		// the link reads one second after the login
				out.write(packet, 1, packet.length - 1);
				out.flush();
				assertTrue(TestServer.idleUntil(() -> got[0] != null));
				assertEquals(5, got[0].arg1);
				assertEquals(40000, got[0].arg2);
				// The last byte arriving intact shows all 40000 bytes were handed on in one
				// message.
				assertEquals(9, ((byte[])got[0].obj)[39999]);
				push.disconnect();
			}
		}
	}

	/** Job 8: a new push token (FcmService) starts the service with REGFIREBASE; with no enabled row it stops after TR 1001. */
	@Test
	public void tokenUpdateStopsTheServiceWithNoEnabledRow() throws Exception {
		login("r", true);
		// A new token starts the service with REGFIREBASE and the token.
		Robolectric.buildService(FcmService.class).create().get().onNewToken("token-2");
		ServiceController<ReportService> sc = Robolectric.buildService(ReportService.class, nextService("REGFIREBASE")).create().startCommand(0, 1);
		assertTrue(TestServer.idleUntil(() -> { config.loadConfig(); return config.gcmRegistered.equals("Y"); }));
		// No row reports here, so after registering the token the service stops itself.
		assertTrue(shadowOf(sc.get()).isStoppedBySelf());
	}

	/** The one PopupActivity that the receiver opened, with the PopupBlankActivity that wakes the screen. */
	Intent popup() {
		Intent i, popup = null;
		boolean blank = false;
		// Drains the started-activity queue, so each call sees only the activities started since
		// the last one.
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			// A second PopupActivity fails the test, so each push must open exactly one popup.
			if (i.getComponent().getClassName().equals(PopupActivity.class.getName())) { assertNull(popup); popup = i; }
			blank |= i.getComponent().getClassName().equals(PopupBlankActivity.class.getName());
		}
		assertTrue(blank);
		return popup;
	}

	/** Job 9: PUSH_RECONN restarts the link, REPORTSTOP stops the service, FCM commands open their popups, SIRENSTOP. */
	@Test
	public void reportReceiverDispatches() throws Exception {
		// PUSH_RECONN brings the link back through a RELOADCFG start of the service.
		app.sendBroadcast(new Intent(app, ReportReceiver.class).setAction("com.melbetro.saferi.action.PUSH_RECONN"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		nextService("RELOADCFG");
		// Sent as an implicit broadcast limited to this package, reaching the receiver through its
		// action.
		app.sendBroadcast(new Intent("com.melbetro.saferi.action.REPORTSTOP").setPackage(app.getPackageName()));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(ReportService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		FcmService fcm = Robolectric.buildService(FcmService.class).create().get();
		for (String mode : new String[]{"NOTI", "REPLY", "AGREE", "ALIM"}) {
			// Each mode comes as one "cmd" string of name=value pairs; its MODE and ROW1COL1 must
			// reach the popup unchanged.
			fcm.onMessageReceived(new RemoteMessage(Collections.singletonMap("cmd", "MODE=" + mode + "&TITLE=T&ROW1COL1=From&ADMINID=mom&ADMINMIN=1&TGT_IMEI=350")));
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Intent popup = popup();
			assertEquals(mode, popup.getStringExtra("MODE"));
			assertEquals("From", popup.getStringExtra("ROW1COL1"));
		}

		// The music path is joined to the web base URL of the configured server.
		String url = AppUtils.getWebBaseUrl(config.serverIp, "en") + "/mp3/uploads/01/1.mp3";
		// Robolectric's media player can only prepare a source that has registered media info,
		// here 60000 ms long.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(60000, 0));
		fcm.onMessageReceived(new RemoteMessage(Collections.singletonMap("cmd", "MODE=MUSIC&STATE=1&VOLUME=50&URL=/mp3/uploads/01/1.mp3")));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(ReportReceiver.player.playing);
		assertEquals(url, ReportReceiver.player.filePath);
		app.sendBroadcast(new Intent("com.melbetro.saferi.action.MUSICSTOP").setPackage(app.getPackageName()));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// MUSICSTOP stops the shared static player the push started.
		assertFalse(ReportReceiver.player.playing);
	}

	/** Job 10: a monitor's position request, siren and music reach this device through the stand-in. */
	@Test
	public void monitorRequestsReachTheDevice() throws Exception {
		ConfigStore me = login("r", true);
		ConfigStore mon = login("m", false);
		paid(me, 30);
		ServiceController<ReportService> sc = Robolectric.buildService(ReportService.class, reporting(mon)).create().startCommand(0, 1);
		ReportService service = sc.get();
		assertTrue(TestServer.idleUntil(() -> server.hasPushLink(me.imei) && service.reportTask != null));
		fix(127.0, 37.0);		// the report that the link's login asks for; it ends with the listener stop (3rd push)
		// Three messages on the link mean the listener stop has arrived, so the next request
		// starts a fresh task.
		assertTrue(TestServer.idleUntil(() -> service.reportTask == null && service.pushThread.recvCount >= 3));
		config.loadConfig();
		// The link number stored for the started row is what the monitor's request names.
		int link = Integer.parseInt(config.getRow((byte)0)[5]);

		// Monitor request: link at 50, this device's imei at 54 and its minNo at 69.
		ByteBuffer req = ByteBuffer.wrap(new byte[77]);
		req.putInt(50, link).position(54);
		req.put(me.imei.getBytes()).putLong(69, me.minNo);
		assertEquals(1, send(mon, req.array(), 4200)[50]);
		// The position request starts a new report task on this device.
		assertTrue(TestServer.idleUntil(() -> service.reportTask != null));
		fix(126.9780, 37.5665);
		assertTrue(TestServer.idleUntil(() -> service.reportTask == null));
		ByteBuffer list = ByteBuffer.wrap(new byte[108]);
		list.putInt(50, mon.loginSeq);
		ByteBuffer seen = ByteBuffer.wrap(send(mon, list.array(), 3105));
		// The monitor's list shows the fix in the same scaled form: 126.9780 gives 126978000 and
		// 37.5665 gives 37566500.
		assertEquals(126978000, seen.getInt(239));
		assertEquals(37566500, seen.getInt(243));

		String siren = AppUtils.getWebBaseUrl(config.serverIp, "en") + "/mp3/siren.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(siren)), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Byte 69 is the on/off flag for the siren: 1 starts it, 2 stops it.
		req.put(69, (byte)1);
		assertEquals(1, send(mon, req.array(), 4400)[50]);
		assertTrue(TestServer.idleUntil(() -> ReportReceiver.player != null && ReportReceiver.player.playing));
		assertEquals(siren, ReportReceiver.player.filePath);
		// The siren also opens a SIREN popup along with its wake screen.
		assertEquals("SIREN", popup().getStringExtra("MODE"));
		req.put(69, (byte)2);
		assertEquals(1, send(mon, req.array(), 4400)[50]);
		assertTrue(TestServer.idleUntil(() -> !ReportReceiver.player.playing));
		req.put(69, (byte)1);
		assertEquals(1, send(mon, req.array(), 4500)[50]);
		// Music opens its popup without a player check, so the wait is for any started activity.
		assertTrue(TestServer.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
		assertEquals("MUSIC", popup().getStringExtra("MODE"));
		// Destroying the service closes its link before the next test.
		sc.destroy();
	}
}
