/*
 * Drives the alert-zone, smart-alert and alert-history screens under Robolectric against the
 * shared StandInServer. Before each test two fresh accounts sign up. The owner's identity is
 * written into the app's stored settings so the activities act as it, and a second phone with a
 * paid period reports to the owner. Helpers build the app's request packets field by field at
 * fixed offsets and send them through PacketRequestTask to make zones and alerts, while fix plays
 * the phone's report stream over a raw socket. Each test then opens a screen and waits with
 * TestServer.idleUntil until the server's replies have filled its views.
 */
package com.melbetro.saferi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import app.device.DeviceInfo;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.naver.maps.map.CameraUpdate;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Issue 13: alert zones, smart alerts, alert history, and the alerts that fixes raise. */
@RunWith(RobolectricTestRunner.class)
public class ZoneJobsTest {
	/**
	 * Counts tests in this JVM and is added to ids and phone numbers, so accounts do not clash on
	 * the server, which keeps every earlier test's accounts.
	 */
	static int serial;
	final Application app = RuntimeEnvironment.getApplication();
	StandInServer server;
	ConfigStore owner;		// the app's own settings: the account that keeps the zones
	ConfigStore phone;		// a second phone that reports to that account
	String phoneId;

	@Before
	public void twoAccounts() throws Exception {
		server = TestServer.start(app);
		// The last eight digits of nanoTime followed by the serial: for example 12345678 and 3
		// give "123456783".
		String tag = Long.toString(System.nanoTime() % 100000000L) + (++serial);
		owner = new ConfigStore(app);
		owner.loadConfig();
		signUp(owner, "zo" + tag, 821012000000L + serial);
		// The activities load their own ConfigStore, so only values written to the stored settings
		// make them act as the owner.
		owner.upsertConfig(new String[] {"LOGINID", "LOGINSEQ", "IMEI", "MINNO", "COUNTRYCD"},
				new String[] {owner.loginId, Integer.toString(owner.loginSeq), owner.imei, Long.toString(owner.minNo), "KR"});
		owner.loadConfig();
		phone = new ConfigStore(app);
		phone.loadConfig();
		phoneId = "zp" + tag;
		signUp(phone, phoneId, 821098000000L + serial);
		// Paid from one day ago to thirty days ahead, in epoch seconds.
		server.setPaidPeriod(phone.imei, System.currentTimeMillis() / 1000 - 86400, System.currentTimeMillis() / 1000 + 30 * 86400);
		byte[] b = packet(276);
		// Model name at 50, 5 at 110 and the owner's login id at 226, sent as TR 3500 from the
		// phone. A reply byte 50 of 1 is taken as accepted.
		ByteBuffer.wrap(b).put(50, "Pixel 7".getBytes()).put(110, (byte)5).put(226, owner.loginId.getBytes());
		assertEquals(1, send(phone, b, 3500)[50]);	// reports to the owner
	}

	// ---- the jobs

