/*
 * Drives the setup, more, customer, billing, period, notice, browser and developer screens under
 * Robolectric against a local test server that is started fresh for each test. Shared helpers
 * build binary request packets and send them through PacketRequestTask to sign up and log in
 * accounts. A second ConfigStore acts as a phone reporting to this phone's account. Screens are
 * driven by clicking views and by answering picker and dialog prompts through shadows. Results are
 * read from toasts, started intents, the saved config and what the server recorded, and
 * asynchronous work is awaited by polling a condition. Tests that need an account call logInHere
 * first, and addReporter only after it, because the reporter links itself to me.loginId.
 */
package com.melbetro.saferi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.melbetro.calendar.CalendarPickerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.device.DeviceInfo;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest {
	/**
	 * Static so it counts every account made in this JVM, which keeps ids distinct even within one
	 * test, where both me and the reporter sign up.
	 */
	private static int accounts;
	private Application app;
	private StandInServer server;
	/**
	 * Config of the phone under test, loaded from the app's own store. logIn fills its login
	 * fields in memory, and logInHere writes them back to the store.
	 */
	private ConfigStore me;
	/**
	 * Set only by addReporter. It loads the same store as me and then overrides its key, IMEI and
	 * number in memory, so that it sends as a different phone.
	 */
	private ConfigStore reporter;
	/**
	 * Every data source handed to a MediaPlayer during the test, in the order given, so that
	 * preview checks can look up the exact URL that was played.
	 */
	private final List<DataSource> played = new ArrayList<>();

	/** A picked file: the media picker's answer, whose _data column is the file's path. */
	public static class Picked extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {"_data", "_display_name"});
			c.addRow(new Object[] {uri.getPath(), uri.getLastPathSegment()});
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = TestServer.start(app);
		me = new ConfigStore(app);
		me.loadConfig();
		// Registers Picked under the authority "picked", which the URIs built in pick() use.
		Robolectric.buildContentProvider(Picked.class).create("picked");
		// Records each source and reports a 60000 ms duration with no preparation delay, so
		// previews can prepare and start.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> { played.add(ds); return new ShadowMediaPlayer.MediaInfo(60000, 0); });
	}

	@After
	public void clearPurchases() {
		// Test purchases are static state in BillingClient, so they are cleared after every test
		// to keep them out of later tests.
		BillingClient.clearTestPurchases();
	}

	// ---- shared steps ----

	private static void text(byte[] p, int at, String s) {
		// Copies raw UTF-8 with no length prefix or terminator, so the rest of the field stays
		// zero from the new array. Text longer than the room left in p throws
		// ArrayIndexOutOfBoundsException.
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(b, 0, p, at, b.length);
	}

	/** Sends one packet as the app does (PacketRequestTask) from the phone that c describes. */
	private byte[] send(ConfigStore c, byte[] p, int tr) throws Exception {
		DeviceInfo info = new DeviceInfo(app);
		info.loadAppInfo();
		// Writes the header into p using the packet's full length and the transaction code tr. p
		// must therefore already have its final size, and every payload field in these packets
		// sits at offset 50 or later.
		info.writeHeader(c, p, (short)p.length, (short)tr, (byte)0);
		byte[][] reply = new byte[1][];
		// A one-element array carries the reply out of the lambda. A negative code becomes an
		// empty array, so a failed request still ends the wait below and then fails the length
		// check instead of timing out.
		new PacketRequestTask(app, (code, data, err) -> reply[0] = code < 0 ? new byte[0] : data, false, c, info, p, c.minNo, false).execute();
		// idleUntil returns false when its condition never became true.
		assertTrue(TestServer.idleUntil(() -> reply[0] != null));
		// Callers read status and result bytes at offsets 50 and above, and only after this check.
		assertTrue("TR " + tr + " failed", reply[0].length > 50);
		return reply[0];
	}

	/** Signs a new account up (TR 2131) and logs it in (TR 2004) on the phone c, keeping what login keeps. */
	private void logIn(ConfigStore c) throws Exception {
		// For example, the third account in a run with nanoTime ending in 41234 gets the id
		// "setup3x41234". The counter separates ids within a run, and the nanoTime remainder
		// separates runs.
		String id = "setup" + (++accounts) + "x" + (System.nanoTime() % 100000);
		// Sign-up packet: a 1 at 50, the id at 55, the password at 105, a long at 155, "us" at 163
		// and the phone's install key at 376.
		byte[] p = new byte[384];
		p[50] = 1;
		text(p, 55, id);
		text(p, 105, "pw1234");
		// The added nanoTime remainder stops repeated runs from sending the same long.
		ByteBuffer.wrap(p).putLong(155, 821055500000L + System.nanoTime() % 100000);
		text(p, 163, "us");
		ByteBuffer.wrap(p).putLong(376, c.installKey);
		// Byte 51 of the sign-up reply must be 1.
		assertEquals(1, send(c, p, 2131)[51]);
		// Login packet: a 1 at 50, the same id at 51, the same password at 101 and the install key
		// at 182. Its status comes back at byte 50.
		p = new byte[232];
		p[50] = 1;
		text(p, 51, id);
		text(p, 101, "pw1234");
		ByteBuffer.wrap(p).putLong(182, c.installKey);
		byte[] r = send(c, p, 2004);
		assertEquals(1, r[50]);
		// Takes the values the server assigned: 15 space-padded bytes at 11 as the IMEI, a long at
		// 26 as the number and an int at 51 as the login sequence. Later packets, URLs and upload
		// names all use these.
		c.imei = new String(r, 11, 15).trim();
		c.minNo = ByteBuffer.wrap(r).getLong(26);
		c.loginSeq = ByteBuffer.wrap(r).getInt(51);
		c.loginId = id;
	}

	/** Logs an account in on this phone and saves it as LoginActivity does. */
	private void logInHere() throws Exception {
		logIn(me);
		// Keys and values pair by position. Writing them to the store lets the screens opened
		// later in the test load this account from config.
		me.upsertConfig(new String[] {"AUTOLOGIN", "LOGINID", "LOGINSEQ", "IMEI", "MINNO"},
				new String[] {"Y", me.loginId, Integer.toString(me.loginSeq), me.imei, Long.toString(me.minNo)});
	}

	/** A second phone logs in, is paid for (the stand-in's test-only call) and starts reporting to this phone's account (TR 3500). */
	private void addReporter() throws Exception {
		// Starts from the same stored config as me. The shifted install key and the blanked IMEI
		// and number stop logIn from sending me's identity for this phone.
		reporter = new ConfigStore(app);
		reporter.loadConfig();
		reporter.installKey = me.installKey + 7;
		reporter.imei = "";
		reporter.minNo = 0;
		logIn(reporter);
		long now = System.currentTimeMillis() / 1000;
		// Paid from one day ago to thirty days ahead, in epoch seconds. With now = 1000000 the
		// period runs from 913600 to 3592000.
		server.setPaidPeriod(reporter.imei, now - 86400, now + 30 * 86400);
		byte[] p = new byte[300];
		// TR 3500 packet: a nickname at 50, a 5 at 110, and at 226 the login id of the account
		// being reported to, which is why me must already be logged in.
		text(p, 50, "Reporter phone");
		p[110] = 5;
		text(p, 226, me.loginId);
		assertEquals(1, send(reporter, p, 3500)[50]);
	}

	private static String get(String url) throws Exception {
		// Fails unless the server answers 200.
		HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			// ISO-8859-1 maps each byte to exactly one char, so binary bodies such as the uploaded
			// tune survive the comparison in the tests byte for byte.
			return out.toString("ISO-8859-1");
		}
	}

	private String webBase() {
		DeviceInfo info = new DeviceInfo(app);
		info.loadAppInfo();
		// The same base that the screens build their URLs from, taken from the stored server
		// address and the device's language code, so expected URLs match exactly.
		return AppUtils.getWebBaseUrl(me.serverIp, info.languageCode);
	}

	private File file(String name, String content) throws Exception {
		// Written to the app's cache folder so pick() can hand its absolute path to Picked.
		File f = new File(app.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) { out.write(content.getBytes(StandardCharsets.UTF_8)); }
		return f;
	}

	/** Answers the picker that the screen started with the file. */
	private static void pick(Activity a, File f) {
		// Takes the screen's pending startActivityForResult and answers it. It fails if the screen
		// did not ask for ACTION_PICK.
		ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, req.intent.getAction());
		shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked" + f.getAbsolutePath())));
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The newest open CustomDialog (progress dialogs come and go around it). */
	private static android.app.Dialog openDialog() {
		// Walks from the newest dialog to the oldest, skipping closed dialogs and those without a
		// dialog_title view. It returns null when none is left, and clickDialog then throws
		// NullPointerException.
		List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing() && shown.get(i).findViewById(R.id.dialog_title) != null) return shown.get(i);
		return null;
	}

	private static String dialogText(int id) {
		android.app.Dialog d = openDialog();
		// Returns "" when no such dialog is open, so a wait on a title can poll before the dialog
		// appears.
		return d == null ? "" : ((TextView)d.findViewById(id)).getText().toString();
	}

	private static void clickDialog(int id) {
		openDialog().findViewById(id).performClick();
	}

	private static String nextStarted(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Drops everything up to the last dot, so ".SetupActivity" becomes "SetupActivity".
		// Returns "" when nothing was started, which lets tests assert that a click opened
		// nothing.
		return i == null ? "" : i.getComponent().getShortClassName().replaceFirst("^.*\\.", "");
	}

	private SetupActivity openSetup() throws Exception {
		// setup() runs create, start and resume, so the screen's load request starts at once.
		SetupActivity s = Robolectric.buildActivity(SetupActivity.class).setup().get();
		TextView music = s.findViewById(R.id.txt_music_file);
		// The music label is filled once the loaded settings arrive. A screen that closes itself
		// instead also ends the wait, and setupClosesForAnAccountThatMonitorsNoPhone depends on
		// that.
		assertTrue(TestServer.idleUntil(() -> music.getText().length() > 0 || s.isFinishing()));
		return s;
	}

	/** Picks a music file, changes the toggles and applies: the upload, then TR 2800. */
	private File applyWithNewMusic() throws Exception {
		File song = file("song.mp3", "ID3 a short tune");
		SetupActivity s = openSetup();
		s.findViewById(R.id.btn_music_choose).performClick();
		pick(s, song);
		// The label shows the display name that Picked returned.
		assertEquals("Music file : song.mp3", ((TextView)s.findViewById(R.id.txt_music_file)).getText().toString());
		// Clicking once flips the siren toggle from its loaded state. After a first setup that
		// means off, as the saved "N" later shows.
		s.findViewById(R.id.tgg_use_siren).performClick();
		s.findViewById(R.id.btn_apply).performClick();
		// The toast comes only after both the upload and TR 2800 have finished.
		assertTrue(TestServer.idleUntil(() -> "The settings have been applied.".equals(toast())));
		return song;
	}

	// ---- 1. Setup ----

	@Test
	public void setupLoadsAppliesUploadsAndPreviews() throws Exception {
		// An account that monitors no phone is sent away from setup, so a reporter is needed
		// before the screen will stay open.
		logInHere();
		addReporter();
		SetupActivity s = openSetup();
		// Defaults for a new account: no music, both alerts on, volume 50.
		assertEquals("No music file", ((TextView)s.findViewById(R.id.txt_music_file)).getText().toString());
		assertTrue(((ToggleButton)s.findViewById(R.id.tgg_use_trackalert)).isChecked());
		assertTrue(((ToggleButton)s.findViewById(R.id.tgg_use_siren)).isChecked());
		assertEquals(50, ((SeekBar)s.findViewById(R.id.seekbar_music_vol)).getProgress());
		assertEquals("Volume: 50", ((TextView)s.findViewById(R.id.txt_music_vol)).getText().toString());
		s.findViewById(R.id.btn_play_start_music).performClick();
		// Starting music with no file picked only shows a toast.
		assertEquals("No music file has been chosen.", toast());

		File song = applyWithNewMusic();
		byte[] tune = java.nio.file.Files.readAllBytes(song.toPath());
		// The server stores the upload under the login sequence, for example 57.mp3, and it must
		// match the picked file byte for byte.
		assertArrayEquals(tune, server.uploadedFile(me.loginSeq + ".mp3"));
		ConfigStore saved = new ConfigStore(app);
		saved.loadConfig();
		// A new ConfigStore proves the applied values were saved to the store rather than only
		// kept on screen. The siren toggle was flipped and the track alert was left as it was.
		assertEquals("N", saved.useSiren);
		assertEquals("Y", saved.useTrackAlert);

		// Previews: the bundled track sound, the siren and the uploaded music, from the stand-in.
		s = openSetup();
		// Reopening setup loads the stored music name and toggles from the server.
		assertEquals("Music file : song.mp3", ((TextView)s.findViewById(R.id.txt_music_file)).getText().toString());
		assertFalse(((ToggleButton)s.findViewById(R.id.tgg_use_siren)).isChecked());
		s.findViewById(R.id.btn_play_start_trackmove).performClick();
		assertEquals(View.VISIBLE, s.findViewById(R.id.btn_play_stop_trackmove).getVisibility());
		s.findViewById(R.id.btn_play_stop_trackmove).performClick();
		assertEquals(View.GONE, s.findViewById(R.id.btn_play_stop_trackmove).getVisibility());
		s.findViewById(R.id.btn_play_start_siren).performClick();
		assertEquals(View.VISIBLE, s.findViewById(R.id.btn_play_stop_siren).getVisibility());
		String siren = webBase() + "/mp3/siren.mp3";
		// The siren preview streams from the server's /mp3 path instead of a bundled file. The
		// body checks below confirm the server actually serves it.
		assertTrue(played.contains(DataSource.toDataSource(app, Uri.parse(siren))));
		assertTrue(get(siren).startsWith("RIFF"));
		s.findViewById(R.id.btn_play_stop_siren).performClick();
		s.findViewById(R.id.btn_play_start_music).performClick();
		String seq = String.format("%02d", me.loginSeq);
		// The folder is the last two digits of the sequence, padded to two digits. Sequence 7
		// gives "07/7.mp3", and 1234 gives "34/1234.mp3".
		String upload = webBase() + "/mp3/uploads/" + seq.substring(seq.length() - 2) + "/" + me.loginSeq + ".mp3";
		assertTrue(played.contains(DataSource.toDataSource(app, Uri.parse(upload))));
		// Compares the raw bytes, both sides decoded as ISO-8859-1.
		assertEquals(new String(tune, StandardCharsets.ISO_8859_1), get(upload));
	}

	@Test
	public void setupApplyWithoutNewFileKeepsTheStoredMusic() throws Exception {
		// The first apply stores a music file, so the second apply below runs with no newly picked
		// file.
		logInHere();
		addReporter();
		applyWithNewMusic();
		SetupActivity s = openSetup();
		s.findViewById(R.id.tgg_use_trackalert).performClick();
		// Clears the toast left by the first apply, so the wait below sees only the second one.
		ShadowToast.reset();
		s.findViewById(R.id.btn_apply).performClick();
		assertTrue(TestServer.idleUntil(() -> "The settings have been applied.".equals(toast())));
		s = openSetup();
		// The stored music name survives an apply that did not pick a file, while the toggle
		// change is still saved.
		assertEquals("Music file : song.mp3", ((TextView)s.findViewById(R.id.txt_music_file)).getText().toString());
		assertFalse(((ToggleButton)s.findViewById(R.id.tgg_use_trackalert)).isChecked());
	}

	@Test
	public void setupClosesForAnAccountThatMonitorsNoPhone() throws Exception {
		logInHere();
		SetupActivity s = openSetup();
		// This account has no reporter, so the screen finishes while loading and shows a toast
		// instead of the settings.
		assertTrue(s.isFinishing());
		assertEquals("You do not have admin rights.", toast());
	}

	// ---- 2. SeeMore ----

	@Test
	public void seeMoreShowsTheAccountAndOpensItsScreens() throws Exception {
		// SeeMore reads only the stored login id here, so this test needs no server account.
		me.upsertConfig(new String[] {"LOGINID"}, new String[] {"moreuser"});
		Intent intent = new Intent(app, SeeMoreActivity.class).putExtra("PREVACTIVITY", "ReportActivity");
		SeeMoreActivity m = Robolectric.buildActivity(SeeMoreActivity.class, intent).setup().get();
		assertEquals("moreuser", ((TextView)m.findViewById(R.id.seemore_txt_loginid)).getText().toString());
		DeviceInfo info = new DeviceInfo(app);
		info.loadAppInfo();
		assertEquals("Version " + info.appVersionName + info.buildTypeFlag, ((TextView)m.findViewById(R.id.seemore_txt_ver)).getText().toString());
		// rows and screens pair by index. The QnA button opens CustomerActivity, just like the
		// customer row.
		int[] rows = {R.id.seemore_linear_modifypw, R.id.seemore_linear_customer, R.id.seemore_linear_setup, R.id.seemore_linear_period,
				R.id.seemore_linear_alim_zone, R.id.seemore_linear_group, R.id.top_btn_qna};
		String[] screens = {"ModifyPwActivity", "CustomerActivity", "SetupActivity", "ManagePeriodActivity", "AlimZoneActivity",
				"ReporterGroupActivity", "CustomerActivity"};
		for (int i = 0; i < rows.length; i++) {
			m.findViewById(rows[i]).performClick();
			assertEquals(screens[i], nextStarted(m));
		}
		m.findViewById(R.id.seemore_linear_manual1).performClick();
		Intent manual = shadowOf(m).getNextStartedActivity();
		assertEquals(webBase() + "/manual/howto.html", manual.getStringExtra("URL"));
		assertTrue(manual.getComponent().getClassName().endsWith("BrowserActivity"));

		// Developer mode: the 20th tap on the version row shows the developer rows and keeps the choice.
		View devel = m.findViewById(R.id.seemore_linear_devel_option);
		assertEquals(View.GONE, devel.getVisibility());
		// Nineteen taps leave the developer rows hidden, and the twentieth shows them. The counter
		// reads 20.
		for (int i = 0; i < 19; i++) m.findViewById(R.id.seemore_linear_version).performClick();
		assertEquals(View.GONE, devel.getVisibility());
		m.findViewById(R.id.seemore_linear_version).performClick();
		assertEquals(View.VISIBLE, devel.getVisibility());
		assertEquals("20", ((TextView)m.findViewById(R.id.cnt_press)).getText().toString());
		m.findViewById(R.id.seemore_linear_devel_setup).performClick();
		assertEquals("DevelSetupActivity", nextStarted(m));
		m.findViewById(R.id.seemore_linear_devel_log).performClick();
		assertEquals("DevelLogActivity", nextStarted(m));
		// A new SeeMore screen shows the developer rows at once, so the choice was stored rather
		// than kept in the first screen.
		SeeMoreActivity again = Robolectric.buildActivity(SeeMoreActivity.class).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.seemore_linear_devel_option).getVisibility());

		// Back returns to the screen that opened it; the Monitor tab opens Monitor.
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back starts the screen named in PREVACTIVITY and finishes this one.
		assertEquals("ReportActivity", nextStarted(m));
		assertTrue(m.isFinishing());
		again.findViewById(R.id.top_btn_track).performClick();
		Intent track = shadowOf(again).getNextStartedActivity();
		assertTrue(track.getComponent().getClassName().endsWith("GoogleMapActivity"));
		// The track tab opens the Google map in view mode 1 with its control buttons hidden.
		assertEquals(1, track.getIntExtra("VMODE", 0));
		assertTrue(track.getBooleanExtra("HIDECONTROLBTN", false));
		again.findViewById(R.id.top_linear_monitor).performClick();
		assertEquals("MonitorActivity", nextStarted(again));
		// A reply push opens the customer centre on top at once.
		intent = new Intent(app, SeeMoreActivity.class).putExtra("AUTOACT", "SHOWREPLY").putExtra("AUTOETC", "");
		// With AUTOACT set to SHOWREPLY, the screen starts CustomerActivity while it is being
		// created.
		assertEquals("CustomerActivity", nextStarted(Robolectric.buildActivity(SeeMoreActivity.class, intent).setup().get()));
	}

	@Test
	public void seeMoreLogsOutAfterTheConfirmAndAfterRetiring() throws Exception {
		SeeMoreActivity m = Robolectric.buildActivity(SeeMoreActivity.class).setup().get();
		m.findViewById(R.id.seemore_linear_logout).performClick();
		// Without reporting entries in config, the confirm dialog asks plainly, and "no" starts
		// nothing.
		assertEquals("Log out of Saferi?", dialogText(R.id.dialog_message));
		clickDialog(R.id.dialog_btn_negative);
		assertEquals("", nextStarted(m));
		// While this phone reports, the dialog says so.
		me.upsertConfig(new String[] {"ADMIDLIST"}, new String[] {"admin1;Y;0;00000000000000;00000000000000;77;3"});
		m = Robolectric.buildActivity(SeeMoreActivity.class).setup().get();
		m.findViewById(R.id.seemore_linear_logout).performClick();
		assertEquals("Your location is being sent. Logging out stops sending it. Log out?", dialogText(R.id.dialog_message));
		clickDialog(R.id.dialog_btn_positive);
		Intent logout = shadowOf(m).getNextStartedActivity();
		assertEquals("LOGOUT", logout.getStringExtra("ACTMODE"));
		// A confirmed logout passes logout type 9. Retiring, below, passes 10.
		assertEquals(9, logout.getByteExtra("LOGOUTTYPE", (byte)0));
		assertTrue(m.isFinishing());

		SeeMoreActivity r = Robolectric.buildActivity(SeeMoreActivity.class).setup().get();
		r.findViewById(R.id.seemore_linear_retire).performClick();
		ShadowActivity.IntentForResult retire = shadowOf(r).getNextStartedActivityForResult();
		assertTrue(retire.intent.getComponent().getClassName().endsWith("RetireActivity"));
		// Only a RETIRE_YN of "Y" logs out. "N" leaves the screen open.
		shadowOf(r).receiveResult(retire.intent, Activity.RESULT_OK, new Intent().putExtra("RETIRE_YN", "N"));
		assertFalse(r.isFinishing());
		shadowOf(r).receiveResult(retire.intent, Activity.RESULT_OK, new Intent().putExtra("RETIRE_YN", "Y"));
		assertEquals(10, shadowOf(r).getNextStartedActivity().getByteExtra("LOGOUTTYPE", (byte)0));
		assertTrue(r.isFinishing());
	}

	// ---- 3. Customer ----

	@Test
	public void customerShowsTheListAndPostsAnInquiryWithAPhoto() throws Exception {
		logInHere();
		CustomerActivity c = Robolectric.buildActivity(CustomerActivity.class).setup().get();
		WebView web = c.findViewById(R.id.webview_customer);
		DeviceInfo info = new DeviceInfo(app);
		info.loadAppInfo();
		// The list URL carries the IMEI, number, app version with its build flag, and login id.
		// After the send it is loaded again, exactly the same.
		String list = webBase() + "/activity/CustomerActivity.html?MODE=LIST&IMEI=" + me.imei + "&MIN=" + me.minNo
				+ "&VER=v" + info.appVersionName + info.buildTypeFlag + "&LOGINID=" + me.loginId;
		assertEquals(list, shadowOf(web).getLastLoadedUrl());
		assertTrue(get(list).contains("No inquiries yet."));

		c.findViewById(R.id.customer_btn_send).performClick();
		// Sending with no text is refused before any confirmation dialog.
		assertEquals("Please write your question.", toast());
		EditText edit = c.findViewById(R.id.edit_content);
		edit.setText("Where is my phone?");
		File photo = file("photo.jpg", "not really a jpeg");
		c.findViewById(R.id.customer_btn_file).performClick();
		pick(c, photo);
		assertEquals(View.VISIBLE, c.findViewById(R.id.customer_linear_thumnail).getVisibility());
		assertEquals("photo.jpg", ((TextView)c.findViewById(R.id.txt_img_file)).getText().toString());
		c.findViewById(R.id.customer_btn_send).performClick();
		assertEquals("Send this question to customer support?", dialogText(R.id.dialog_message));
		clickDialog(R.id.dialog_btn_positive);
		// The thumbnail row hides only after the send ends, which serves as the completion signal.
		// The cleared text and the server's records confirm it.
		assertTrue(TestServer.idleUntil(() -> c.findViewById(R.id.customer_linear_thumnail).getVisibility() == View.GONE));
		assertEquals("", edit.getText().toString());
		assertTrue(server.inquiryTexts().contains("Where is my phone?"));
		assertArrayEquals(java.nio.file.Files.readAllBytes(photo.toPath()), server.uploadedFile("photo.jpg"));
		assertTrue(get(list).contains("Where is my phone?"));
		assertEquals(list, shadowOf(web).getLastLoadedUrl());

		// The page's links: its own pages stay, others open in the browser screen, "close" closes.
		android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
		// A link outside the app's pages is handed to BrowserActivity instead of loading in this
		// view.
		client.shouldOverrideUrlLoading(web, "http://help.example/faq.html");
		assertEquals("BrowserActivity", nextStarted(c));
		((app.device.ViewCloser)shadowOf(web).getJavascriptInterface("JSInterface")).CloseView();
		// The bridge's CloseView finishes the screen.
		assertTrue(c.isFinishing());
	}

	/** A page's reload comes on the bridge's own thread: the view is reloaded on the UI thread, not there. */
	private static void reloadFromTheBridge(WebView web, Runnable reload) throws Exception {
		// Runs the bridge call on its own thread and waits for it to end. The reload must only
		// have been posted at that point.
		Thread bridge = new Thread(reload);
		bridge.start();
		bridge.join();
		assertEquals(0, shadowOf(web).getReloadInvocations());
		// Running the main looper's queue performs the posted reload exactly once.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}

	@Test
	public void customerReloadsFromItsBridgeAndACancelledSendEndsBeforeTheNext() throws Exception {
		logInHere();
		CustomerActivity c = Robolectric.buildActivity(CustomerActivity.class).setup().get();
		WebView web = c.findViewById(R.id.webview_customer);
		reloadFromTheBridge(web, ((CustomerActivity.JSInterface)shadowOf(web).getJavascriptInterface("JSInterface"))::ReloadView);

		EditText edit = c.findViewById(R.id.edit_content);
		edit.setText("Where is my phone?");
		c.findViewById(R.id.customer_btn_send).performClick();
		clickDialog(R.id.dialog_btn_positive);
		android.app.Dialog progress = ShadowDialog.getLatestDialog();
		// Cancels the progress dialog as the user would, while the request is still in flight.
		shadowOf(progress).getOnCancelListener().onCancel(progress);
		// Until the cancelled send has ended, another one waits.
		c.findViewById(R.id.customer_btn_send).performClick();
		// A cancelled send still blocks a new one until it has ended, and the screen says so
		// instead of asking again.
		assertEquals("Sending. Please wait.", toast());
		// Either the cancellation toast or the cleared text shows that the first send has ended,
		// since it may finish before the cancel takes effect.
		assertTrue(TestServer.idleUntil(() -> "Sending was cancelled.".equals(toast()) || edit.getText().length() == 0));
		edit.setText("Where is my phone?");
		c.findViewById(R.id.customer_btn_send).performClick();
		assertEquals("Send this question to customer support?", dialogText(R.id.dialog_message));
	}

	// ---- 4. GoogleBill ----

	private GoogleBillActivity openGoogleBill(String imei, long min) throws Exception {
		// IMEI and MIN name the phone being paid for. ManagePeriod passes a reporter's values the
		// same way.
		Intent i = new Intent(app, GoogleBillActivity.class).putExtra("IMEI", imei).putExtra("MIN", min);
		return Robolectric.buildActivity(GoogleBillActivity.class, i).setup().get();
	}

	@Test
	public void googleBillListsProductsAndTheSheetAnswersUnpaid() throws Exception {
		logInHere();
		GoogleBillActivity g = openGoogleBill(me.imei, me.minNo);
		RadioGroup group = g.findViewById(R.id.pay_radio_group);
		// Six products are loaded, and the first one, saferi_month_103, is checked by default.
		assertTrue(TestServer.idleUntil(() -> group.getChildCount() == 6));
		RadioButton checked = g.findViewById(group.getCheckedRadioButtonId());
		// The tag begins with the product id and a comma, and the label begins with the product id
		// and two spaces.
		assertTrue(checked.getTag().toString().startsWith("saferi_month_103,"));
		assertTrue(checked.getText().toString().startsWith("saferi_month_103  "));
		// The target number is shown in the same format that AppUtils.formatPhoneNumber produces.
		assertEquals(AppUtils.formatPhoneNumber(app, me.countryCode, me.minNo, true),
				((TextView)g.findViewById(R.id.googlebill_tgt_min)).getText().toString());
		g.findViewById(R.id.txt_btn_pay).performClick();
		android.app.Dialog progress = ShadowDialog.getLatestDialog();
		// The pay request's reply opens the sheet, whose unpaid answer the app's listener only logs.
		assertTrue(TestServer.idleUntil(() -> !progress.isShowing()));
		// No CustomDialog opened and the screen stayed open, so the unpaid result changed nothing
		// on screen.
		assertNull(openDialog());
		assertFalse(g.isFinishing());
		ManagePeriodActivity mp = Robolectric.buildActivity(ManagePeriodActivity.class).setup().get();
		LinearLayout body = mp.findViewById(R.id.bodycontainer);
		// The account's period row is used to confirm that nothing was paid.
		assertTrue(TestServer.idleUntil(() -> body.getChildCount() == 1 && body.getChildAt(0).findViewById(R.id.txt_info) != null));
		assertEquals("Expired", ((TextView)body.getChildAt(0).findViewById(R.id.txt_info)).getText().toString());
	}

	@Test
	public void googleBillRestoresAnUnconsumedPurchaseOnOpen() throws Exception {
		logInHere();
		// A purchase already present when the screen opens, tied to this account's id, and its
		// token accepted by the server, is applied without the user paying again.
		Purchase bought = BillingClient.setTestPurchase("saferi_month_103", 1, AppUtils.toAccountId(me.imei), "4711");
		server.acceptPurchaseToken(bought.getPurchaseToken(), 3);
		openGoogleBill(me.imei, me.minNo);
		// The restore is reported in a dialog with this title.
		assertTrue(TestServer.idleUntil(() -> dialogText(R.id.dialog_title).equals("Earlier purchase applied")));
		ManagePeriodActivity mp = Robolectric.buildActivity(ManagePeriodActivity.class).setup().get();
		LinearLayout body = mp.findViewById(R.id.bodycontainer);
		assertTrue(TestServer.idleUntil(() -> body.getChildCount() == 1 && body.getChildAt(0).findViewById(R.id.txt_info) != null));
		// The period row no longer reads Expired, so the restored purchase extended this phone's
		// period.
		assertNotEquals("Expired", ((TextView)body.getChildAt(0).findViewById(R.id.txt_info)).getText().toString());
	}

	@Test
	public void googleBillFinishesWhenAPendingPurchaseIsReported() throws Exception {
		logInHere();
		GoogleBillActivity g = openGoogleBill(me.imei, me.minNo);
		RadioGroup group = g.findViewById(R.id.pay_radio_group);
		assertTrue(TestServer.idleUntil(() -> group.getChildCount() == 6));
		// A purchase reported after the list is shown, in the state passed here, finishes the
		// screen.
		BillingClient.setTestPurchase("saferi_month_106", 2, AppUtils.toAccountId(me.imei), "99");
		assertTrue(TestServer.idleUntil(g::isFinishing));
	}

	// ---- 5. ManagePeriod and ManagePeriodPay ----

	@Test
	public void managePeriodListsEachPhonesPeriodAndExtends() throws Exception {
		logInHere();
		addReporter();
		long now = System.currentTimeMillis() / 1000;
		// Sets a longer period for the reporter than addReporter gave it, so its row shows a live
		// period.
		server.setPaidPeriod(reporter.imei, now - 86400, now + 40 * 86400);
		ActivityController<ManagePeriodActivity> ctl = Robolectric.buildActivity(ManagePeriodActivity.class).setup();
		ManagePeriodActivity mp = ctl.get();
		LinearLayout body = mp.findViewById(R.id.bodycontainer);
		assertTrue(TestServer.idleUntil(() -> body.getChildCount() == 2));
		// The own phone comes first as "This phone" and the reporter second, labelled with its
		// login id.
		View own = body.getChildAt(0), other = body.getChildAt(1);
		assertEquals("This phone", ((TextView)own.findViewById(R.id.txt_nickname)).getText().toString());
		assertEquals("Expired", ((TextView)own.findViewById(R.id.txt_info)).getText().toString());
		assertEquals("Name: " + reporter.loginId, ((TextView)other.findViewById(R.id.txt_nickname)).getText().toString());
		assertNotEquals("Expired", ((TextView)other.findViewById(R.id.txt_info)).getText().toString());
		// Extending a reporter passes that reporter's IMEI and number to GoogleBillActivity.
		other.findViewById(R.id.txt_btn_extend).performClick();
		Intent pay = shadowOf(mp).getNextStartedActivity();
		assertTrue(pay.getComponent().getClassName().endsWith("GoogleBillActivity"));
		assertEquals(reporter.imei, pay.getStringExtra("IMEI"));
		assertEquals(reporter.minNo, pay.getLongExtra("MIN", 0));

		// The list is asked for again on every start.
		server.setPaidPeriod(me.imei, now - 86400, now + 86400);
		// Going through stop and start again makes the screen ask the server again, so the new
		// period of this phone replaces Expired.
		ctl.pause().stop().start().resume();
		assertTrue(TestServer.idleUntil(() -> !"Expired".equals(((TextView)body.getChildAt(0).findViewById(R.id.txt_info)).getText().toString())));
	}

	@Test
	public void managePeriodPayShowsTheServersPaymentPageAndOpensCardApps() throws Exception {
		logInHere();
		// With PAYTYPE 3, extending opens ManagePeriodPayActivity instead of GoogleBillActivity.
		me.upsertConfig(new String[] {"PAYTYPE"}, new String[] {"3"});
		ManagePeriodActivity mp = Robolectric.buildActivity(ManagePeriodActivity.class).setup().get();
		LinearLayout body = mp.findViewById(R.id.bodycontainer);
		assertTrue(TestServer.idleUntil(() -> body.getChildCount() == 1 && body.getChildAt(0).findViewById(R.id.txt_btn_extend) != null));
		body.getChildAt(0).findViewById(R.id.txt_btn_extend).performClick();
		Intent intent = shadowOf(mp).getNextStartedActivity();
		assertTrue(intent.getComponent().getClassName().endsWith("ManagePeriodPayActivity"));
		ManagePeriodPayActivity pay = Robolectric.buildActivity(ManagePeriodPayActivity.class, intent).setup().get();
		WebView web = pay.findViewById(R.id.webview);
		String url = shadowOf(web).getLastLoadedUrl();
		// The page gets both the own and the target phone. Here they are the same phone, followed
		// by the version.
		assertTrue(url, url.startsWith(webBase() + "/activity/ManagePeriod_confirm.html?own_imei=" + me.imei + "&own_min=" + me.minNo
				+ "&tgt_imei=" + me.imei + "&tgt_min=" + me.minNo + "&VER=v"));
		get(url);
		android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
		// A card app's intent link opens that app.
		assertTrue(client.shouldOverrideUrlLoading(web, "intent://pay?order=7#Intent;scheme=cardpay;package=com.card.app;end"));
		Intent card = shadowOf(pay).getNextStartedActivity();
		assertEquals("com.card.app", card.getPackage());
		assertEquals("cardpay://pay?order=7", card.getDataString());
		assertTrue(card.hasCategory(Intent.CATEGORY_BROWSABLE));
		// Without the ISP app installed, the screen offers to install it; "no" closes the payment.
		shadowOf(app).checkActivities(true);
		client.shouldOverrideUrlLoading(web, "ispmobile://pay?id=1");
		assertEquals("The ISP payment app is not installed. Install it now?", dialogText(R.id.dialog_title));
		clickDialog(R.id.dialog_btn_negative);
		assertTrue(pay.isFinishing());
	}

	@Test
	public void managePeriodPayBridgeOpensOnlyForTheAppsPagesAndTheIspInstallPageStays() throws Exception {
		Intent intent = new Intent(app, ManagePeriodPayActivity.class).putExtra("IMEI", me.imei).putExtra("MIN", me.minNo);
		ManagePeriodPayActivity pay = Robolectric.buildActivity(ManagePeriodPayActivity.class, intent).setup().get();
		WebView web = pay.findViewById(R.id.webview);
		android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
		ManagePeriodPayActivity.JSInterface js = (ManagePeriodPayActivity.JSInterface)shadowOf(web).getJavascriptInterface("JSInterface");
		// A card company's page opens no screen; the app's own page does.
		client.onPageStarted(web, "https://card.example/pay.html", null);
		js.OpenActivity(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		assertNull(shadowOf(pay).getNextStartedActivity());
		// The page the screen itself loaded counts as the app's own, so the same call now starts
		// the settings screen.
		client.onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
		js.OpenActivity(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(pay).getNextStartedActivity().getAction());
		reloadFromTheBridge(web, js::ReloadView);
		// "Install" shows the ISP app's download page in this screen.
		shadowOf(app).checkActivities(true);
		client.shouldOverrideUrlLoading(web, "ispmobile://pay?id=1");
		// "Install" loads the install page into this web view and keeps the payment screen open.
		clickDialog(R.id.dialog_btn_positive);
		assertEquals("https://mobile.vpay.co.kr/jsp/MISP/andown.jsp", shadowOf(web).getLastLoadedUrl());
		assertFalse(pay.isFinishing());
	}

	// ---- 6. Period ----

	/** Clicks the calendar's cell of the day (moving back a month when it is not shown). */
	private static void clickDay(CalendarPickerView calendar, Date day) {
		// Two rounds are enough: a day not shown in the first round can only be in the month
		// before, after one back click. Otherwise the test fails.
		for (int round = 0; round < 2; round++) {
			List<View> cells = new ArrayList<>();
			collect(calendar, cells);
			// Day cells carry their date as the tag, so equality needs a midnight date.
			for (View v : cells) if (day.equals(v.getTag())) { v.performClick(); return; }
			((ViewGroup)calendar.getChildAt(0)).getChildAt(0).performClick();
		}
		fail("day not shown");
	}

	private static void collect(View v, List<View> out) {
		// Depth first, and the root itself is included.
		out.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) collect(((ViewGroup)v).getChildAt(i), out);
	}

	@Test
	public void periodOpensTheMapOfThePickedDayAndHours() throws Exception {
		Intent intent = new Intent(app, PeriodActivity.class).putExtra("IMEI", "350000000001234").putExtra("MIN", "821055501234")
				.putExtra("ADMINSEQ", "1077");
		PeriodActivity p = Robolectric.buildActivity(PeriodActivity.class, intent).setup().get();
		Calendar c = Calendar.getInstance();
		// Yesterday at midnight, matching the cell tags. On the first of a month this lands in the
		// previous month, which clickDay handles.
		c.add(Calendar.DATE, -1);
		c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
		CalendarPickerView calendar = p.findViewById(R.id.calendar_view);
		clickDay(calendar, c.getTime());
		assertEquals(c.getTime(), calendar.getSelectedDate());
		((Spinner)p.findViewById(R.id.period_spinn_starttime)).setSelection(9);
		((Spinner)p.findViewById(R.id.period_spinn_endtime)).setSelection(8);
		// Start index 9 with end index 8 is refused with a toast and starts no map.
		p.findViewById(R.id.btn_period_ok).performClick();
		assertEquals("The end time must be later than the start time.", toast());
		assertEquals("", nextStarted(p));
		((Spinner)p.findViewById(R.id.period_spinn_endtime)).setSelection(17);
		// End index 17 maps to hour 18, while start index 9 maps to hour 9. The "all" radio gives
		// POSTYPE 2.
		p.findViewById(R.id.period_radio_all).performClick();
		p.findViewById(R.id.btn_period_ok).performClick();
		Intent map = shadowOf(p).getNextStartedActivity();
		assertTrue(map.getComponent().getClassName().endsWith("GoogleMapActivity"));
		assertEquals(3, map.getIntExtra("VMODE", 0));
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(c.getTime()), map.getStringExtra("SELECTDATE"));
		assertEquals(9, map.getIntExtra("STARTHOUR", 0));
		assertEquals(18, map.getIntExtra("ENDHOUR", 0));
		assertEquals(2, map.getIntExtra("POSTYPE", 0));
		assertEquals("350000000001234", map.getStringExtra("REPOTERIMEI"));
		assertEquals("821055501234", map.getStringExtra("REPOTERMIN"));
		assertEquals("1077", map.getStringExtra("ADMINSEQ"));
		assertTrue(map.getBooleanExtra("HIDECONTROLBTN", false));

		// In Korea the map type chooses: Naver for 1 and 2, Google for 3, with its controls.
		me.upsertConfig(new String[] {"COUNTRYCD", "MAPTYPE"}, new String[] {"kr", "2"});
		// With the Korean country code, map types 1 and 2 open the other map screen. The gpswifi
		// radio gives POSTYPE 1.
		p.findViewById(R.id.period_radio_gpswifi).performClick();
		p.findViewById(R.id.btn_period_ok).performClick();
		map = shadowOf(p).getNextStartedActivity();
		assertTrue(map.getComponent().getClassName().endsWith("NaverMapActivity"));
		assertEquals(1, map.getIntExtra("POSTYPE", 0));
		me.upsertConfig(new String[] {"MAPTYPE"}, new String[] {"3"});
		p.findViewById(R.id.btn_period_ok).performClick();
		map = shadowOf(p).getNextStartedActivity();
		assertTrue(map.getComponent().getClassName().endsWith("GoogleMapActivity"));
		// Map type 3 opens the Google map without HIDECONTROLBTN, so its controls show.
		assertFalse(map.hasExtra("HIDECONTROLBTN"));
	}

	// ---- 7. Noti ----

	@Test
	public void notiShowsTheNoticeAndAcceptingKeepsItsId() throws Exception {
		// The notice is stored on the server, and the page under /activity is expected to show its
		// text and an AcceptClose(1) call.
		server.postNotice(31, "Maintenance tonight");
		// With LASTACTIVITY set to 2, accepting goes on to MonitorActivity.
		me.upsertConfig(new String[] {"LASTACTIVITY"}, new String[] {"2"});
		Intent intent = new Intent(app, NotiActivity.class).putExtra("NOTICEID", (short)31);
		NotiActivity n = Robolectric.buildActivity(NotiActivity.class, intent).setup().get();
		WebView web = n.findViewById(R.id.webview_noti);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(webBase() + "/activity/NotiActivity.html?nid=31", url);
		String page = get(url);
		assertTrue(page.contains("Maintenance tonight") && page.contains("JSInterface.AcceptClose(1)"));
		((NotiActivity.JSInterface)shadowOf(web).getJavascriptInterface("JSInterface")).AcceptClose((byte)1);
		assertEquals("MonitorActivity", nextStarted(n));
		assertTrue(n.isFinishing());
		ConfigStore saved = new ConfigStore(app);
		saved.loadConfig();
		// Accepting stores the shown notice id in config.
		assertEquals(31, saved.noticeId);

		// Closing without accepting keeps the old id; back twice leaves.
		intent.putExtra("NOTICEID", (short)32);
		n = Robolectric.buildActivity(NotiActivity.class, intent).setup().get();
		((NotiActivity.JSInterface)shadowOf((WebView)n.findViewById(R.id.webview_noti)).getJavascriptInterface("JSInterface")).AcceptClose((byte)0);
		// Closing with 0 leaves the stored id at 31.
		saved.loadConfig();
		assertEquals(31, saved.noticeId);
		n = Robolectric.buildActivity(NotiActivity.class, intent).setup().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		n.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The first back only arms the exit, and the second back finishes the screen.
		assertFalse(n.isFinishing());
		n.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(n.isFinishing());
	}

	@Test
	public void notiReloadsFromItsBridgeOnTheUiThread() throws Exception {
		Intent intent = new Intent(app, NotiActivity.class).putExtra("NOTICEID", (short)31);
		WebView web = Robolectric.buildActivity(NotiActivity.class, intent).setup().get().findViewById(R.id.webview_noti);
		reloadFromTheBridge(web, ((NotiActivity.JSInterface)shadowOf(web).getJavascriptInterface("JSInterface"))::ReloadView);
	}

	// ---- 8. Browser ----

	@Test
	public void browserShowsTheUrlAndClosesOnItsBridge() throws Exception {
		// Reaches the browser through SeeMore's second manual row, so the URL extra is the one
		// that screen builds.
		SeeMoreActivity m = Robolectric.buildActivity(SeeMoreActivity.class).setup().get();
		m.findViewById(R.id.seemore_linear_manual2).performClick();
		Intent intent = shadowOf(m).getNextStartedActivity();
		BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
		WebView web = b.findViewById(R.id.webview_browser);
		assertEquals(webBase() + "/manual/errorrange.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(get(shadowOf(web).getLastLoadedUrl()).contains("Errorrange"));
		// The app's own manual pages load in this same view and do not start another screen.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, webBase() + "/manual/howto.html");
		assertEquals(webBase() + "/manual/howto.html", shadowOf(web).getLastLoadedUrl());
		assertFalse(b.isFinishing());
		((app.device.ViewCloser)shadowOf(web).getJavascriptInterface("JSInterface")).CloseView();
		assertTrue(b.isFinishing());
	}

	@Test
	public void browserBridgeOpensOnlyForTheAppsPagesAndReloadsOnTheUiThread() throws Exception {
		Intent intent = new Intent(app, BrowserActivity.class).putExtra("URL", webBase() + "/manual/howto.html");
		BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
		WebView web = b.findViewById(R.id.webview_browser);
		android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
		BrowserActivity.JSInterface js = (BrowserActivity.JSInterface)shadowOf(web).getJavascriptInterface("JSInterface");
		// A linked page of another site opens no screen; the app's own page does.
		client.onPageStarted(web, "http://help.example/faq.html", null);
		js.OpenActivity(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		assertNull(shadowOf(b).getNextStartedActivity());
		client.onPageStarted(web, webBase() + "/manual/howto.html", null);
		js.OpenActivity(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(b).getNextStartedActivity().getAction());
		reloadFromTheBridge(web, js::ReloadView);
	}

	// ---- 9. DevelLog and DevelSetup ----

	@Test
	public void develLogListsFollowsAndDeletesLogFiles() throws Exception {
		// The log screen reads the Logs folder under the app's external files folder. The dated
		// name sorts as a file the screen lists.
		File logs = new File(app.getExternalFilesDir(null), "Logs");
		logs.mkdirs();
		File log = new File(logs, "log_20991231.txt");
		try (FileOutputStream out = new FileOutputStream(log)) { out.write("first\nsecond\n".getBytes(StandardCharsets.UTF_8)); }
		DevelLogActivity d = Robolectric.buildActivity(DevelLogActivity.class).setup().get();
		Spinner list = d.findViewById(R.id.spinn_loglist);
		assertEquals("log_20991231.txt", list.getAdapter().getItem(1));
		// the screen's first layout runs before the pick, so the pick is notified once
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		// Item 1 of the list is the log file. Passing false selects it without animation.
		list.setSelection(1, false);
		TextView text = d.findViewById(R.id.txt_log);
		followUntil(() -> text.getText().toString().equals("first\nsecond\n"));
		assertEquals("first\nsecond\n", text.getText().toString());
		// the first reader ends before follow mode starts another
		assertTrue(followUntil(() -> "Done.".equals(toast())));
		// Clears the "Done." toast, so the next wait sees only the one after follow mode ends.
		ShadowToast.reset();
		d.findViewById(R.id.btn_play).performClick();
		// The play button swaps its label while follow mode runs and swaps it back when it stops.
		assertEquals("멈춤", ((TextView)d.findViewById(R.id.tv_play)).getText().toString());
		try (FileOutputStream out = new FileOutputStream(log, true)) { out.write("third\n".getBytes(StandardCharsets.UTF_8)); }
		// An append made while following reaches the text view without reloading.
		assertTrue(followUntil(() -> text.getText().toString().endsWith("second\nthird\n")));
		ShadowToast.reset();
		d.findViewById(R.id.btn_play).performClick();
		assertEquals("자동", ((TextView)d.findViewById(R.id.tv_play)).getText().toString());
		assertTrue(followUntil(() -> "Done.".equals(toast())));
		d.findViewById(R.id.btn_del).performClick();
		// Deleting removes the file and empties the text view.
		assertTrue(followUntil(() -> "로그파일이 삭제되었습니다.".equals(toast())));
		assertFalse(log.exists());
		assertEquals("", text.getText().toString());
	}

	/** The log screen follows its file by layout and scroll position, so its waits let the clock run too. */
	private static boolean followUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		// At most 400 rounds of 25 ms, about ten seconds. Each round moves the looper clock and
		// also sleeps in real time, so reader threads can progress.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
			Thread.sleep(25);
		}
		return done.getAsBoolean();
	}

	@Test
	public void develLogWithoutALogsFolderSaysSoAndItsButtonsDoNothing() throws Exception {
		File logs = new File(app.getExternalFilesDir(null), "Logs");
		// Removes the Logs folder and its files, so the screen starts with no folder.
		File[] files = logs.listFiles();
		if (files != null) for (File f : files) f.delete();
		logs.delete();
		DevelLogActivity d = Robolectric.buildActivity(DevelLogActivity.class).setup().get();
		// Without the folder the screen shows a toast, the buttons below do nothing, and back
		// still closes it.
		assertTrue(toast().startsWith("로그 디렉토리가 없습니다."));
		d.findViewById(R.id.btn_reload).performClick();
		d.findViewById(R.id.btn_play).performClick();
		d.findViewById(R.id.btn_del).performClick();
		d.findViewById(R.id.ico_back).performClick();
		assertTrue(d.isFinishing());
	}

	@Test
	public void develSetupSavesEachChoice() throws Exception {
		ActivityController<DevelSetupActivity> ctl = Robolectric.buildActivity(DevelSetupActivity.class).setup();
		DevelSetupActivity d = ctl.get();
		// Each toggle and radio is saved only when the screen is destroyed, as the checks after
		// destroy show.
		d.findViewById(R.id.tgg_debug).performClick();
		d.findViewById(R.id.tgg_test_server).performClick();
		d.findViewById(R.id.radio_paytype_3).performClick();
		// This button fills the model field with the device's model.
		d.findViewById(R.id.txt_btn_model).performClick();
		assertEquals(android.os.Build.MODEL, ((EditText)d.findViewById(R.id.edit_model)).getText().toString());
		((EditText)d.findViewById(R.id.edit_model)).setText(" Test X1 ");
		d.findViewById(R.id.btn_play_start_music).performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.btn_play_stop_music).getVisibility());
		d.findViewById(R.id.btn_play_stop_music).performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.btn_play_start_music).getVisibility());
		ctl.pause().stop().destroy();
		ConfigStore saved = new ConfigStore(app);
		saved.loadConfig();
		assertEquals("Y", saved.debugYn);
		assertEquals("staging.host.example", saved.serverIp);
		assertEquals(19700, saved.serverPort);
		assertEquals(3, saved.payType);
		// The saved model is trimmed of surrounding spaces.
		assertEquals("Test X1", saved.model);
		// Test server mode stored another server address, so the app is pointed back at this
		// test's local server.
		TestServer.pointApp(app, "127.0.0.1", server.getPort());
	}

	@Test
	public void develSetupClosesEvenWhenTheModelCannotBeSaved() throws Exception {
		ActivityController<DevelSetupActivity> ctl = Robolectric.buildActivity(DevelSetupActivity.class).setup();
		((EditText)ctl.get().findViewById(R.id.edit_model)).setText("Other");
		// Dropping the CONFIG table makes the save on destroy fail.
		new ConfigDbHelper(app).getWritableDatabase().execSQL("DROP TABLE CONFIG");
		ctl.pause().stop().destroy();
		// The failure is shown as the config save error toast, and the screen is still destroyed.
		assertEquals(app.getString(R.string.comm_err_config_save), toast());
		assertTrue(ctl.get().isDestroyed());
	}
}
