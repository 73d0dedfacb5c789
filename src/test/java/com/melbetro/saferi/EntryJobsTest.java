/*
 * Drives the entry screens under Robolectric against the StandInServer that TestServer.start runs
 * and points the app at before each test. Each test builds activities, types into their fields and
 * taps views, then waits with TestServer.idleUntil for a dialog, a started activity or changed
 * text; the helpers hide that waiting. The state the tests check lives in two places: the app's
 * database, read back through fresh ConfigStore loads, and the server, queried through deviceOf.
 * Each test makes its own user with newUser, and tests that change server switches reset them in
 * finally so later tests see the default answers.
 */
package com.melbetro.saferi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.hbb20.CountryCodePicker;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import dialog.CustomDialog;
import standin.StandInServer;

/** Issue 9: start, permissions, login, sign-up and account screens, run through their screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EntryJobsTest {
	/**
	 * Eight characters, which passes the password rules; every sign-up and login here reuses it.
	 */
	private static final String PW = "secret12";
	/**
	 * Deleting this database makes the next screen run as on a fresh install.
	 */
	private static final String DB = "saferi";	// ConfigDbHelper's database
	/**
	 * Bumped on each newUser call, so two users made in the same nanosecond window still differ.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger();
	private Application app;
	/**
	 * Kept so tests can change its answers and ask which device holds an account.
	 */
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Started anew for each test, which also points the stored settings at it.
		server = TestServer.start(app);
	}

	// ---- helpers ----

	/** A fresh id, phone number (Korean mobile form) and e-mail for this test. */
	private static String[] newUser() {
		// n is the low five digits of nanoTime times 100, plus the last two digits of the counter,
		// so it is at most 9999999 and fits the 8-digit phone field. For example, 12345 and a
		// count of 7 give n 1234507, id ent1234507 and phone 01001234507.
		int n = (int)(System.nanoTime() % 100000) * 100 + SEQ.incrementAndGet() % 100;
		return new String[] {"ent" + n, String.format("010%08d", n), "ent" + n + "@mail.example"};
	}

	private static void type(Activity a, int id, String text) {
		((EditText)a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	/**
	 * Walks the shown dialogs from newest to oldest and returns the newest CustomDialog still
	 * showing, so dismissed ones are skipped; returns null when there is none.
	 */
	private static CustomDialog customDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof CustomDialog && shown.get(i).isShowing()) return (CustomDialog)shown.get(i);
		return null;
	}

	/**
	 * Fails the test when no dialog appears in time.
	 */
	private static CustomDialog awaitDialog() throws Exception {
		assertTrue("no dialog", TestServer.idleUntil(() -> customDialog() != null));
		return customDialog();
	}

	private static String dialogText(CustomDialog d, int id) {
		return ((TextView)d.findViewById(id)).getText().toString();
	}

	/**
	 * Idling the main looper afterwards runs whatever the click posted, such as a request reply or
	 * a screen start.
	 */
	private static void press(CustomDialog d, int button) {
		d.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity that a finishes into, waiting for the server's reply. */
	private static Intent next(Activity a) throws Exception {
		// peek leaves the intent in place while polling; get then takes it off, so the next call
		// sees the following start.
		assertTrue("nothing started", TestServer.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * The short class name starts with a dot, as in .LoginActivity, which becomes LoginActivity.
	 */
	private static String target(Intent i) {
		return i.getComponent().getShortClassName().replace(".", "");
	}

	/** Grants what PermActivity asks for, as a user who allowed everything. */
	private void grantAll() {
		// Covers each check that sends intro to PermActivity: runtime permissions, background
		// location, battery optimization, overlay drawing and the auto-revoke exemption.
		shadowOf(app).grantPermissions(new app.device.DeviceInfo(app).requiredPermissions.toArray(new String[0]));
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		shadowOf((PowerManager)app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(app.getPackageManager()).setAutoRevokeWhitelisted(true);
	}

	/**
	 * loadConfig returns a negative value on failure; the assertion stops a test from going on
	 * with settings that did not load.
	 */
	private static ConfigStore config(Context c) {
		ConfigStore cfg = new ConfigStore(c);
		assertTrue(cfg.loadConfig() >= 0);
		return cfg;
	}

	/** Signs up through RegisterActivity (country Korea) and returns the id that it hands back to the login screen. */
	private String signUp(String[] u) throws Exception {
		// All three agreement boxes are ticked, because registering without them only shows a
		// toast.
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(reg, R.id.edit_id, u[0]);
		type(reg, R.id.edit_pw1, PW);
		type(reg, R.id.edit_pw2, PW);
		((CountryCodePicker)reg.findViewById(R.id.ccp)).setCountryForNameCode("kr");
		type(reg, R.id.edit_min, u[1]);
		type(reg, R.id.edit_email, u[2]);
		for (int box : new int[] {R.id.checkbox_agree, R.id.checkbox_privacy, R.id.checkbox_collect})
			((CheckBox)reg.findViewById(box)).setChecked(true);
		reg.findViewById(R.id.txt_btn_register).performClick();
		// The positive button of the result dialog ends the screen with result code 1 and puts the
		// new id in CREATEID.
		press(awaitDialog(), R.id.dialog_btn_positive);
		assertEquals(1, shadowOf(reg).getResultCode());
		return shadowOf(reg).getResultIntent().getStringExtra("CREATEID");
	}

	/** Types the id and password into a new LoginActivity and taps login. */
	private static LoginActivity tapLogin(String id, String pw) {
		// A new LoginActivity on each call, so earlier typing and dialogs don't carry over.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.edit_id, id);
		type(login, R.id.edit_pw, pw);
		login.findViewById(R.id.txt_btn_login).performClick();
		return login;
	}

	/** Logs in; the login screen goes on through IntroActivity. */
	private void logIn(String id) throws Exception {
		assertEquals("IntroActivity", target(next(tapLogin(id, PW))));
	}

	/** Runs IntroActivity past its delay (auto-login when the session says so). */
	private static IntroActivity intro(Intent intent) {
		// 1400 ms of looper time runs intro's delayed start; a null intent is a plain launch.
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		return intro;
	}

	// ---- job 1: start ----

	@Test
	public void introCreatesSettingsShowsVersionAndMovesOn() throws Exception {
		// With the database gone, intro creates the settings: a positive install key and the
		// installed version code 1.
		app.deleteDatabase(DB);
		IntroActivity intro = intro(null);
		// Only the first four characters are compared, so anything after them is ignored.
		assertEquals("v1.0", text(intro, R.id.txt_ver).substring(0, 4));
		ConfigStore cfg = config(app);
		assertTrue(cfg.installKey > 0);
		assertEquals(1, cfg.appVersionCode);	// migrated to the installed version
		assertEquals("PermActivity", target(next(intro)));	// nothing granted on a new install
	}

	@Test
	public void introRefusesAnUnsupportedDevice() throws Exception {
		// An emulator-like fingerprint makes intro refuse the device; pressing the dialog's button
		// finishes it without starting anything.
		ShadowBuild.setFingerprint("generic/sdk/generic:14");
		IntroActivity intro = intro(null);
		CustomDialog d = awaitDialog();
		assertEquals(app.getString(R.string.intro_diag_support_title), dialogText(d, R.id.dialog_title));
		press(d, R.id.dialog_btn_positive);
		assertTrue(intro.isFinishing());
		assertNull(shadowOf(intro).getNextStartedActivity());
	}

	// ---- job 2: permissions ----

	@Test
	public void permissionScreenAsksForEachAndReturnsToIntro() throws Exception {
		// Nothing is granted yet, so intro goes to the permission screen.
		assertEquals("PermActivity", target(next(intro(null))));
		PermActivity perm = Robolectric.buildActivity(PermActivity.class).setup().get();
		assertEquals(View.VISIBLE, perm.findViewById(R.id.linear_basic).getVisibility());
		perm.findViewById(R.id.tv_next).performClick();
		assertNull(shadowOf(perm).getNextStartedActivity());	// Next waits for basic and battery

		// Tapping the basic row asks for at least four permissions. A result of -1 is a denial,
		// which brings up the dialog that leads to the app's settings page.
		perm.findViewById(R.id.linear_basic).performClick();
		assertTrue(shadowOf(perm).getLastRequestedPermission().requestedPermissions.length >= 4);
		perm.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {-1});
		press(awaitDialog(), R.id.dialog_btn_positive);	// denied: to the app's settings
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(perm).getNextStartedActivity().getAction());
		// Granted directly, as if the user allowed them in settings.
		shadowOf(app).grantPermissions(new app.device.DeviceInfo(app).requiredPermissions.toArray(new String[0]));

		// The battery row shows a dialog, then asks the system to ignore battery optimization.
		// Once the shadow reports it as ignored and the result comes back, the row is hidden.
		perm.findViewById(R.id.linear_batt).performClick();
		press(awaitDialog(), R.id.dialog_btn_positive);
		Intent batt = shadowOf(perm).getNextStartedActivity();
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, batt.getAction());
		shadowOf((PowerManager)app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		shadowOf(perm).receiveResult(batt, Activity.RESULT_OK, null);
		assertEquals(View.GONE, perm.findViewById(R.id.linear_batt).getVisibility());

		perm.findViewById(R.id.tv_next).performClick();	// overlay still off: Next skips it
		// With basic and battery done, Next returns to intro with SKIPCHKPERM set to Y, so intro
		// goes on to login despite the missing overlay.
		Intent back = shadowOf(perm).getNextStartedActivity();
		assertEquals("Y", back.getStringExtra("SKIPCHKPERM"));
		assertEquals("LoginActivity", target(next(intro(back))));

		ShadowSettings.setCanDrawOverlays(true);	// everything granted: Perm returns by itself
		PermActivity done = Robolectric.buildActivity(PermActivity.class).setup().get();
		assertEquals("IntroActivity", target(shadowOf(done).getNextStartedActivity()));
	}

	// ---- jobs 3, 4, 7: sign up, log in, auto-login ----

	@Test
	public void signUpThenLogInThenAutoLogin() throws Exception {
		// The whole entry path: sign up, log in, then auto-login through intro with the stored
		// session.
		String[] u = newUser();
		assertEquals(u[0], signUp(u));
		grantAll();
		logIn(u[0]);
		ConfigStore cfg = config(app);
		assertEquals("Y", cfg.autoLogin);
		assertEquals(u[0], cfg.loginId);
		assertEquals(u[2], cfg.loginEmail);
		// minNo is 82 followed by the number without its leading 0: 01001234507 gives
		// 821001234507, which is 821000000000 plus the eight digits after 010.
		assertEquals(821000000000L + Long.parseLong(u[1].substring(3)), cfg.minNo);
		assertEquals(server.deviceOf(u[0]), cfg.imei);

		// Auto-login with a fresh session goes to the wizard first and sets showWizard to Y.
		assertEquals("WizardFirstActivity", target(next(intro(null))));	// first time: the wizard
		cfg = config(app);
		assertEquals("Y", cfg.showWizard);
		assertEquals(35, cfg.timeout);	// the server's settings are kept
		assertEquals(server.getPort(), cfg.serverPort);

		// With an ADMIDLIST entry stored, intro first opens ReportSetActivity for a result. A
		// cancel still lets it go on, and a PUSH_RECONN alarm gets scheduled.
		cfg.upsertConfig(new String[] {"ADMIDLIST"}, new String[] {"mon;Y;0;20240101000000;00000000000000;1;3"});
		IntroActivity intro = intro(null);	// reporting: the push alarm, and the report settings check first
		Intent check = next(intro);
		assertEquals("ReportSetActivity", target(check));
		shadowOf(intro).receiveResult(check, Activity.RESULT_CANCELED, null);
		// Which screen is started is not checked, only that one starts after the result.
		next(intro);	// on return the auto-login goes on
		// The alarm's PendingIntent is unwrapped through its shadow to read the intent it fires.
		Intent alarm = shadowOf(shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals("com.melbetro.saferi.action.PUSH_RECONN", alarm.getAction());
	}

	@Test
	public void autoLoginRoutesByTheServersAnswer() throws Exception {
		// Server answers win in this order: an alert, then a version newer than the installed 1,
		// then a newer notice, and only then the normal report screen.
		String[] u = newUser();
		signUp(u);
		grantAll();
		logIn(u[0]);
		// Each switch is reset in finally, so a failed check doesn't leak into the next route or
		// test.
		server.setAlert(1, "Storm warning");
		try {
			assertEquals("AlertActivity", target(next(intro(null))));
		} finally {
			server.setAlert(0, "");
		}
		server.setLatestVersion(9);
		try {
			assertEquals("UpdateActivity", target(next(intro(null))));
		} finally {
			server.setLatestVersion(0);
		}
		ConfigStore cfg = config(app);
		// Y, as left after the first auto-login, keeps the wizard out of this route.
		cfg.upsertConfig(new String[] {"SHOWWIZARD"}, new String[] {"Y"});
		server.postNotice(Short.MAX_VALUE, "Maintenance");	// the newest notice possible
		Intent notice = next(intro(null));
		assertEquals("NotiActivity", target(notice));
		assertEquals(Short.MAX_VALUE, notice.getShortExtra("NOTICEID", (short)0));
		// With the notice id stored as seen, the next run goes past the notice to ReportActivity.
		cfg.upsertConfig(new String[] {"NOTICEID"}, new String[] {Short.toString(Short.MAX_VALUE)});	// as NotiActivity keeps it
		assertEquals("ReportActivity", target(next(intro(null))));
	}

	// ---- job 4: login answers ----

	@Test
	public void loginRefusalsShowTheirDialogs() throws Exception {
		// An empty id and a blank password are refused on the phone with toasts and no dialog; a
		// lone space counts as empty. Each server refusal shows its own message.
		String[] u = newUser();
		signUp(u);
		tapLogin("", PW);
		assertEquals(app.getString(R.string.comm_alert_id_input), ShadowToast.getTextOfLatestToast());
		LoginActivity empty = tapLogin(u[0], " ");
		assertEquals(app.getString(R.string.comm_alert_pw_input), ShadowToast.getTextOfLatestToast());
		assertNull(customDialog());

		tapLogin("nobody" + u[0].substring(3), PW);
		assertEquals(app.getString(R.string.login_diag_fail_content_notexist), dialogText(awaitDialog(), R.id.dialog_message));
		// Each dialog is dismissed, so awaitDialog waits for the next one instead of finding the
		// old one.
		customDialog().dismiss();
		tapLogin(u[0], "wrong123");
		assertEquals(app.getString(R.string.login_diag_fail_content_wrongpw), dialogText(awaitDialog(), R.id.dialog_message));
		customDialog().dismiss();
		// Reset after use, so later tests see the account active.
		server.setAccountStopped(u[0], true);
		tapLogin(u[0], PW);
		assertEquals(app.getString(R.string.login_diag_fail_content_stopid), dialogText(awaitDialog(), R.id.dialog_message));
		customDialog().dismiss();
		server.setAccountStopped(u[0], false);
		// None of the refusals closes the screen.
		assertFalse(empty.isFinishing());
	}

	/** Result 7 on a second phone, resent as type 3; the first phone's auto-login then logs it out (9/2). */
	@Test
	public void loginOnAnotherDeviceMovesTheSession() throws Exception {
		String[] u = newUser();
		signUp(u);
		grantAll();
		logIn(u[0]);
		String firstImei = config(app).imei;

		// TestServer.start runs again because the new database no longer holds its address; MODEL
		// names the second phone.
		app.deleteDatabase(DB);	// a second phone: a new install
		TestServer.start(app);
		config(app).upsertConfig(new String[] {"MODEL"}, new String[] {"Phone2"});
		LoginActivity login = tapLogin(u[0], PW);
		CustomDialog d = awaitDialog();
		// The dialog names the phone that holds the session, here robolectric, the first install's
		// model.
		assertEquals(String.format(app.getString(R.string.login_diag_device_content), "robolectric"), dialogText(d, R.id.dialog_message));
		press(d, R.id.dialog_btn_positive);
		// Confirming moves the account to this install, so the server's record of its device
		// changes.
		assertEquals("IntroActivity", target(next(login)));
		assertNotEquals(firstImei, server.deviceOf(u[0]));

		// Restoring the first IMEI makes this install act as the first phone. Its auto-login
		// learns of Phone2 and, after the dialog, logs out with code 2.
		config(app).upsertConfig(new String[] {"IMEI"}, new String[] {firstImei});	// back on the first phone
		IntroActivity intro = intro(null);
		d = awaitDialog();
		assertEquals(String.format(app.getString(R.string.intro_diag_multilogin_content), "Phone2"), dialogText(d, R.id.dialog_message));
		press(d, R.id.dialog_btn_positive);
		Intent logout = shadowOf(intro).getNextStartedActivity();
		assertEquals("LOGOUT", logout.getStringExtra("ACTMODE"));
		assertEquals(2, logout.getByteExtra("LOGOUTCODE", (byte)0));
	}

	@Test
	public void entryScreensCloseWhenTheSettingsFailToLoad() throws Exception {
		// A timeout that is not a number makes loadConfig fail, and each of these screens then
		// finishes during creation.
		config(app).upsertConfig(new String[] {"TIMEOUT"}, new String[] {"x"});
		assertTrue(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());
		assertTrue(Robolectric.buildActivity(RegisterActivity.class).setup().get().isFinishing());
		assertTrue(Robolectric.buildActivity(PhoneNumberActivity.class).setup().get().isFinishing());
	}

	// ---- job 5: Google ----

	@Test
	public void googleLoginSignsUpWithAPhoneNumberThenLogsIn() throws Exception {
		// Two newUser calls give an e-mail and a phone number that belong to no account yet.
		String email = newUser()[2];
		String phone = newUser()[1];
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.linear_btn_google).performClick();
		ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(12, signIn.requestCode);
		// Taking the sign-in intent off the started list lets next() wait for the screen that
		// comes after it.
		assertEquals(signIn.intent, shadowOf(login).getNextStartedActivity());
		// An unknown Google account goes to PhoneNumberActivity, with its e-mail as ID and its
		// name as NAME.
		shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, GoogleSignIn.createSignInResultIntent(email, "Kim"));
		Intent pn = next(login);
		assertEquals("PhoneNumberActivity", target(pn));
		assertEquals(email, pn.getStringExtra("ID"));
		assertEquals("Kim", pn.getStringExtra("NAME"));

		PhoneNumberActivity phoneScreen = Robolectric.buildActivity(PhoneNumberActivity.class, pn).setup().get();
		// OK stays disabled until a number is typed.
		assertFalse(phoneScreen.findViewById(R.id.btn_ok).isEnabled());
		((CountryCodePicker)phoneScreen.findViewById(R.id.ccp)).setCountryForNameCode("kr");
		type(phoneScreen, R.id.edit_min, phone);
		phoneScreen.findViewById(R.id.btn_ok).performClick();
		assertEquals("IntroActivity", target(next(phoneScreen)));
		ConfigStore cfg = config(app);
		// The account is marked social, with the e-mail as its login id.
		assertEquals(1, cfg.social);
		assertEquals(email, cfg.loginId);
		assertEquals(server.deviceOf(email), cfg.imei);

		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Now that the account exists, the same sign-in result logs straight in.
		again.onActivityResult(12, Activity.RESULT_OK, GoogleSignIn.createSignInResultIntent(email, "Kim"));
		assertEquals("IntroActivity", target(next(again)));
		tapLogin(email, PW);	// a Google account has no password
		assertEquals(app.getString(R.string.login_diag_fail_content_regpw), dialogText(awaitDialog(), R.id.dialog_message));
		customDialog().dismiss();

		RetireActivity retire = Robolectric.buildActivity(RetireActivity.class).setup().get();	// deleted without a password
		// For a social account the retire screen fills in the e-mail and needs only a reason.
		assertEquals(email, text(retire, R.id.edit_id));
		type(retire, R.id.edit_problem, "Bye");
		retire.findViewById(R.id.retire_btn_retire).performClick();
		press(awaitDialog(), R.id.dialog_btn_positive);
		assertTrue(TestServer.idleUntil(() -> shadowOf(retire).getResultIntent() != null));
		assertEquals("Y", shadowOf(retire).getResultIntent().getStringExtra("RETIRE_YN"));
	}

	@Test
	public void googleSignUpCutsALongNameTo50Bytes() throws Exception {
		String[] u = newUser();
		// Forty copies of a character that takes three bytes in UTF-8 make 120 bytes, well over
		// the 50-byte field, yet the sign-up still goes through.
		Intent pn = new Intent(app, PhoneNumberActivity.class).putExtra("ID", u[2]).putExtra("NAME", "\uAE40".repeat(40));
		PhoneNumberActivity phoneScreen = Robolectric.buildActivity(PhoneNumberActivity.class, pn).setup().get();
		((CountryCodePicker)phoneScreen.findViewById(R.id.ccp)).setCountryForNameCode("kr");
		type(phoneScreen, R.id.edit_min, u[1]);
		phoneScreen.findViewById(R.id.btn_ok).performClick();
		assertEquals("IntroActivity", target(next(phoneScreen)));
		assertEquals(server.deviceOf(u[2]), config(app).imei);
	}

	@Test
	public void failedFirebaseSignInLeavesNoSpinner() throws Exception {
		// The account is read back from a hand-written parcel; the position is reset to 0 so
		// reading starts at the first string.
		Parcel p = Parcel.obtain();
		p.writeString("x@mail.example");
		p.writeString("X");
		p.writeString("");	// no id token: Firebase refuses the credential
		p.setDataPosition(0);
		GoogleSignInAccount account = GoogleSignInAccount.CREATOR.createFromParcel(p);
		p.recycle();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.onActivityResult(12, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
		shadowOf(Looper.getMainLooper()).idle();
		// The failure must hide the progress dialog and start nothing.
		assertFalse(login.progressDialog.isShowing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	// ---- job 6: logout ----

	@Test
	public void logoutStopsReportingAndClearsTheSession() throws Exception {
		// Logging out with type 9 and code 1 broadcasts REPORTSTOP and clears the session on the
		// phone, but keeps the id for the next login.
		String[] u = newUser();
		signUp(u);
		logIn(u[0]);
		ConfigStore cfg = config(app);
		cfg.upsertConfig(new String[] {"ADMIDLIST"}, new String[] {"mon;Y;0;20240101000000;00000000000000;7;3"});
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent().putExtra("ACTMODE", "LOGOUT").putExtra("LOGOUTTYPE", (byte)9).putExtra("LOGOUTCODE", (byte)1)).setup().get();
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.melbetro.saferi.action.REPORTSTOP".equals(i.getAction())));
		assertTrue(TestServer.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));	// TR 3600 answered
		cfg = config(app);
		assertEquals("N", cfg.autoLogin);
		assertEquals("", cfg.imei);
		assertEquals(0, cfg.loginSeq);
		assertEquals(u[0], cfg.loginId);	// kept for the next login
		assertEquals(u[0], text(login, R.id.edit_id));
		// The entry's second and third fields change from Y and 0 to N and 9, the logout type
		// given.
		assertEquals("mon;N;9;", cfg.admIdList.substring(0, 8));
	}

	// ---- job 7: sign-up screen ----

	@Test
	public void signUpChecksTheIdLiveAndShowsThePolicies() throws Exception {
		// Taking focus off the id field triggers the check. The signed-up id is reported as taken,
		// a new one as free, and # breaks the character rule locally.
		String[] u = newUser();
		signUp(u);
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		EditText id = reg.findViewById(R.id.edit_id);
		String[] ids = {u[0], "n" + u[0], "ab#c"};
		int[] answers = {R.string.register_result_idcheck_use, R.string.register_result_idcheck_ok, R.string.comm_alert_id_char};
		for (int i = 0; i < ids.length; i++) {
			id.requestFocus();
			id.setText(ids[i]);
			reg.findViewById(R.id.edit_pw1).requestFocus();	// leaving the field checks the id
			String answer = app.getString(answers[i]);
			assertTrue(ids[i], TestServer.idleUntil(() -> text(reg, R.id.txt_id_help).equals(answer)));
		}

		reg.findViewById(R.id.linear_btn_privacy).performClick();
		AlertDialog page = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(page.isShowing());
		WebView web = findWebView(page.getWindow().getDecorView());
		assertEquals(AppUtils.getWebBaseUrl("127.0.0.1", "en") + "/policy/privacy_policy.html", shadowOf(web).getLastLoadedUrl());

		reg.findViewById(R.id.txt_btn_register).performClick();	// nothing ticked
		assertEquals(app.getString(R.string.register_alert_checkmember), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Depth-first search of a view tree for the first WebView; returns null when there is none.
	 */
	private static WebView findWebView(View v) {
		if (v instanceof WebView) return (WebView)v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup)v).getChildCount(); i++) {
				WebView w = findWebView(((android.view.ViewGroup)v).getChildAt(i));
				if (w != null) return w;
			}
		return null;
	}

	// ---- job 8: find id ----

	@Test
	public void findIdByPhoneOrEmailShowsMaskedIds() throws Exception {
		// By phone, the one matching id is listed with its third character masked: ent1234507
		// becomes en*1234507.
		String[] u = newUser();
		signUp(u);
		FindIdActivity find = Robolectric.buildActivity(FindIdActivity.class).setup().get();
		((CountryCodePicker)find.findViewById(R.id.ccp)).setCountryForNameCode("kr");
		type(find, R.id.edit_min, u[1]);
		find.findViewById(R.id.txt_btn_min).performClick();
		TableLayout rows = find.findViewById(R.id.findid_body_list);
		assertTrue(TestServer.idleUntil(() -> rows.getChildCount() == 1));
		assertEquals(u[0].substring(0, 2) + "*" + u[0].substring(3), text2(rows, R.id.findid_item_data_id));
		assertEquals(AppUtils.fromHtml(String.format(app.getString(R.string.findid_txt_result2), 1)).toString(), text(find, R.id.findid_txt_result));

		// An unknown e-mail empties the list and shows the no-result text.
		type(find, R.id.edit_email, "none" + u[2]);
		find.findViewById(R.id.txt_btn_email).performClick();
		assertTrue(TestServer.idleUntil(() -> rows.getChildCount() == 0));
		assertEquals(app.getString(R.string.findid_txt_result1), text(find, R.id.findid_txt_result));
	}

	/**
	 * Like text(), but looks inside any view, here a row of the result table.
	 */
	private static String text2(View parent, int id) {
		return ((TextView)parent.findViewById(id)).getText().toString();
	}

	// ---- job 9: lost password ----

	@Test
	public void lostPasswordByEmailOrPhone() throws Exception {
		// Three answers on one screen: the e-mail path confirms the address used, a wrong phone
		// number is named back, and an unknown id is named back.
		String[] u = newUser();
		signUp(u);
		LostPwActivity lost = Robolectric.buildActivity(LostPwActivity.class).setup().get();
		type(lost, R.id.edit_id1, u[0]);
		type(lost, R.id.edit_email, u[2]);
		lost.findViewById(R.id.txt_btn_email).performClick();
		String sent = AppUtils.fromHtml(String.format(app.getString(R.string.lostpw_txt_result2), u[2])).toString();
		assertTrue(TestServer.idleUntil(() -> text(lost, R.id.lostpw_txt_result).equals(sent)));

		((CountryCodePicker)lost.findViewById(R.id.ccp)).setCountryForNameCode("kr");
		type(lost, R.id.edit_id2, u[0]);
		type(lost, R.id.edit_min, "01099999999");
		lost.findViewById(R.id.txt_btn_phone).performClick();
		String wrong = AppUtils.fromHtml(String.format(app.getString(R.string.lostpw_txt_result4), "01099999999")).toString();
		assertTrue(TestServer.idleUntil(() -> text(lost, R.id.lostpw_txt_result).equals(wrong)));

		type(lost, R.id.edit_id2, "x" + u[0]);
		lost.findViewById(R.id.txt_btn_phone).performClick();
		String none = AppUtils.fromHtml(String.format(app.getString(R.string.lostpw_txt_result3), "x" + u[0])).toString();
		assertTrue(TestServer.idleUntil(() -> text(lost, R.id.lostpw_txt_result).equals(none)));
	}

	// ---- job 10: change password, phone, e-mail ----

	@Test
	public void modifyAccountSavesLocallyAndOnTheServer() throws Exception {
		// Changes go both to the server and to the local settings: the new phone is stored for kr
		// as 821055556666, and the e-mail is replaced.
		String[] u = newUser();
		signUp(u);
		logIn(u[0]);
		ModifyPwActivity mod = Robolectric.buildActivity(ModifyPwActivity.class).setup().get();
		assertEquals(u[2], text(mod, R.id.edit_email));
		// Submitting unchanged fields only shows the same-value message.
		mod.findViewById(R.id.txt_btn_modify).performClick();	// nothing changed
		assertEquals(app.getString(R.string.modifypw_alert_same), text(mod, R.id.modifypw_txt_result));

		type(mod, R.id.edit_pw1, "newpass1");
		type(mod, R.id.edit_pw2, "newpass1");
		type(mod, R.id.edit_min, "01055556666");
		type(mod, R.id.edit_email, "new" + u[2]);
		mod.findViewById(R.id.txt_btn_modify).performClick();
		String done = AppUtils.fromHtml(String.format(app.getString(R.string.modifypw_txt_result1), u[0])).toString();
		assertTrue(TestServer.idleUntil(() -> text(mod, R.id.modifypw_txt_result).equals(done)));
		ConfigStore cfg = config(app);
		assertEquals(821055556666L, cfg.minNo);
		assertEquals("kr", cfg.countryCode);
		assertEquals("new" + u[2], cfg.loginEmail);
		// Logging in with the new password proves the server took it.
		assertEquals("IntroActivity", target(next(tapLogin(u[0], "newpass1"))));
	}

	// ---- job 11: delete the account ----

	@Test
	public void retireOwnAccountLogsOutAndTheServerRefusesIt() throws Exception {
		// SeeMoreActivity opens RetireActivity for a result; feeding it a successful delete makes
		// SeeMore log out with type 10.
		String[] u = newUser();
		signUp(u);
		logIn(u[0]);
		SeeMoreActivity more = Robolectric.buildActivity(SeeMoreActivity.class).setup().get();
		more.findViewById(R.id.seemore_linear_retire).performClick();
		Intent toRetire = shadowOf(more).getNextStartedActivityForResult().intent;

		RetireActivity retire = Robolectric.buildActivity(RetireActivity.class, toRetire).setup().get();
		type(retire, R.id.edit_id, u[0]);
		type(retire, R.id.edit_pw, PW);
		retire.findViewById(R.id.retire_btn_retire).performClick();
		// A missing reason is refused with a toast, before any dialog.
		assertEquals(app.getString(R.string.retire_alert_cause_input), ShadowToast.getTextOfLatestToast());
		type(retire, R.id.edit_problem, "Not needed");
		retire.findViewById(R.id.retire_btn_retire).performClick();
		press(awaitDialog(), R.id.dialog_btn_positive);
		String done = AppUtils.fromHtml(String.format(app.getString(R.string.retire_txt_result1), u[0])).toString();
		assertTrue(TestServer.idleUntil(() -> text(retire, R.id.retire_txt_result).equals(done)));
		assertEquals("Y", shadowOf(retire).getResultIntent().getStringExtra("RETIRE_YN"));

		shadowOf(more).receiveResult(toRetire, shadowOf(retire).getResultCode(), shadowOf(retire).getResultIntent());
		Intent logout = shadowOf(more).getNextStartedActivity();
		assertEquals("LOGOUT", logout.getStringExtra("ACTMODE"));
		assertEquals(10, logout.getByteExtra("LOGOUTTYPE", (byte)0));
		tapLogin(u[0], PW);
		// The deleted account no longer exists on the server.
		assertEquals(app.getString(R.string.login_diag_fail_content_notexist), dialogText(awaitDialog(), R.id.dialog_message));
	}

	// ---- job 12: wizard and update ----

	@Test
	public void wizardAndUpdateScreens() {
		// The wizard sends yes to MonitorActivity and no to ReportActivity.
		WizardFirstActivity yes = Robolectric.buildActivity(WizardFirstActivity.class).setup().get();
		yes.findViewById(R.id.txt_btn_yes).performClick();
		assertEquals("MonitorActivity", target(shadowOf(yes).getNextStartedActivity()));
		WizardFirstActivity no = Robolectric.buildActivity(WizardFirstActivity.class).setup().get();
		no.findViewById(R.id.txt_btn_no).performClick();
		assertEquals("ReportActivity", target(shadowOf(no).getNextStartedActivity()));

		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		// Only one store button stays visible, and it opens the app's market page.
		assertEquals(View.GONE, update.findViewById(R.id.linear_btn_onestore).getVisibility());
		update.findViewById(R.id.linear_btn_playstore).performClick();
		Intent store = shadowOf(update).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.melbetro.saferi", store.getDataString());
	}

	// ---- job 13: developer switches ----

	@Test
	public void hiddenSwitchesPointTheAppAtTheTestServer() throws Exception {
		// Twenty taps on the title bring up the test-server switch. Confirming stores the test
		// host and port 19700, and getServerAddress then returns that host.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View title = login.findViewById(R.id.txt_btn_title);
		for (int i = 0; i < 20; i++) title.performClick();
		CustomDialog d = awaitDialog();
		assertEquals(app.getString(R.string.age_diag_svr_test_content), dialogText(d, R.id.dialog_message));
		press(d, R.id.dialog_btn_positive);
		ConfigStore cfg = config(app);
		assertEquals("staging.host.example", cfg.serverIp);
		assertEquals(19700, cfg.serverPort);
		assertEquals("staging.host.example", AppUtils.getServerAddress(cfg.minNo));

		// Ten more taps show the next switch, which stores 87654321 as the model.
		for (int i = 0; i < 10; i++) title.performClick();
		press(awaitDialog(), R.id.dialog_btn_positive);
		assertEquals("87654321", config(app).model);
		// Points the app back at TestServer so later tests are unaffected.
		TestServer.start(app);	// back to the stand-in
	}
}