	@Test
	public void zoneListShowsEachZoneOnEveryStart() throws Exception {
		// setup runs create, start and resume, so the list asks the server at once. With no zones,
		// the body holds a single placeholder TextView.
		ActivityController<AlimZoneActivity> c = Robolectric.buildActivity(AlimZoneActivity.class).setup();
		AlimZoneActivity list = c.get();
		assertTrue(TestServer.idleUntil(() -> body(list).getChildCount() == 1));
		assertEquals("No alert zones yet.", ((TextView)body(list).getChildAt(0)).getText().toString().trim());

		int home = addZone("Home", 126978000, 37566000, 1500, "Seoul City Hall");
		addAlert(home, 3);
		addZone("School", 127000000, 37500000, 200, "");
		// A full stop and restart makes the list ask again, so the two zones added meanwhile
		// appear as rows, Home first.
		c.pause().stop().restart().start().resume();
		assertTrue(TestServer.idleUntil(() -> body(list).getChildCount() == 2));
		View row = body(list).getChildAt(0);
		assertEquals("Home", text(row, R.id.txt_name));
		assertEquals("Seoul City Hall", text(row, R.id.txt_addr));
		// 1500 m shows in km with one decimal, while 200 m below stays in metres.
		assertEquals("Radius : 1.5km", text(row, R.id.txt_radius));
		assertEquals("Alerts: 1", text(row, R.id.txt_smart));
		// The registration time has the form yyyy-MM-dd HH:mm.
		assertTrue(text(row, R.id.txt_regdate).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		row.findViewById(R.id.alim_zone_smart).performClick();
		Intent smart = shadowOf(list).getNextStartedActivity();
		assertEquals(AlimSmartActivity.class.getName(), smart.getComponent().getClassName());
		// The smart-alert button hands over the zone's seq and name.
		assertEquals(home, smart.getIntExtra("SEQ_ZONE", 0));
		assertEquals("Home", smart.getStringExtra("NAME"));

		// a zone without address shows the placeholder but hands the edit screen an empty ADDR
		View school = body(list).getChildAt(1);
		assertEquals("No address", text(school, R.id.txt_addr));
		assertEquals("Radius : 200m", text(school, R.id.txt_radius));
		school.findViewById(R.id.alim_zone_mod).performClick();
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(AlimZoneMapActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("School", edit.getStringExtra("NAME"));
		assertEquals(127000000, edit.getIntExtra("POSX", 0));
		// RADIUS travels as a short extra.
		assertEquals(200, edit.getShortExtra("RADIUS", (short)0));
		assertEquals("", edit.getStringExtra("ADDR"));
	}

	@Test
	public void zoneNameWithSemicolonReachesTheEditScreen() throws Exception {
		// Semicolons in the name and the address must reach the edit screen's extras unchanged.
		addZone("Home; Mom", 126978000, 37566000, 1500, "Seoul; City Hall");
		AlimZoneActivity list = Robolectric.buildActivity(AlimZoneActivity.class).setup().get();
		assertTrue(TestServer.idleUntil(() -> list.findViewById(R.id.alim_zone_mod) != null));
		list.findViewById(R.id.alim_zone_mod).performClick();
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals("Home; Mom", edit.getStringExtra("NAME"));
		assertEquals(126978000, edit.getIntExtra("POSX", 0));
		assertEquals("Seoul; City Hall", edit.getStringExtra("ADDR"));
	}

	@Test
	public void zoneIsAddedMovedEditedAndDeleted() throws Exception {
		ActivityController<AlimZoneActivity> c = Robolectric.buildActivity(AlimZoneActivity.class).setup();
		AlimZoneActivity list = c.get();
		assertTrue(TestServer.idleUntil(() -> body(list).getChildCount() == 1));
		list.findViewById(R.id.alim_zone_add).performClick();
		Intent add = shadowOf(list).getNextStartedActivity();
		// 0 as SEQ_ZONE marks a new zone.
		assertEquals(0, add.getIntExtra("SEQ_ZONE", -1));
		AlimZoneMapActivity map = Robolectric.buildActivity(AlimZoneMapActivity.class, add).setup().get();
		assertTrue(TestServer.idleUntil(() -> map.googleMap != null));		// no zone and no location: not in Korea
		map.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(37.5, 127.0)));	// the user drags the map
		((EditText)map.findViewById(R.id.edit_name)).setText("Park");
		((EditText)map.findViewById(R.id.edit_radius)).setText("350");
		// Saving takes the map centre as the position: 37.5, 127.0 is stored as 37500000 and
		// 127000000, degrees times a million, as the edit intent below shows.
		map.findViewById(R.id.alim_zone_save).performClick();
		// The screen finishes only after the server has taken the zone.
		assertTrue(TestServer.idleUntil(map::isFinishing));
		assertEquals("The alert zone was saved.", ShadowToast.getTextOfLatestToast());

		c.pause().stop().restart().start().resume();
		assertTrue(TestServer.idleUntil(() -> list.findViewById(R.id.alim_zone_mod) != null));
		assertEquals("Park", text(list, R.id.txt_name));
		assertEquals("Radius : 350m", text(list, R.id.txt_radius));
		list.findViewById(R.id.alim_zone_mod).performClick();
		Intent mod = shadowOf(list).getNextStartedActivity();
		assertEquals(127000000, mod.getIntExtra("POSX", 0));
		assertEquals(37500000, mod.getIntExtra("POSY", 0));
		AlimZoneMapActivity edit = Robolectric.buildActivity(AlimZoneMapActivity.class, mod).setup().get();
		assertTrue(TestServer.idleUntil(() -> edit.naverMap != null));		// mapType 1 in Korea
		assertEquals("Park", ((EditText)edit.findViewById(R.id.edit_name)).getText().toString());
		((EditText)edit.findViewById(R.id.edit_name)).setText("");
		// An empty name is refused with a toast and the screen stays open.
		edit.findViewById(R.id.alim_zone_save).performClick();
		assertTrue(TestServer.idleUntil(() -> "Enter a name and a radius.".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(edit.isFinishing());
		((EditText)edit.findViewById(R.id.edit_name)).setText("Big park");
		((EditText)edit.findViewById(R.id.edit_radius)).setText("2000");
		// Moving to 37.51, 127.01 must give POSX 127010000 and POSY 37510000 on the next edit.
		edit.naverMap.moveCamera(CameraUpdate.scrollTo(new com.naver.maps.geometry.LatLng(37.51, 127.01)));
		edit.findViewById(R.id.alim_zone_save).performClick();
		assertTrue(TestServer.idleUntil(edit::isFinishing));
		c.pause().stop().restart().start().resume();
		assertTrue(TestServer.idleUntil(() -> "Big park".equals(text(list, R.id.txt_name))));
		assertEquals("Radius : 2.0km", text(list, R.id.txt_radius));

		// The setting is changed in storage only, and the map screen built next reads it.
		owner.upsertConfig(new String[] {"MAPTYPE"}, new String[] {"2"});
		list.findViewById(R.id.alim_zone_mod).performClick();
		Intent again = shadowOf(list).getNextStartedActivity();
		assertEquals(127010000, again.getIntExtra("POSX", 0));
		assertEquals(37510000, again.getIntExtra("POSY", 0));
		AlimZoneMapActivity del = Robolectric.buildActivity(AlimZoneMapActivity.class, again).setup().get();
		// Asserted straight after setup, with no idling, unlike the other two maps.
		assertNotNull(del.daumMap);										// mapType 2 in Korea
		del.daumMap.setMapCenterPoint(net.daum.mf.map.api.MapPoint.mapPointWithGeoCoord(37.52, 127.02), false);
		// The centre moved to 37.52, 127.02 must reach posX and posY as 127020000 and 37520000
		// before the delete.
		assertTrue(TestServer.idleUntil(() -> del.posX == 127020000 && del.posY == 37520000));
		del.findViewById(R.id.alim_zone_del).performClick();
		// Deleting asks first, and the dialog's positive button confirms.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_positive).performClick();
		assertTrue(TestServer.idleUntil(del::isFinishing));
		assertEquals("The alert zone was deleted.", ShadowToast.getTextOfLatestToast());
		c.pause().stop().restart().start().resume();
		// After the delete, the restarted list has no zone row left.
		assertTrue(TestServer.idleUntil(() -> list.findViewById(R.id.alim_zone_mod) == null));
	}

	@Test
	public void smartAlertIsListedChangedAndDeleted() throws Exception {
		int zone = addZone("Home", 126978000, 37566000, 300, "");
		// Type 3 adds the alert, which shows leave, arrive, sound and noti all checked below.
		addAlert(zone, 3);
		AlimSmartActivity smart = openSmart(zone);
		assertTrue(TestServer.idleUntil(() -> smart.findViewById(R.id.alim_smart_mod) != null));
		assertEquals("[Home] Smart alerts", text(smart, R.id.txt_title));
		assertEquals(phoneId, text(smart, R.id.txt_nickname));
		// The row names the phone by its login id and shows the model sent at sign-up.
		assertEquals("Model: Pixel 7", text(smart, R.id.txt_brand));
		assertEquals("Every 5 min", text(smart, R.id.txt_interv));
		assertTrue(box(smart, R.id.checkbox_leave).isChecked() && box(smart, R.id.checkbox_arrive).isChecked());
		assertTrue(box(smart, R.id.checkbox_sound).isChecked() && box(smart, R.id.checkbox_noti).isChecked());

		box(smart, R.id.checkbox_arrive).setChecked(false);
		box(smart, R.id.checkbox_sound).setChecked(false);
		smart.findViewById(R.id.alim_smart_mod).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("Change alert", ((TextView)ask.findViewById(R.id.dialog_title)).getText().toString());
		// Kept so the wait below can tell that the list was rebuilt with a new row and not just
		// left as it was.
		View oldRow = body(smart).getChildAt(0);
		ask.findViewById(R.id.dialog_btn_positive).performClick();
		assertTrue(TestServer.idleUntil(() -> body(smart).getChildCount() == 1 && body(smart).getChildAt(0) != oldRow));
		assertEquals("The alert has been changed.", ShadowToast.getTextOfLatestToast());
		// Only the two unchecked boxes change, and leave and noti stay on.
		assertTrue(box(smart, R.id.checkbox_leave).isChecked());
		assertFalse(box(smart, R.id.checkbox_arrive).isChecked());
		assertFalse(box(smart, R.id.checkbox_sound).isChecked());
		assertTrue(box(smart, R.id.checkbox_noti).isChecked());

		smart.findViewById(R.id.alim_smart_del).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_positive).performClick();
		assertTrue(TestServer.idleUntil(() -> smart.findViewById(R.id.alim_smart_mod) == null));
		assertEquals("The alert has been deleted.", ShadowToast.getTextOfLatestToast());
		// With no alert left, the list shows its placeholder.
		assertEquals("No smart alerts yet.", ((TextView)body(smart).getChildAt(0)).getText().toString().trim());
	}

	@Test
	public void recipientIsAddedOnceThenDuplicate() throws Exception {
		int zone = addZone("Home", 126978000, 37566000, 300, "");
		AlimSmartActivity smart = openSmart(zone);
		assertTrue(TestServer.idleUntil(() -> body(smart).getChildCount() == 1));
		smart.findViewById(R.id.alim_smart_add).performClick();
		// The add screen is started for a result and gets the zone's seq.
		Intent pick = shadowOf(smart).getNextStartedActivityForResult().intent;
		assertEquals(zone, pick.getIntExtra("SEQ_ZONE", 0));
		AlimSmartAddActivity first = Robolectric.buildActivity(AlimSmartAddActivity.class, pick).setup().get();
		// Two add screens built from the same intent both list the phone before either has added
		// it.
		AlimSmartAddActivity second = Robolectric.buildActivity(AlimSmartAddActivity.class, pick).setup().get();
		assertTrue(TestServer.idleUntil(() -> first.findViewById(R.id.alim_smart_add_btn) != null && second.findViewById(R.id.alim_smart_add_btn) != null));
		assertTrue(text(first, R.id.txt_min).startsWith(phoneId + " ("));
		assertTrue(text(first, R.id.txt_etc).startsWith("Pixel 7 ("));

		first.findViewById(R.id.alim_smart_add_btn).performClick();
		assertTrue(TestServer.idleUntil(() -> "The alert has been added.".equals(ShadowToast.getTextOfLatestToast())));
		// After a successful add, the button can no longer be clicked.
		assertFalse(first.findViewById(R.id.alim_smart_add_btn).isClickable());
		second.findViewById(R.id.alim_smart_add_btn).performClick();	// listed before the first one added it
		// The second screen's add is refused because the first already added the alert.
		assertTrue(TestServer.idleUntil(() -> "This phone already has an alert.".equals(ShadowToast.getTextOfLatestToast())));

		first.findViewById(R.id.ico_close).performClick();
		// Even a cancelled result leads the smart list to show the alert that the first screen
		// added.
		shadowOf(smart).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertTrue(TestServer.idleUntil(() -> smart.findViewById(R.id.alim_smart_mod) != null));
		assertEquals(phoneId, text(smart, R.id.txt_nickname));
	}

	@Test
	public void historyFiltersByTypeAndDateAndPagesByHundred() throws Exception {
		int zone = addZone("Home", 126978000, 37566000, 300, "");
		addAlert(zone, 3);
		fix(127100000, 37600000);				// first fix: outside, nothing recorded
		// i = 1 to 5 goes inside, outside, inside, outside, inside, giving three arrivals and two
		// leavings: five records.
		for (int i = 1; i <= 5; i++) fix(i % 2 == 1 ? 126978000 : 127100000, i % 2 == 1 ? 37566000 : 37600000);
		long second = System.currentTimeMillis() / 1000;	// the next page starts below the last row's time
		// Waits for the clock's second to move on, so the next 100 records are later than these
		// five and the page boundary falls between them.
		assertTrue(TestServer.idleUntil(() -> System.currentTimeMillis() / 1000 > second));
		// Starting outside after the last inside fix, 100 fixes give 50 leavings and 50 arrivals:
		// 105 records in all, 53 of them arrivals.
		for (int i = 0; i < 100; i++) fix(i % 2 == 0 ? 127100000 : 126978000, i % 2 == 0 ? 37600000 : 37566000);

		AlimHisActivity his = openHistory();
		TextView more = his.findViewById(R.id.alim_his_txt_more);
		// The first page holds 100 rows and shows the more link.
		assertTrue(TestServer.idleUntil(() -> body(his).getChildCount() == 100));
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		// More fetches the five older rows, numbering goes on to 105, and the link hides because
		// no further page remains.
		assertTrue(TestServer.idleUntil(() -> body(his).getChildCount() == 105));
		assertEquals("105.", text(body(his).getChildAt(104), R.id.txt_no));
		assertEquals(View.GONE, more.getVisibility());

		((RadioButton)his.findViewById(R.id.radio_arrive)).setChecked(true);
		his.findViewById(R.id.alim_his_search).performClick();
		// Arrive only gives 3 + 50 = 53 rows, and an arrive row carries a type icon.
		assertTrue(TestServer.idleUntil(() -> body(his).getChildCount() == 53));
		assertNotNull(((ImageView)body(his).getChildAt(52).findViewById(R.id.alim_his_type)).getDrawable());

		Spinner start = his.findViewById(R.id.spinn_date_start), end = his.findViewById(R.id.spinn_date_end);
		start.setSelection(0);
		end.setSelection(0);						// three months ago: nothing then
		his.findViewById(R.id.alim_his_search).performClick();
		// The placeholder is a plain TextView rather than a row layout, hence the exact class
		// check.
		assertTrue(TestServer.idleUntil(() -> body(his).getChildCount() == 1 && body(his).getChildAt(0).getClass() == TextView.class));
		assertEquals("No alerts in this period.", ((TextView)body(his).getChildAt(0)).getText().toString().trim());
	}

	@Test
	public void fixesEnteringAndLeavingAZoneAreRecordedForItsAlerts() throws Exception {
		int zone = addZone("Home", 126978000, 37566000, 300, "");
		addZone("Elsewhere", 129000000, 35100000, 300, "");		// no alert for the phone: records nothing
		addAlert(zone, 3);
		fix(127100000, 37600000);		// outside (about 11 km off)
		fix(126979000, 37567000);		// inside (about 140 m from the centre): arrive
		fix(127100000, 37600000);		// left
		addAlert(zone, 1);				// now only leaving is wanted
		// Back inside is not recorded, since arriving is no longer wanted. The next fix's leaving
		// is the third record.
		fix(126978000, 37566000);
		fix(127100000, 37600000);

		AlimHisActivity his = openHistory();
		assertTrue(TestServer.idleUntil(() -> body(his).getChildCount() == 3));
		// The title takes TGT_NICKNAME.
		assertEquals("[nick] Alert history", text(his, R.id.txt_title));
		// Rows come newest first, so only the third row, the arrival, carries a type icon, and the
		// two leavings have none.
		for (int i = 0; i < 3; i++) {
			View row = body(his).getChildAt(i);
			assertEquals((i + 1) + ".", text(row, R.id.txt_no));
			assertTrue(text(row, R.id.txt_msg).matches("\\d\\d/\\d\\d \\d\\d:\\d\\d  stayed 0\\s*"));
			assertEquals(i == 2, ((ImageView)row.findViewById(R.id.alim_his_type)).getDrawable() != null);
		}
	}

	@Test
	public void serverRefusalIsShownOnTheList() throws Exception {
		// A login seq one above the one the server issued makes it refuse the list's request, and
		// the toast shows its message with code -600.
		owner.upsertConfig(new String[] {"LOGINSEQ"}, new String[] {Integer.toString(owner.loginSeq + 1)});
		Robolectric.buildActivity(AlimZoneActivity.class).setup();
		assertTrue(TestServer.idleUntil(() -> "Please log in again.[-600]".equals(ShadowToast.getTextOfLatestToast())));
	}

	// ---- helpers: the app's own packets (PacketRequestTask) for the second phone and for set-up

	static byte[] packet(int length) {
		// Zero-filled, so every field that a helper does not set goes out as 0.
		return new byte[length];
	}

	byte[] send(ConfigStore cs, byte[] b, int tr) throws Exception {
		DeviceInfo info = new DeviceInfo(app);
		info.loadAppInfo();
		// writeHeader puts the settings' identity, the packet length and the TR into the header.
		// Each helper's own fields start at 50.
		info.writeHeader(cs, b, (short)b.length, (short)tr, (byte)0);
		byte[][] reply = new byte[1][];
		// The callback turns a null reply into an empty array so that the wait below still ends.
		new PacketRequestTask(app, (code, data, err) -> reply[0] = data != null ? data : new byte[0], false, cs, info, b, cs.minNo, false).execute();
		assertTrue(TestServer.idleUntil(() -> reply[0] != null));
		// The reply echoes the TR as a short at 9.
		assertEquals(tr, ByteBuffer.wrap(reply[0]).getShort(9));
		return reply[0];
	}

	/** Social sign-up (TR 2131): the server makes the account, logs it in on a new device and names the device. */
	void signUp(ConfigStore cs, String id, long min) throws Exception {
		// Cleared so that the header names no device yet and the server logs the account in on a
		// new one.
		cs.imei = "";
		cs.minNo = 0;
		byte[] b = packet(384);
		// 1 at 50, the id at 55, the phone number at 155, the country at 163, 1 at 265, the id
		// again at 266 and the model at 316.
		ByteBuffer.wrap(b).put(50, (byte)1).put(55, id.getBytes()).putLong(155, min).put(163, "KR".getBytes())
				.put(265, (byte)1).put(266, id.getBytes()).put(316, "Pixel 7".getBytes());
		byte[] r = send(cs, b, 2131);
		// Byte 51 of 1 means success in every reply that these helpers check.
		assertEquals(1, r[51]);
		cs.loginId = id;
		cs.loginSeq = ByteBuffer.wrap(r).getInt(52);
		// The new identity is read back: imei as 15 ASCII bytes at 11, minNo at 26 and loginSeq at
		// 52. Later headers then name this device.
		cs.imei = new String(r, 11, 15, StandardCharsets.US_ASCII).trim();
		cs.minNo = ByteBuffer.wrap(r).getLong(26);
	}

	/** TR 2910 sub 2 in AlimZoneMapActivity's form; answers the new zone's seq. */
	int addZone(String name, int x, int y, int radius, String addr) throws Exception {
		byte[] a = addr.getBytes(StandardCharsets.UTF_8);
		// 127 fixed bytes, then the UTF-8 address, whose length goes in the single byte at 126.
		byte[] b = packet(127 + a.length);
		// Sub 2 at 50, loginSeq at 51, name at 63, x and y at 113 and 117, radius as a short at
		// 121, then 3 and 1 at 123 and 124.
		ByteBuffer.wrap(b).put(50, (byte)2).putInt(51, owner.loginSeq).put(63, name.getBytes()).putInt(113, x).putInt(117, y)
				.putShort(121, (short)radius).put(123, (byte)3).put(124, (byte)1).put(126, (byte)a.length).put(127, a);
		byte[] r = send(owner, b, 2910);
		assertEquals(1, r[51]);
		int seq = 0;
		// The reply lists the owner's zones from 53, with their count, unsigned, in byte 52. Each
		// entry takes 72 bytes plus the length in its byte 71: an entry at 53 with 15 extra bytes
		// ends at 139 and the next starts at 140. The seq of the last entry is returned as the
		// zone just added.
		for (int i = 0, pos = 53; i < (r[52] & 0xFF); i++, pos += 72 + (r[pos + 71] & 0xFF)) seq = ByteBuffer.wrap(r).getInt(pos);
		return seq;
	}

	/** TR 2920: adds (type 3) or changes the phone's alert on the zone. */
	void addAlert(int zone, int type) throws Exception {
		byte[] b = packet(89);
		// Sub 2 adds for type 3 and sub 3 changes for any other type. The phone is named by imei
		// at 59 and minNo at 74, with the type at 82.
		ByteBuffer.wrap(b).put(50, (byte)(type == 3 ? 2 : 3)).putInt(51, owner.loginSeq).putInt(55, zone).put(59, phone.imei.getBytes())
				.putLong(74, phone.minNo).put(82, (byte)type).put(83, (byte)1).put(84, (byte)1).put(85, (byte)1);
		assertEquals(1, send(owner, b, 2920)[51]);
	}

	/** One fix of the phone on its report stream (TR 4102), as ReportTask answers the server's request. */
	void fix(int x, int y) throws Exception {
		byte[] b = packet(89);
		// In this TR's layout, the phone's imei is at 62 and its minNo at 77.
		ByteBuffer.wrap(b).put(62, phone.imei.getBytes()).putLong(77, phone.minNo);
		DeviceInfo info = new DeviceInfo(app);
		info.loadAppInfo();
		info.writeHeader(phone, b, (short)89, (short)4102, (byte)0);
		// A raw socket, because the report is a dialogue: the server asks and the phone answers on
		// the same link.
		try (Socket s = new Socket("127.0.0.1", server.getPort())) {
			OutputStream out = s.getOutputStream();
			DataInputStream in = new DataInputStream(s.getInputStream());
			out.write(b);
			byte[] head = new byte[16];
			in.readFully(head);
			// The server's 16-byte frame of type 1 asks for a fix, and its short at 14 gives how
			// many more bytes to skip.
			assertEquals(1, head[0]);
			in.skipBytes(ByteBuffer.wrap(head).getShort(14));
			// The answer frame is type 2, then a 1, then x and y as ints, 16 bytes in all.
			out.write(ByteBuffer.allocate(16).put((byte)2).put((byte)1).putInt(x).putInt(y).array());
			in.readFully(head);
			assertEquals(3, head[0]);			// the server took the fix and ends the report
		}
	}

	AlimSmartActivity openSmart(int zone) {
		Intent i = new Intent(app, AlimSmartActivity.class).putExtra("SEQ_ZONE", zone).putExtra("NAME", "Home");
		return Robolectric.buildActivity(AlimSmartActivity.class, i).setup().get();
	}

	/** As the Monitor card's alert button opens it. */
	AlimHisActivity openHistory() {
		Intent i = new Intent(app, AlimHisActivity.class).putExtra("TGT_IMEI", phone.imei).putExtra("TGT_MIN", phone.minNo).putExtra("TGT_NICKNAME", "nick");
		return Robolectric.buildActivity(AlimHisActivity.class, i).setup().get();
	}

	static ViewGroup body(Activity a) {
		// Every list screen here keeps its rows in bodycontainer.
		return a.findViewById(R.id.bodycontainer);
	}

	static CheckBox box(Activity a, int id) {
		return a.findViewById(id);
	}

	static String text(Activity a, int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView)v.findViewById(id)).getText().toString();
	}
}
