/*
 * Exercises the Google, Naver and Daum map screens in each view mode against a StandInServer
 * started for every test. Three members are registered once and kept in static fields: a monitor,
 * plus a live device and a route device that both report to it. setUp then rewrites the app's
 * settings so that the app acts as the monitor. Tests open screens through launch so that tearDown
 * can destroy them, and they push simulated GPS fixes through the shadow LocationManager with
 * feed. They read the private fields of screens and maps with get, and recordRoute stores the
 * route device's history once, lazily.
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
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import app.device.DeviceInfo;
import standin.StandInServer;

/** The map screens (Google, Naver, Daum; street and road view) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
	/** A member with the install it is logged in on (the server names the install by an IMEI). */
	static final class Peer {
		/**
		 * The member's login id, sent at sign-up and at login.
		 */
		String id;
		/**
		 * min is sent as the member's number at sign-up and in the screens' extras; key is the
		 * install key, which register always sets to min * 7.
		 */
		long min, key;
		/**
		 * Empty until login fills it from the reply; send turns an empty imei into a minNo of 0.
		 */
		String imei = "";
		/**
		 * seq is the login sequence from the login reply; link is the reporting link number from
		 * the TR 3500 reply, passed to the screens as ADMINSEQ.
		 */
		int seq, link;
	}

	/**
	 * Shared by all tests, so sign-up, login and the reporting links happen only once.
	 */
	static Peer monitor, live, route;
	/**
	 * Set once recordRoute has stored the three-point route, so later tests reuse it.
	 */
	static boolean routeRecorded;
	/**
	 * Elapsed-realtime stamp for simulated fixes; feed adds two seconds per fix, and it is never
	 * reset, so every fix is newer than the one before.
	 */
	static long fixNanos;
	StandInServer server;
	Application app;
	LocationManager locations;
	/**
	 * Every controller built by launch; tearDown destroys them all, and close removes one early.
	 */
	final List<ActivityController<?>> opened = new java.util.ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = TestServer.start(app);
		// Location permission and an enabled GPS provider let the screens' location requests reach
		// the shadow LocationManager that feed drives.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		if (monitor == null) {
			// The stamp keeps ids and numbers distinct between runs, and the members' numbers
			// differ only in the last digit: stamp 123 gives 821050001230, 821050001231 and
			// 821050001232.
			long stamp = System.currentTimeMillis() % 1000000L;
			monitor = register("mapmon" + stamp, 821050000000L + stamp * 10);
			live = register("maplive" + stamp, 821050000001L + stamp * 10);
			route = register("maproute" + stamp, 821050000002L + stamp * 10);
			// reportTo logs each device in and links it to the monitor; the monitor logs in last.
			reportTo(live, monitor);
			reportTo(route, monitor);
			login(monitor);
		}
		// Runs before every test, so settings left by another member's become or startReporter are
		// replaced, with track sounds set to N.
		become(monitor, "");
	}

	@After
	public void tearDown() {
		// The route paging test lowers the page to 2; 200 puts back the size the other tests
		// expect.
		server.setRoutePage(200);
		for (ActivityController<?> c : opened) c.pause().stop().destroy();
	}

	// ------------------------------------------------------------------ job 1: mode 1

	@Test
	public void ownPositionBlinksUntilAFixThenFollowsWithItsTrail() throws Exception {
		// VMODE 1 with TRACKAMIN shows the phone's own position, in the admin row.
		Bundle b = new Bundle();
		b.putInt("VMODE", 1);
		b.putBoolean("TRACKAMIN", true);
		GoogleMapActivity g = open(GoogleMapActivity.class, b);
		TextView line1 = g.findViewById(R.id.txt_msg1);
		assertEquals(View.VISIBLE, g.findViewById(R.id.linear_loc_admin).getVisibility());
		// no fix: the waiting text counts the reports and the marker blinks between its two icons
		java.util.Set<Object> tags = new java.util.HashSet<>();
		String waiting = g.getString(R.string.googlemap_track_my_waitgps) + ".";
		// The waiting line is that text, a dot, then a count that grows with each report; the loop
		// waits for a count of at least 4 and samples the marker's tag on each poll, so both blink
		// states are collected.
		assertTrue(TestServer.idleUntil(() -> {
			tags.add(g.adminMarker.getTag());
			String t = line1.getText().toString();
			return t.startsWith(waiting) && Integer.parseInt(t.substring(waiting.length())) >= 4;
		}));
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("on", "off")), tags);
		// a fix: the marker goes there and the camera follows the first one
		feed(37.51, 127.01, 0, () -> near(g.adminLng, 127.01));
		assertEquals("on", g.adminMarker.getTag());
		assertEquals(37.51, g.adminMarker.getPosition().latitude, 1e-5);
		assertEquals(g.getString(R.string.googlemap_track_my_start), line1.getText().toString());
		assertEquals(37.51, camera(g).latitude, 1e-5);
		// without the follow box a later fix leaves the camera; with it the camera goes along
		g.findViewById(R.id.chk_track_mapmove).performClick();
		feed(37.52, 127.02, 0, () -> near(g.adminLng, 127.02));
		assertEquals(37.51, camera(g).latitude, 1e-5);
		g.findViewById(R.id.chk_track_mapmove).performClick();
		feed(37.53, 127.03, 0, () -> near(g.adminLng, 127.03));
		assertEquals(37.53, camera(g).latitude, 1e-5);
		// the path box hides the trail and shows it again with every point since the first fix
		g.findViewById(R.id.chk_track_displine).performClick();
		assertNull(g.adminLine);
		g.findViewById(R.id.chk_track_displine).performClick();
		// After three fixes, the rebuilt line has two points.
		assertEquals(2, g.adminLine.getPoints().size());
		// the Naver screen's mode 1 takes the same fixes
		NaverMapActivity n = open(NaverMapActivity.class, b);
		feed(37.54, 127.04, 0, () -> near(n.adminLng, 127.04));
		assertEquals(37.54, n.adminMarker.getPosition().latitude, 1e-5);
		assertEquals("on", n.adminMarker.getTag());
	}

	// ------------------------------------------------------------------ job 2: mode 2

	@Test
	public void storedPositionShowsItsPinAndInfoOnEachScreen() throws Exception {
		// Mode-2 extras with an accuracy of 1234 and a battery of 77; POSTYP 2 sets the pin type
		// checked on Daum.
		Bundle b = position(127.0276, 37.4979, (byte) 2, 1234, "Seoul (Gangnam)");
		// POSTIME is in seconds, hence the factor of 1000; the expected hour and minute use the
		// default time zone.
		String hhmm = new SimpleDateFormat("HH:mm").format(new Date(1700000000 * 1000L));
		GoogleMapActivity g = open(GoogleMapActivity.class, b);
		List<com.google.android.gms.maps.model.Marker> gm = get(GoogleMapActivity.class, "markers");
		assertEquals(1, gm.size());
		// An accuracy of 1234 is expected as 123m in the title, with the battery as 77.
		assertEquals(String.format(g.getString(R.string.googlemap_crrt_info), hhmm.substring(0, 2), hhmm.substring(3), "123m", 77), gm.get(0).getTitle());
		assertEquals("Seoul (Gangnam)", gm.get(0).getSnippet());
		// A stored position opens at zoom 16 on Google and at zoom level 2 on Daum.
		assertEquals(16f, zoom(g), 0.01);
		assertFalse(gm.get(0).isInfoWindowShown());
		((com.google.android.gms.maps.GoogleMap) get(g, "googleMap")).performMarkerClick(gm.get(0));
		assertTrue(gm.get(0).isInfoWindowShown());

		NaverMapActivity n = open(NaverMapActivity.class, b);
		// The Naver info window starts closed; one tap on the marker opens it and a second tap
		// closes it.
		assertNull(n.infoWindow.getMarker());
		click(n.reporterMarker);
		assertSame(n.reporterMarker, n.infoWindow.getMarker());
		assertEquals(hhmm + "분  오차범위:123m  배터리:77%", text(n, R.id.title));
		// The Naver window breaks the address before its parenthesised part.
		assertEquals("Seoul \n(Gangnam)", text(n, R.id.text));
		click(n.reporterMarker);
		assertNull(n.infoWindow.getMarker());

		DaumMapActivity d = open(DaumMapActivity.class, b);
		// markerType is private to the Daum item and is read reflectively.
		assertEquals(net.daum.mf.map.api.MapPOIItem.MarkerType.YellowPin, get(d.trackMarker, "markerType"));
		assertTrue(d.trackMarker.getItemName().contains("오차범위:123m  배터리:77%"));
		assertEquals("Seoul (Gangnam)", d.trackMarker.getUserObject());
		assertEquals(2, ((net.daum.mf.map.api.MapView) d.findViewById(R.id.map_view)).getZoomLevel());
	}

	// ------------------------------------------------------------------ job 3: mode 3

	@Test
	public void routeHistoryPagesThroughTheMoreDialogOnBothScreens() throws Exception {
		// recordRoute stores three points for the route device; with a page of 2, the first reply
		// holds two of them, and the screen asks whether to fetch more.
		recordRoute();
		server.setRoutePage(2);
		GoogleMapActivity g = open(GoogleMapActivity.class, routeExtras(route));
		Dialog more = awaitDialog(g.getString(R.string.googlemap_his_diag_more_title));
		assertEquals(String.format(g.getString(R.string.googlemap_his_diag_more_content), 2), text(more, R.id.dialog_message));
		// Accepting fetches the remaining point, so the markers grow to 3 and the toast counts 3.
		more.findViewById(R.id.dialog_btn_positive).performClick();
		List<?> gm = get(GoogleMapActivity.class, "markers");
		assertTrue(TestServer.idleUntil(() -> gm.size() == 3));
		assertEquals(String.format(g.getString(R.string.googlemap_his_alert_count), 3), ShadowToast.getTextOfLatestToast());
		LinearLayout moves = g.findViewById(R.id.map_move_linear);
		assertEquals(1, moves.getChildCount());
		assertEquals("Locations: 2", text(g, R.id.map_txt_result));

		// Naver reads the same reply (moves at 52, points at 54); stopping at the first page draws it
		NaverMapActivity n = open(NaverMapActivity.class, routeExtras(route));
		more = awaitDialog(g.getString(R.string.googlemap_his_diag_more_title));
		// Declining keeps only the first page: two markers, with the path drawn.
		more.findViewById(R.id.dialog_btn_negative).performClick();
		List<?> nm = get(NaverMapActivity.class, "markers");
		assertEquals(2, nm.size());
		assertTrue(n.historyPathOverlay.isAdded());
		LinearLayout nMoves = n.findViewById(R.id.map_move_linear);
		assertEquals(1, nMoves.getChildCount());
		assertTrue(text(nMoves, R.id.map_txt_move).startsWith("1. "));
		// a move row asks for that span again: all of it comes on one page, with start and end marked
		server.setRoutePage(200);
		nMoves.findViewById(R.id.map_txt_move).performClick();
		assertTrue(TestServer.idleUntil(() -> nm.size() == 3));
		// Markers are kept newest first: index 2 holds the first point, marked start, and index 0
		// the last, marked end.
		NaverMapActivity.MarkerTag first = (NaverMapActivity.MarkerTag) ((com.naver.maps.map.overlay.Marker) nm.get(2)).getTag();
		NaverMapActivity.MarkerTag last = (NaverMapActivity.MarkerTag) ((com.naver.maps.map.overlay.Marker) nm.get(0)).getTag();
		assertTrue(first.infoText, first.infoText.contains("(" + g.getString(R.string.googlemap_his_start) + ")"));
		assertTrue(last.infoText, last.infoText.contains("(" + g.getString(R.string.googlemap_his_end) + ")"));
		assertEquals(1, nMoves.getChildCount());

		// an end before the start is refused before anything is sent
		((android.widget.Spinner) n.findViewById(R.id.map_spinn_endtime)).setSelection(0);
		((android.widget.Spinner) n.findViewById(R.id.map_spinn_starttime)).setSelection(5);
		n.findViewById(R.id.map_btn_submit).performClick();
		assertEquals(g.getString(R.string.googlemap_his_alert_timewrong), ShadowToast.getTextOfLatestToast());
		// another member's device: the server's refusal is shown with its code
		open(GoogleMapActivity.class, routeExtras(monitorOwnLinkless()));
		// The refusal arrives from a background request, so the check polls; String.valueOf covers
		// the time before any toast exists.
		assertTrue(TestServer.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("[-2]")));
	}

	@Test
	@Config(shadows = AddressBook.class)
	public void routeStepsThroughItsPointsWithTheirAddresses() throws Exception {
		recordRoute();
		NaverMapActivity n = open(NaverMapActivity.class, routeExtras(route));
		List<com.naver.maps.map.overlay.Marker> nm = get(NaverMapActivity.class, "markers");
		// All three recorded points must be drawn; index 0 is the last one, at 37.402, 127.102.
		assertTrue(TestServer.idleUntil(() -> nm.size() == 3));
		// today's route opens on its last point, whose address comes from the address thread
		assertTrue(TestServer.idleUntil(() -> detail(nm.get(0)).startsWith("37.4020 127.1020")));
		assertSame(nm.get(0), n.infoWindow.getMarker());
		android.widget.SeekBar seek = n.findViewById(R.id.seekbar_seek);
		// The seek bar holds the shown point's index counted from the first: 2 for the last of
		// three.
		assertEquals(2, seek.getProgress());
		n.findViewById(R.id.map_btn_prev1).performClick();
		assertSame(nm.get(1), n.infoWindow.getMarker());
		// Until the address thread answers, a newly shown point's detail is the requesting text.
		assertEquals(n.getString(R.string.googlemap_txt_requesting), detail(nm.get(1)));
		assertTrue(TestServer.idleUntil(() -> detail(nm.get(1)).startsWith("37.4010 127.1010")));
		assertEquals(1, seek.getProgress());
		n.findViewById(R.id.map_btn_next1).performClick();
		assertSame(nm.get(0), n.infoWindow.getMarker());
		// play steps a point a second (wrapping to the first), pause stops it on the current point
		n.findViewById(R.id.map_btn_play).performClick();
		assertEquals(View.VISIBLE, n.findViewById(R.id.map_btn_pause).getVisibility());
		// 150 ms is enough for the first step, which wraps from the last point to the first (index
		// 2, progress 0); one more second steps to the middle point.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertSame(nm.get(2), n.infoWindow.getMarker());
		assertEquals(0, seek.getProgress());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertSame(nm.get(1), n.infoWindow.getMarker());
		n.findViewById(R.id.map_btn_pause).performClick();
		// Three seconds after pause, the window is still on the middle point.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertSame(nm.get(1), n.infoWindow.getMarker());
		assertEquals(View.VISIBLE, n.findViewById(R.id.map_btn_play).getVisibility());

		// Google: a tap on a point shows its window and asks for its address once
		GoogleMapActivity g = open(GoogleMapActivity.class, routeExtras(route));
		List<com.google.android.gms.maps.model.Marker> gm = get(GoogleMapActivity.class, "markers");
		assertTrue(TestServer.idleUntil(() -> gm.size() == 3));
		((com.google.android.gms.maps.GoogleMap) get(g, "googleMap")).performMarkerClick(gm.get(2));
		assertTrue(gm.get(2).isInfoWindowShown());
		assertTrue(TestServer.idleUntil(() -> gm.get(2).getSnippet().startsWith("37.4000 127.1000")));
		assertEquals(0, ((android.widget.SeekBar) g.findViewById(R.id.seekbar_seek)).getProgress());
	}

	// ------------------------------------------------------------------ job 4: mode 4

	@Test
	public void liveTrackingFollowsTheReportingDeviceThroughTheServer() throws Exception {
		// USETRACKALERT is Y, so the stop and start sounds checked below can be loaded.
		become(monitor, "Y");
		// The live device's ReportService runs in this same process under the device's settings;
		// once startReporter returns, the settings are the monitor's again.
		ServiceController<ReportService> device = startReporter(live);
		try {
			GoogleMapActivity g = open(GoogleMapActivity.class, trackExtras(live));
			assertEquals(View.VISIBLE, g.findViewById(R.id.linear_loc_reporter).getVisibility());
			feed(37.50, 127.00, 0, () -> near(g.reporterLng, 127.00));
			assertEquals(37.50, g.reporterMarker.getPosition().latitude, 1e-5);
			assertEquals("on", g.reporterMarker.getTag());
			feed(37.501, 127.001, 0, () -> near(g.reporterLng, 127.001));
			feed(37.502, 127.002, 0, () -> near(g.reporterLng, 127.002));
			assertEquals(37.502, camera(g).latitude, 1e-5);
			// Three fixes were fed, but the path holds two points.
			assertEquals(2, g.reporterPath.size());
			g.findViewById(R.id.chk_track_displine).performClick();
			g.findViewById(R.id.chk_track_displine).performClick();
			assertEquals(2, g.reporterLine.getPoints().size());
			// standing still for five fixes plays the stop sound, moving for five the start sound
			feed(37.502, 127.002, 0, () -> "audio/tracking_stop.mp3".equals(sound(g)));
			feed(37.503, 127.003, 3f, () -> "audio/tracking_start.mp3".equals(sound(g)));
			// The server keeps the longitude in millionths: 127.003 gives 127003000, checked
			// within 1.
			assertEquals(127003000, server.lastPosition(live.imei)[1], 1);
			// the Naver screen follows the same device
			NaverMapActivity n = open(NaverMapActivity.class, trackExtras(live));
			feed(37.504, 127.004, 3f, () -> near(n.reporterLng, 127.004));
			assertEquals(37.504, n.reporterMarker.getPosition().latitude, 1e-5);
			// Closing the Naver screen ends its stream before the back-key checks on the Google
			// screen.
			close(n);
			// back once warns, twice within two seconds ends and keeps the last position
			assertFalse(g.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertEquals(g.getString(R.string.googlemap_track_exit), ShadowToast.getTextOfLatestToast());
			assertFalse(g.isFinishing());
			g.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(g.isFinishing());
			// The kept value is stored under the device's imei; its tail is compared with
			// g.reporterLng and g.reporterLat truncated to millionths, the same way the value is
			// built, so rounding cannot differ.
			String kept = ((SaferiApplication) app).getValue(live.imei);
			assertTrue(kept, kept.startsWith("2,"));
			assertTrue(kept, kept.endsWith("," + (int) (g.reporterLng * 1e6) + "," + (int) (g.reporterLat * 1e6)));
		} finally {
			device.destroy();
		}
	}

	/** Job 4: the tracking stream sends nothing it cannot encrypt, reads a frame header that comes in two parts, and a cancel closes its socket. */
	@Test
	public void trackingStreamSendsNoPlainPacketReadsASplitHeaderAndClosesOnCancel() throws Exception {
		Bundle b = new Bundle();
		b.putInt("VMODE", 1);
		GoogleMapActivity g = open(GoogleMapActivity.class, b);
		// The live device's link, imei and number are put straight into the screen's fields, since
		// this mode-1 screen is opened without tracking extras.
		g.adminSeq = Integer.toString(live.link);
		g.reporterImei = live.imei;
		g.reporterMin = Long.toString(live.min);
		try (ServerSocket raw = TestServer.rawServer()) {
			// The configured server port becomes the raw socket's port, so any connection the task
			// makes lands on raw.
			g.config.serverPort = (short) raw.getLocalPort();
			g.config.eSendYn = "Y";
			String key = g.packetManager.encKey;
			g.packetManager.encKey = null;	// the encryption fails
			new MapSocketTask(g, (byte) 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			raw.setSoTimeout(3000);
			// With encryption on and no key, no connection comes within 3 s.
			assertThrows(SocketTimeoutException.class, raw::accept);

			// Encryption off and the key put back, so the second task does connect.
			g.config.eSendYn = "N";
			g.packetManager.encKey = key;
			MapSocketTask task = new MapSocketTask(g, (byte) 1);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			// The socket side sends a frame header in two parts and then calls onCancel; the test
			// needs the task to read the header and close its socket.
			TestServer.splitFrameThenCancel(raw, 77, () -> task.onCancel(null));
		}
	}

	// ------------------------------------------------------------------ job 5: controls

	@Test
	public void controlsChangeTheMapTypeZoomCentreAndLayers() throws Exception {
		Bundle b = position(127.0276, 37.4979, (byte) 1, 100, "Seoul");
		GoogleMapActivity g = open(GoogleMapActivity.class, b);
		com.google.android.gms.maps.GoogleMap map = get(g, "googleMap");
		com.melbetro.control.VerticalSeekBar zoom = g.findViewById(R.id.seekbar_zoom);
		g.findViewById(R.id.map_btn_skyview).performClick();
		assertEquals(com.google.android.gms.maps.GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		g.findViewById(R.id.map_btn_hybrid).performClick();
		assertEquals(com.google.android.gms.maps.GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		g.findViewById(R.id.map_btn_normal).performClick();
		assertEquals(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
		// The zoom bar holds the camera zoom times 100: opening at 17 gives 1700, si sets 13
		// (1300), plus gives 14 and two minus give 12.
		assertEquals(1700, zoom.getProgress());
		g.findViewById(R.id.btn_zoom_si).performClick();
		assertEquals(13f, zoom(g), 0.01);
		assertEquals(1300, zoom.getProgress());
		g.findViewById(R.id.btn_zoom_plus).performClick();
		assertEquals(14f, zoom(g), 0.01);
		assertEquals(1400, zoom.getProgress());
		g.findViewById(R.id.btn_zoom_minus).performClick();
		g.findViewById(R.id.btn_zoom_minus).performClick();
		assertEquals(12f, zoom(g), 0.01);
		// Moving the bar sets the camera from progress / 100: 1550 gives 15.5.
		zoom.setProgress(1550);
		assertEquals(15.5f, zoom(g), 0.01);

		Bundle t = new Bundle();
		t.putInt("VMODE", 1);
		t.putBoolean("TRACKAMIN", true);
		NaverMapActivity n = open(NaverMapActivity.class, t);
		com.naver.maps.map.NaverMap nmap = get(n, "naverMap");
		// On Naver, the dong button zooms to 16 (bar 1600), and minus steps down by 1 to 15.
		n.findViewById(R.id.btn_zoom_dong).performClick();
		assertEquals(16, nmap.getCameraPosition().zoom, 0.01);
		assertEquals(1600, ((android.widget.SeekBar) n.findViewById(R.id.seekbar_zoom)).getProgress());
		n.findViewById(R.id.btn_zoom_minus).performClick();
		assertEquals(15, nmap.getCameraPosition().zoom, 0.01);
		feed(37.55, 126.99, 0, () -> near(n.adminLng, 126.99));
		n.findViewById(R.id.btn_zoom_si).performClick();
		// The camera is moved far away so that the tap on the admin row must bring it back to the
		// last fix at 37.55.
		nmap.moveCamera(com.naver.maps.map.CameraUpdate.scrollTo(new com.naver.maps.geometry.LatLng(35.0, 129.0)));
		n.findViewById(R.id.linear_loc_admin).performClick();
		assertEquals(37.55, nmap.getCameraPosition().target.latitude, 1e-5);
		// the layer menu turns the traffic layer on and off again
		assertFalse(nmap.isLayerGroupEnabled("ctt"));
		// ctt is the layer group that the traffic item toggles; picking the item twice turns it on
		// and then off.
		pickFromPopup(n, R.id.layer_groups, "traffic");
		assertTrue(nmap.isLayerGroupEnabled("ctt"));
		pickFromPopup(n, R.id.layer_groups, "traffic");
		assertFalse(nmap.isLayerGroupEnabled("ctt"));
	}

	// ------------------------------------------------------------------ job 6: switch engine

	@Test
	public void switchingTheEngineSavesItAndReopensWithTheSameExtras() throws Exception {
		Bundle b = position(127.0276, 37.4979, (byte) 3, 100, "Seoul");
		GoogleMapActivity g = open(GoogleMapActivity.class, b);
		// The Google screen's menu is a framework PopupMenu, reached through ShadowPopupMenu;
		// Naver and Daum go through pickFromPopup instead.
		g.findViewById(R.id.layer_groups).performClick();
		android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.naver));
		// Choosing Naver finishes this screen, starts the Naver screen with the same extras and
		// saves map type 1.
		assertTrue(g.isFinishing());
		Intent next = shadowOf(g).getNextStartedActivity();
		assertEquals(NaverMapActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Seoul", next.getStringExtra("POSADDR"));
		assertEquals(1, config().mapType);

		NaverMapActivity n = launch(NaverMapActivity.class, next);
		pickFromPopup(n, R.id.layer_groups, "kakao");
		next = shadowOf(n).getNextStartedActivity();
		assertEquals(DaumMapActivity.class.getName(), next.getComponent().getClassName());
		// Kakao saves map type 2, and Daum gets POSY as given: 37.4979 becomes 37497900.
		assertEquals(2, config().mapType);
		assertEquals(37497900, next.getIntExtra("POSY", 0));
		DaumMapActivity d = launch(DaumMapActivity.class, next);
		pickFromPopup(d, R.id.layer_groups, "google");
		assertEquals(GoogleMapActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		// Returning to Google saves map type 3.
		assertEquals(3, config().mapType);

		// the route history cannot go to Kakao: it says so and stays
		GoogleMapActivity h = open(GoogleMapActivity.class, routeExtras(route));
		h.findViewById(R.id.layer_groups).performClick();
		menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.kakao));
		// A route history (mode 3) refuses Kakao with a dialog, stays open and leaves mapType at
		// 3.
		Dialog refused = awaitDialog(h.getString(R.string.googlemap_notsupportkakao_title));
		assertNotNull(refused);
		assertFalse(h.isFinishing());
		assertEquals(3, config().mapType);
		// outside Korea the screens come without the switch
		b.putBoolean("HIDECONTROLBTN", true);
		assertEquals(View.GONE, open(GoogleMapActivity.class, b).findViewById(R.id.layer_groups).getVisibility());
	}

	// ------------------------------------------------------------------ job 7: street and road view

	@Test
	@Config(qualifiers = "ko")
	public void streetViewOpensTheRoadPageInKoreaAndGoogleElsewhere() throws Exception {
		// Under the ko qualifier, the road view button opens the Daum road screen.
		NaverMapActivity n = open(NaverMapActivity.class, position(127.0276, 37.4979, (byte) 1, 100, "Seoul"));
		n.findViewById(R.id.map_btn_roadview).performClick();
		Intent road = shadowOf(n).getNextStartedActivity();
		assertEquals(DaumRoadActivity.class.getName(), road.getComponent().getClassName());
		DaumRoadActivity r = launch(DaumRoadActivity.class, road);
		android.webkit.WebView web = r.findViewById(R.id.webview_roadview);
		// The page is loaded from the test server under a ko path, with POSX and POSY as decimals.
		assertEquals("http://127.0.0.1:" + server.getPort() + "/ko/activity/DaumRoadActivity.html?POSX=127.0276&POSY=37.4979",
				shadowOf(web).getLastLoadedUrl());
		((app.device.ViewCloser) shadowOf(web).getJavascriptInterface("JSInterface")).CloseView();
		assertTrue(r.isFinishing());

		NaverMapActivity paris = open(NaverMapActivity.class, position(2.2945, 48.8584, (byte) 1, 100, "Paris"));
		// Paris lies outside Korea, so a tap on the info window opens Google Street View at the
		// same point.
		click(paris.reporterMarker);
		View window = get(paris.infoWindow, "view");
		window.performClick();
		Intent street = shadowOf(paris).getNextStartedActivity();
		assertEquals(GoogleStreetActivity.class.getName(), street.getComponent().getClassName());
		GoogleStreetActivity s = launch(GoogleStreetActivity.class, street);
		com.google.android.gms.maps.SupportStreetViewPanoramaFragment f = (com.google.android.gms.maps.SupportStreetViewPanoramaFragment)
				s.getSupportFragmentManager().findFragmentById(R.id.frgm_streetview);
		streetview.StreetViewPanorama[] p = new streetview.StreetViewPanorama[1];
		// The panorama arrives asynchronously; idling the looper delivers it into p[0].
		f.getStreetViewPanoramaAsync(x -> p[0] = x);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(48.8584, p[0].getLocation().position.latitude, 1e-6);
		assertEquals(2.2945, p[0].getLocation().position.longitude, 1e-6);
		assertTrue(p[0].isUserNavigationEnabled());
		s.findViewById(R.id.top_btn_back).performClick();
		assertTrue(s.isFinishing());
	}

	@Test
	public void roadPageReloadsFromItsBridgeOnTheUiThread() throws Exception {
		DaumRoadActivity r = launch(DaumRoadActivity.class, new Intent(app, DaumRoadActivity.class).putExtra("POSX", 127.0276).putExtra("POSY", 37.4979));
		android.webkit.WebView web = r.findViewById(R.id.webview_roadview);
		// ReloadView is called on a separate thread and joined, so the reload can only run once it
		// has been posted to the main looper.
		Thread bridge = new Thread(((DaumRoadActivity.JSInterface) shadowOf(web).getJavascriptInterface("JSInterface"))::ReloadView);
		bridge.start();
		bridge.join();
		assertEquals(0, shadowOf(web).getReloadInvocations());	// not on the bridge's thread
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}

	// ------------------------------------------------------------------ job 8: the Daum screen's own parts

	@Test
	public void daumOwnPositionBlinksFromTheLastFixThenFollowsTheAppsGpsTask() throws Exception {
		// A last known fix lets the Daum screen place its blinking marker before any live fix
		// arrives.
		Location last = new Location(LocationManager.GPS_PROVIDER);
		last.setLatitude(37.45);
		last.setLongitude(126.95);
		last.setTime(System.currentTimeMillis());
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
		Bundle b = new Bundle();
		b.putInt("VMODE", 1);
		b.putBoolean("TRACKAMIN", true);
		DaumMapActivity d = open(DaumMapActivity.class, b);
		TextView line1 = d.findViewById(R.id.txt_msg1);
		// The regex needs the line to end in a dot and a single digit from 1 to 9 after GPS, with
		// the blinking marker already placed.
		assertTrue(TestServer.idleUntil(() -> d.adminBlinkMarker != null && line1.getText().toString().matches(".*GPS.*\\.[1-9]")));
		assertEquals(37.45, d.adminBlinkMarker.getMapPoint().getMapPointGeoCoord().latitude, 1e-6);
		// The first live fix creates adminMarker and centres the map there; the blinking marker is
		// removed afterwards.
		feed(37.46, 126.96, 0, () -> d.adminMarker != null);
		assertEquals(37.46, d.adminMarker.getMapPoint().getMapPointGeoCoord().latitude, 1e-5);
		net.daum.mf.map.api.MapView map = d.findViewById(R.id.map_view);
		assertEquals(126.96, ((net.daum.mf.map.api.MapPoint) get(map, "center")).getMapPointGeoCoord().longitude, 1e-5);
		assertTrue(TestServer.idleUntil(() -> d.adminBlinkMarker == null));
		assertEquals(View.GONE, d.findViewById(R.id.linear_loc_reporter).getVisibility());
		// The gu button sets Daum zoom level 2 and a bar of 900; idling lets the zoom request
		// finish.
		d.findViewById(R.id.btn_zoom_gu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, map.getZoomLevel());
		assertEquals(900, ((android.widget.SeekBar) d.findViewById(R.id.seekbar_zoom)).getProgress());
	}

	@Test
	public void daumTrackingWithMyOwnPhoneOpensWithoutTheReportersNumber() throws Exception {
		Location last = new Location(LocationManager.GPS_PROVIDER);
		last.setLatitude(37.45);
		last.setLongitude(126.95);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
		Bundle b = trackExtras(live);
		// Without REPOTERMIN and with ADMINYN and TRACKAMIN, the mode-4 screen shows the admin row
		// and takes myLatitude from the last known fix.
		b.remove("REPOTERMIN");
		b.putBoolean("ADMINYN", true);
		b.putBoolean("TRACKAMIN", true);
		DaumMapActivity d = open(DaumMapActivity.class, b);
		assertEquals(View.VISIBLE, d.findViewById(R.id.linear_loc_admin).getVisibility());
		assertEquals(37.45, d.myLatitude, 1e-6);
	}

	// ------------------------------------------------------------------ helpers

	/** Resolves every point to "lat lng street" with four decimals. */
	@Implements(Geocoder.class)
	public static class AddressBook {
		@Implementation
		protected static boolean isPresent() {
			// True, so that screens checking for a geocoder use this one.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			Address a = new Address(Locale.US);
			a.setAddressLine(0, String.format(Locale.US, "%.4f %.4f street", latitude, longitude));
			return Collections.singletonList(a);
		}
	}

	private <T extends Activity> T open(Class<T> c, Bundle extras) {
		// The extras are copied into a new intent that targets c.
		return launch(c, new Intent(app, c).putExtras(extras));
	}

	/** Starts a screen from its intent; tearDown ends it, which stops its tracking tasks. */
	private <T extends Activity> T launch(Class<T> c, Intent intent) {
		ActivityController<T> ac = Robolectric.buildActivity(c, intent).setup();
		opened.add(ac);
		// Idling after setup lets the work posted during start-up run before the test reads the
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		return ac.get();
	}

	/** Ends a screen as leaving it does (its tracking stops and its socket closes). */
	private void close(Activity a) {
		for (ActivityController<?> c : opened)
			if (c.get() == a) {
				opened.remove(c);
				c.pause().stop().destroy();
				return;
			}
	}

	private ConfigStore config() {
		// A new store on each call, loaded from the saved settings, so every read sees what the
		// screens last wrote.
		ConfigStore c = new ConfigStore(app);
		c.loadConfig();
		return c;
	}

	/** The app's settings as the login screen leaves them for this member, with the track sounds on or off. */
	private void become(Peer p, String trackAlert) {
		// Only these keys are overwritten; an empty trackAlert is stored as N.
		config().upsertConfig(new String[] {"AUTOLOGIN", "LOGINID", "LOGINSEQ", "IMEI", "MINNO", "INSTKEY", "USETRACKALERT"},
				new String[] {"Y", p.id, Integer.toString(p.seq), p.imei, Long.toString(p.min), Long.toString(p.key), trackAlert.isEmpty() ? "N" : trackAlert});
	}

	/** Sends one request in the app's packet form, as Peer p's install, and returns the reply. */
	private byte[] send(Peer p, int tr, int length, Consumer<ByteBuffer> body) throws Exception {
		// The body starts at offset 50, after the header that writeHeader fills in; length is the
		// whole packet size. A negative result is stored as an empty array, which then fails the
		// length check, and idleUntil waits for the background reply.
		ConfigStore c = config();
		c.installKey = p.key;
		c.imei = p.imei;
		// A member that has not logged in yet sends a minNo of 0.
		c.minNo = p.imei.isEmpty() ? 0 : p.min;
		c.loginSeq = p.seq;
		DeviceInfo device = new DeviceInfo(app);
		device.loadAppInfo();
		byte[] buf = new byte[length];
		ByteBuffer b = ByteBuffer.wrap(buf);
		b.position(50);
		body.accept(b);
		device.writeHeader(c, buf, (short) length, (short) tr, (byte) 0);
		byte[][] reply = {null};
		new PacketRequestTask(app, (result, data, message) -> reply[0] = result < 0 ? new byte[0] : data, false, c, device, buf, c.minNo, false).execute();
		assertTrue(TestServer.idleUntil(() -> reply[0] != null));
		assertTrue("TR " + tr + " failed", reply[0].length > 50);
		return reply[0];
	}

	private static void put(ByteBuffer b, String s, int size) {
		// Writes s's bytes in the platform charset, then skips to the end of a size-byte field;
		// the gap keeps the zeros of a new array. s must fit within size bytes.
		byte[] t = s.getBytes();
		b.put(t);
		b.position(b.position() + size - t.length);
	}

	/** Signs up a member (TR 2131) with its own install. */
	private Peer register(String id, long min) throws Exception {
		Peer p = new Peer();
		p.id = id;
		p.min = min;
		// min 821050001230 gives key 5747350008610.
		p.key = min * 7;
		// After the header come: byte 1, int 0, id, password, number, country code and email, then
		// the install key at 376, which fills the packet to 384 bytes.
		byte[] r = send(p, 2131, 384, b -> {
			b.put((byte) 1).putInt(0);
			put(b, id, 50);
			put(b, "pw1234", 50);
			b.putLong(min);
			put(b, "kr", 2);
			put(b, id + "@example.com", 50);
			b.position(376);
			b.putLong(p.key);
		});
		// Sign-up's result is read at byte 51, while login's is read at 50.
		assertEquals(1, r[51]);
		return p;
	}

	/** Logs the member in on its install (TR 2004): the server names the install. */
	private void login(Peer p) throws Exception {
		byte[] r = send(p, 2004, 232, b -> {
			b.put((byte) 1);
			put(b, p.id, 50);
			put(b, "pw1234", 50);
			b.put((byte) 0);
			put(b, "robo", 30);
			b.putLong(p.key);
		});
		assertEquals(1, r[50]);
		// The server's imei comes back in header bytes 11 to 25, trimmed of padding; the login
		// sequence is the int at 51.
		p.imei = new String(r, 11, 15).trim();
		p.seq = ByteBuffer.wrap(r).getInt(51);
	}

	/** Logs the device in, pays its period (the stand-in's test-only call) and starts its reporting to the monitor (TR 3500). */
	private void reportTo(Peer device, Peer admin) throws Exception {
		login(device);
		// The paid period runs from one day ago to 30 days ahead, in Unix seconds.
		server.setPaidPeriod(device.imei, System.currentTimeMillis() / 1000 - 86400, System.currentTimeMillis() / 1000 + 30 * 86400);
		// The device's key goes at 175, and a byte 1 with the monitor's id at 225; the reply's int
		// at 152 is the link number.
		byte[] r = send(device, 3500, 276, b -> {
			put(b, "robo", 30);
			put(b, "15", 30);
			b.put((byte) 1).put((byte) 1).put((byte) 1).put((byte) 0);
			b.position(175);
			b.putLong(device.key);
			b.position(225);
			b.put((byte) 1);
			put(b, admin.id, 50);
		});
		assertEquals(1, r[50]);
		device.link = ByteBuffer.wrap(r).getInt(152);
	}

	/** A link number that is not the monitor's: its own device is not watched by it. */
	private Peer monitorOwnLinkless() {
		Peer p = new Peer();
		p.imei = monitor.imei;
		p.min = monitor.min;
		// The sum of the two devices' links, so links 5 and 6 would give 11; it is sent with the
		// monitor's own imei and number.
		p.link = live.link + route.link;
		return p;
	}

	/** Runs the device's own ReportService as that install; the app then goes back to being the monitor. */
	private ServiceController<ReportService> startReporter(Peer device) throws Exception {
		String trackAlert = config().useTrackAlert;
		// The service starts under the device's settings, so its reports go out as that install.
		become(device, "");
		// One ADMIDLIST entry that names the monitor and carries the device's link.
		config().upsertConfig(new String[] {"ADMIDLIST"}, new String[] {monitor.id + ";Y;0;00000000000000;00000000000000;" + device.link + ";3"});
		ServiceController<ReportService> s = Robolectric.buildService(ReportService.class, new Intent().putExtra("ACTIONTYPE", "REPORTSTART"));
		s.create().startCommand(0, 1);
		// Waits until the server holds a push link for the device before the settings switch back
		// to the monitor.
		assertTrue(TestServer.idleUntil(() -> server.hasPushLink(device.imei)));
		become(monitor, trackAlert);
		config().upsertConfig(new String[] {"ADMIDLIST"}, new String[] {""});
		return s;
	}

	/** Records a route of three points for the route device through the Daum screen's live tracking (mode 4). */
	private void recordRoute() throws Exception {
		// Recorded once; later calls return at once.
		if (routeRecorded) return;
		ServiceController<ReportService> device = startReporter(route);
		try {
			DaumMapActivity d = open(DaumMapActivity.class, trackExtras(route));
			assertEquals(View.GONE, d.findViewById(R.id.linear_loc_admin).getVisibility());
			for (int i = 0; i < 3; i++) {
				// Three points 0.001 apart: 37.400/127.100, 37.401/127.101 and 37.402/127.102.
				double lat = 37.400 + i * 0.001, lng = 127.100 + i * 0.001;
				feed(lat, lng, 0, () -> near(d.reporterLongitude, lng));
				assertEquals(lat, d.reporterMarker.getMapPoint().getMapPointGeoCoord().latitude, 1e-5);
			}
			close(d);
		} finally {
			device.destroy();
		}
		routeRecorded = true;
	}

	private Bundle position(double lng, double lat, byte type, int accuracy, String address) {
		Bundle b = new Bundle();
		b.putInt("VMODE", 2);
		b.putInt("POSTIME", 1700000000);
		// Coordinates are stored as rounded millionths: 127.0276 gives 127027600.
		b.putInt("POSX", (int) Math.round(lng * 1e6));
		b.putInt("POSY", (int) Math.round(lat * 1e6));
		b.putByte("POSTYP", type);
		b.putInt("POSACC", accuracy);
		b.putByte("POSBATT", (byte) 77);
		b.putString("POSADDR", address);
		return b;
	}

	private Bundle trackExtras(Peer device) {
		Bundle b = new Bundle();
		// Mode-4 extras for another member's device: its link as ADMINSEQ, plus its imei and
		// number.
		b.putInt("VMODE", 4);
		b.putBoolean("TRACKREPORTER", true);
		b.putBoolean("ADMINYN", false);
		b.putString("ADMINSEQ", Integer.toString(device.link));
		b.putString("REPOTERIMEI", device.imei);
		b.putString("REPOTERMIN", Long.toString(device.min));
		return b;
	}

	private Bundle routeExtras(Peer device) {
		Bundle b = new Bundle();
		// Mode 3 for today, hours 0 to 24, with POSTYPE 2.
		b.putInt("VMODE", 3);
		b.putString("ADMINSEQ", Integer.toString(device.link));
		b.putString("REPOTERIMEI", device.imei);
		b.putString("REPOTERMIN", Long.toString(device.min));
		b.putString("SELECTDATE", new SimpleDateFormat("yyyyMMdd").format(new Date()));
		b.putInt("STARTHOUR", 0);
		b.putInt("ENDHOUR", 24);
		b.putInt("POSTYPE", 2);
		return b;
	}

	/** Gives GPS fixes at one spot (as the phone's GPS would, once a poll) until the condition holds. */
	private void feed(double lat, double lng, float speed, BooleanSupplier until) throws Exception {
		boolean reached = false;
		// Each poll of idleUntil simulates one more fix, with a fresh time and an elapsed time two
		// seconds past the last; up to three rounds are tried before the test fails.
		for (int round = 0; round < 3 && !reached; round++) reached = TestServer.idleUntil(() -> {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(lat);
			l.setLongitude(lng);
			l.setSpeed(speed);
			l.setAccuracy(5);
			l.setTime(System.currentTimeMillis());
			fixNanos += 2_000_000_000L;
			l.setElapsedRealtimeNanos(fixNanos);
			shadowOf(locations).simulateLocation(l);
			return until.getAsBoolean();
		});
		assertTrue("no fix reached the screen at " + lat + "," + lng, reached);
	}

	private static boolean near(double a, double b) {
		// Equal within 1e-5 degrees.
		return Math.abs(a - b) < 1e-5;
	}

	private com.google.android.gms.maps.model.LatLng camera(GoogleMapActivity g) throws Exception {
		return ((com.google.android.gms.maps.GoogleMap) get(g, "googleMap")).getCameraPosition().target;
	}

	private float zoom(GoogleMapActivity g) throws Exception {
		return ((com.google.android.gms.maps.GoogleMap) get(g, "googleMap")).getCameraPosition().zoom;
	}

	private String sound(GoogleMapActivity g) {
		// An empty string while no player exists; a reflection failure becomes an assertion error,
		// since the BooleanSupplier cannot throw.
		try {
			app.alert.AudioAlertPlayer p = get(g, "trackSound");
			return p == null ? "" : p.filePath;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static String detail(com.naver.maps.map.overlay.Marker m) {
		return ((NaverMapActivity.MarkerTag) m.getTag()).detailText;
	}

	private static String text(Object parent, int id) {
		// The parent may be an activity, a dialog or a view; anything else fails the cast to View.
		View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** A tap on a Naver overlay's view. */
	private static void click(com.naver.maps.map.overlay.Overlay overlay) throws Exception {
		// Idles before, so pending main-thread work has run, and after, so the click's effects are
		// in place; the overlay's view is a private field.
		shadowOf(Looper.getMainLooper()).idle();
		View v = get(overlay, "view");
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Dialog awaitDialog(String title) throws Exception {
		Dialog[] found = {null};
		assertTrue("no dialog " + title, TestServer.idleUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			View t = d == null ? null : d.findViewById(R.id.dialog_title);
			// Only a showing dialog whose title view has exactly this text counts; an older dialog
			// stays the latest until a new one is shown, so polling covers a dialog posted later.
			if (d != null && d.isShowing() && t instanceof TextView && ((TextView) t).getText().toString().equals(title)) found[0] = d;
			return found[0] != null;
		}));
		return found[0];
	}

	/** Opens an androidx popup menu from its anchor and taps the item with this title (or resource name). */
	private static void pickFromPopup(Activity a, int anchor, String item) throws Exception {
		a.findViewById(anchor).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The popup is the latest PopupWindow the application shadow has seen, and its menu list
		// is found inside the content view.
		PopupWindow w = shadowOf(a.getApplication()).getLatestPopupWindow();
		ListView list = find(w.getContentView(), ListView.class);
		// item is matched only as an id resource name in the screen's package, such as naver or
		// traffic; each adapter entry is a MenuItem compared by id.
		int id = a.getResources().getIdentifier(item, "id", a.getPackageName());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.MenuItem m = (android.view.MenuItem) list.getAdapter().getItem(i);
			if (m.getItemId() == id) {
				// performItemClick needs a row view, and a fresh one from the adapter is enough.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no menu item " + item);
	}

	private static <V extends View> V find(View root, Class<V> type) {
		// Depth-first in child order; returns the first match, or null.
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				V v = find(((ViewGroup) root).getChildAt(i), type);
				if (v != null) return v;
			}
		return null;
	}

	/** A field that the screen or the map keeps to itself (static when target is a Class). */
	@SuppressWarnings("unchecked")
	static <T> T get(Object target, String name) throws Exception {
		// The class is searched first and then each superclass, so a field declared by a base
		// class is found, and the nearest declaration wins when names repeat.
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(target instanceof Class ? null : target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		// Thrown only when no class in the chain declares the name.
		throw new NoSuchFieldException(name);
	}
}
