/*
 * Runs under Robolectric against TestServer and checks the packet rules end to end. The
 * server-link tests build request packets the way the screens do, push them through
 * PacketRequestTask with send() and read result codes and fixed reply offsets; one of them swaps
 * in a local socket fixture to reach the error codes. The remaining tests call AppUtils's
 * checksum, CRC, cipher, field reader, validators and formatters directly, then AddressThread with
 * a shadowed Geocoder, then CalendarPickerView's range rule. The server tests share the app's
 * stored settings, so the one that moves the server restores the address in finally.
 */
package com.melbetro.saferi;

import static org.junit.Assert.*;

import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.melbetro.calendar.CalendarPickerView;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.device.DeviceInfo;
import standin.StandInServer;

/** The core rules: the server link (PacketRequestTask, the server setting), AppUtils's rules, the small classes. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
	/**
	 * Robolectric's application; every test and helper here shares its database and stored
	 * settings.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	// ---- the server link ----

	/** One packet through the app's PacketRequestTask: {code, reply}. */
	private Object[] send(ConfigStore cfg, DeviceInfo info, byte[] packet) throws Exception {
		// got[0] stays null until the callback runs, so idleUntil polls on it; the callback's
		// third argument is ignored. cfg.minNo is passed along as well, so updating it after
		// sign-up changes what later sends carry.
		final Object[] got = new Object[2];
		new PacketRequestTask(app, (code, data, err) -> { got[0] = code; got[1] = data; }, false, cfg, info, packet, cfg.minNo, false).execute();
		assertTrue(TestServer.idleUntil(() -> got[0] != null));
		return got;
	}

	/** TR 1001 as IntroActivity.requestLogin builds it (the text form). */
	private static byte[] autoLogin(ConfigStore cfg, DeviceInfo info) {
		// Example: a 100-byte query gives a 105-byte packet whose first short is 105, followed by
		// the byte 8, a zero short and then the query text.
		StringBuilder sb = new StringBuilder();
		info.appendQueryString(cfg, sb, (short) 1001, (byte) 0);
		sb.append("&Brand=" + cfg.model + "&LoginSeq=" + cfg.loginSeq + "&GcmID=" + cfg.gcmId);
		byte[] query = sb.toString().getBytes();
		return ByteBuffer.allocate(5 + query.length).putShort((short) (5 + query.length)).put((byte) 8).putShort((short) 0).put(query).array();
	}

	/** TR 2 as RegisterActivity.requestIdCheck builds it (150 bytes, the id at 50). */
	private static byte[] idCheck(ConfigStore cfg, DeviceInfo info, String id) {
		// The id is copied as id.length() bytes of its default encoding, so ids here must be one
		// byte per character; writeHeader gets the full 150 as the length.
		byte[] out = new byte[150];
		System.arraycopy(id.getBytes(), 0, out, 50, id.length());
		info.writeHeader(cfg, out, (short) out.length, (short) 2, (byte) 0);
		return out;
	}

	/**
	 * A fresh ConfigStore reads the stored settings, so values saved by upsertConfig show up only
	 * in stores loaded afterwards.
	 */
	private ConfigStore loadedConfig() {
		ConfigStore cfg = new ConfigStore(app);
		cfg.loadConfig();
		return cfg;
	}

	@Test
	public void textAndBinaryRequestsGetTheirRepliesPlainAndEncrypted() throws Exception {
		TestServer.start(app);
		ConfigStore cfg = loadedConfig();
		DeviceInfo info = new DeviceInfo(app);
		info.loadAppInfo();
		// Plain first, so the sign-up itself goes out unencrypted.
		cfg.eSendYn = "N";
		// a social sign-up (TR 2131 type 1, the layout of RegisterActivity's) logs this device in
		String id = "core" + (100000 + new Random().nextInt(900000));
		byte[] signUp = new byte[384];
		// Offsets as used here: type byte 1 at 50, a 1 at 265, the phone number 821012345678 as a
		// long at 155, and the id from 55.
		ByteBuffer.wrap(signUp).put(50, (byte) 1).put(265, (byte) 1).putLong(155, 821012345678L);
		System.arraycopy(id.getBytes(), 0, signUp, 55, id.length());
		info.writeHeader(cfg, signUp, (short) signUp.length, (short) 2131, (byte) 0);
		Object[] got = send(cfg, info, signUp);
		assertEquals(0, got[0]);
		// Reply layout read here: the TR code short at 9, the result byte at 51, the 15-byte
		// device id from 11, minNo as a long at 26 and loginSeq as an int at 52. These become the
		// session for the requests below.
		ByteBuffer reply = ByteBuffer.wrap((byte[]) got[1]);
		assertEquals(2131, reply.getShort(9));
		assertEquals(1, reply.get(51));
		cfg.imei = new String((byte[]) got[1], 11, 15).trim();
		cfg.minNo = reply.getLong(26);
		cfg.loginSeq = reply.getInt(52);

		// Each round repeats both request forms, first with eSendYn N and then with Y, so the same
		// session is checked plain and encrypted.
		for (String encrypt : new String[] {"N", "Y"}) {
			cfg.eSendYn = encrypt;
			got = send(cfg, info, autoLogin(cfg, info));
			assertEquals(encrypt, 0, got[0]);
			byte[] data = (byte[]) got[1];
			// The text reply carries its total length in its first short; the text starts after
			// the 5-byte prefix, so length minus 5 bytes are read.
			String text = new String(data, 5, ByteBuffer.wrap(data).getShort(0) - 5);
			assertEquals("1001", AppUtils.getFieldValue("TRCODE", text));
			assertEquals(Long.toString(cfg.minNo), AppUtils.getFieldValue("MINNO", text));

			got = send(cfg, info, idCheck(cfg, info, id));
			assertEquals(encrypt, 0, got[0]);
			data = (byte[]) got[1];
			// The TR code is rebuilt from two bytes. A 2 at offset 50 means the id is taken, which
			// holds because this test just signed it up.
			assertEquals(2, data[9] << 8 | data[10]);
			assertEquals("the id is taken", 2, data[50]);
			assertEquals("the server read it encrypted", encrypt.equals("Y") ? 1 : 0, data[38]);
		}
	}

	@Test
	public void theServerSettingMovesTheNextRequestAndBadRepliesGiveErrorCodes() throws Exception {
		StandInServer server = TestServer.start(app);
		// a fixture for the error paths: answers a wrong checksum, then a length under 50
		ServerSocket fixture = null;
		// Scans upward from a random port between 20000 and 31999 until one binds on loopback; a
		// bind failure past 32766 is rethrown instead of looping on.
		for (int port = 20000 + new Random().nextInt(12000); fixture == null; port++)
			try { fixture = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1")); } catch (IOException e) { if (port > 32766) throw e; }
		final ServerSocket listener = fixture;
		// The first reply is a full 50-byte frame that PacketRequestTask rejects with -7; the
		// second, a bare length of 16, gets -4.
		byte[] badChecksum = new byte[50];
		badChecksum[1] = 50; badChecksum[2] = 0x10; badChecksum[3] = 0x12; badChecksum[4] = 0x34;
		final List<byte[]> replies = Arrays.asList(badChecksum, new byte[] {0, 16});
		final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
		// The fixture answers one connection per reply, in order. It reads the two-byte length,
		// then reads the rest into the same array from offset 2, so the recorded request keeps
		// zeros where the length was.
		Thread answer = new Thread(() -> {
			for (byte[] r : replies) {
				try (Socket s = listener.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					byte[] request = new byte[in.readUnsignedShort()];
					in.readFully(request, 2, request.length - 2);
					received.add(request);
					s.getOutputStream().write(r);
				} catch (IOException e) { return; }
			}
		});
		answer.start();
		try {
			ConfigStore cfg = loadedConfig();
			DeviceInfo info = new DeviceInfo(app);
			info.loadAppInfo();
			cfg.eSendYn = "N";
			// Still pointed at TestServer: the call succeeds and the fixture sees nothing.
			assertEquals(0, send(cfg, info, idCheck(cfg, info, "someone"))[0]);
			assertTrue(received.isEmpty());

			// as the developer switches do: the new SVRIP/SVRPORT are stored, the next screen loads them
			cfg.upsertConfig(new String[] {"SVRIP", "SVRPORT"}, new String[] {"localhost", Integer.toString(listener.getLocalPort())});
			// Reloaded so the new address is read; the old cfg would still hold TestServer's.
			cfg = loadedConfig();
			cfg.eSendYn = "N";
			assertEquals(-7, send(cfg, info, idCheck(cfg, info, "someone"))[0]);
			assertEquals(1, received.size());
			// The request reached the fixture intact: its TR code at offset 9 is the id check's 2.
			assertEquals(2, ByteBuffer.wrap(received.get(0)).getShort(9));
			assertEquals(-4, send(cfg, info, idCheck(cfg, info, "someone"))[0]);
		} finally {
			// Closing the listener makes a waiting accept throw, which ends the fixture thread;
			// pointApp puts the app back on TestServer for the other tests.
			listener.close();
			TestServer.pointApp(app, "127.0.0.1", server.getPort());
		}
	}

	// ---- AppUtils's rules ----

	@Test
	public void packetRulesChecksumCrcCipherAndFieldReader() {
		// checksum sums bytes as unsigned values from offset 5 up to the given length: here 55
		// bytes of 0xFF give 55 × 255 = 14025.
		byte[] ff = new byte[60];
		Arrays.fill(ff, (byte) 0xFF);
		assertEquals(55 * 255, AppUtils.checksum(ff, 60, 5));
		// The usual nine-digit CRC check string, run once from a start value of 0 and once from
		// 0xFFFF.
		byte[] check = "123456789".getBytes();
		assertEquals(0x31C3, AppUtils.calcCrc(check, 9, 0));
		assertEquals(0x29B1, AppUtils.calcCrc(check, 9, 0xFFFF));

		// A 60-byte packet: length 60 in the first short, 0x10 at offset 2, and bytes 5 to 59 each
		// holding their own index.
		byte[] plain = new byte[60];
		for (int i = 5; i < 60; i++) plain[i] = (byte) i;
		ByteBuffer.wrap(plain).putShort((short) 60).put((byte) 0x10);
		byte[] sealed = new byte[120], opened = new byte[120];
		// Sealing grows 60 bytes to 88, writes 88 as the new length, turns the byte at 2 from 0x10
		// into 0x11 and changes the body from 17 on. Opening with the same key gives back 60, the
		// 0x10 and the body.
		assertEquals(88, AppUtils.encrypt(plain, 60, sealed, "key-one"));
		assertEquals(88, ByteBuffer.wrap(sealed).getShort(0));
		assertEquals(0x11, sealed[2]);
		assertFalse(Arrays.equals(Arrays.copyOfRange(plain, 17, 60), Arrays.copyOfRange(sealed, 17, 60)));
		assertEquals(60, AppUtils.decrypt(sealed, 88, opened, "key-one"));
		assertEquals(0x10, opened[2]);
		assertArrayEquals(Arrays.copyOfRange(plain, 5, 60), Arrays.copyOfRange(opened, 5, 60));
		// lastError is cleared first, so the assertion proves the failed decrypt set it; a wrong
		// key returns -1.
		AppUtils.lastError = "";
		assertEquals(-1, AppUtils.decrypt(sealed, 88, opened, "key-two"));
		assertNotEquals("", AppUtils.lastError);

		// Fields are key=value pairs joined by &, with trailing NULs as in a fixed-size reply.
		// Keys match whole: NO is not found inside MINNO and yields an empty string, and RESULT's
		// value comes back without the NULs.
		String text = "SESSIONID=1&TRCODE=1001&MINNO=821012345678&RESULT=N\0\0";
		assertEquals("1001", AppUtils.getFieldValue("TRCODE", text));
		assertEquals("821012345678", AppUtils.getFieldValue("MINNO", text));
		assertEquals("N", AppUtils.getFieldValue("RESULT", text));
		assertEquals("", AppUtils.getFieldValue("NO", text));
	}

	@Test
	public void validatorsGiveEachRulesMessage() {
		// Each checker returns the message of the first rule broken, or an empty string when all
		// pass. A lone space counts as no id, abc is too short and _ is refused; a 5-character
		// password is too short and a space is refused. An e-mail needs a dotted domain. A phone
		// number may hold digits, dashes, spaces and a leading + but no letters, and 010-12 is too
		// short.
		assertEquals(app.getString(R.string.comm_alert_id_input), AppUtils.checkId(" ", app));
		assertEquals(app.getString(R.string.comm_alert_id_length), AppUtils.checkId("abc", app));
		assertEquals(app.getString(R.string.comm_alert_id_char), AppUtils.checkId("abc_d", app));
		assertEquals("", AppUtils.checkId("kim2024", app));
		assertEquals(app.getString(R.string.comm_alert_pw_input), AppUtils.checkPassword("", app));
		assertEquals(app.getString(R.string.comm_alert_pw_length), AppUtils.checkPassword("12345", app));
		assertEquals(app.getString(R.string.comm_alert_pw_char), AppUtils.checkPassword("pass word", app));
		assertEquals("", AppUtils.checkPassword("pa$$w0rd", app));
		assertEquals(app.getString(R.string.comm_alert_email_input), AppUtils.checkEmail("", app));
		assertEquals(app.getString(R.string.comm_alert_email_wrong), AppUtils.checkEmail("kim@example", app));
		assertEquals("", AppUtils.checkEmail("kim@example.com", app));
		assertEquals(app.getString(R.string.comm_alert_min_input), AppUtils.checkPhoneNumber("", app));
		assertEquals(app.getString(R.string.comm_alert_min_wrong), AppUtils.checkPhoneNumber("010-12", app));
		assertEquals(app.getString(R.string.comm_alert_min_wrong), AppUtils.checkPhoneNumber("010-1234-567a", app));
		assertEquals("", AppUtils.checkPhoneNumber("010-1234-5678", app));
		assertEquals("", AppUtils.checkPhoneNumber("+1 202-555-0123", app));
	}

	@Test
	public void dateAndPhoneFormsThatTheScreensShow() {
		// The default zone is saved and restored in finally, so the Seoul zone cannot leak into
		// other tests; the seconds value comes out as a 14-digit string running from year to
		// second.
		TimeZone zone = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
			assertEquals("20231115071320", AppUtils.toDateTimeString(1700000000));
		} finally {
			TimeZone.setDefault(zone);
		}
		// The stored number 821012345678 carries the 82 prefix; for Korea it prints as
		// 010-1234-5678 with dashes or as 01012345678 without. toInternationalNumber reverses
		// that, putting 82 in place of the leading 0.
		assertEquals("010-1234-5678", AppUtils.formatPhoneNumber(app, "kr", 821012345678L, true));
		assertEquals("01012345678", AppUtils.formatPhoneNumber(app, "kr", 821012345678L, false));
		assertEquals("821012345678", AppUtils.toInternationalNumber("01012345678", "82"));
		assertEquals("+1 202-555-0123", AppUtils.formatPhoneNumber(app, "us", 12025550123L, true));
		// An unformatted US number already carries its country code, so the 82 given is not added
		// and 12025550123 comes back unchanged.
		assertEquals("12025550123", AppUtils.toInternationalNumber(AppUtils.formatPhoneNumber(app, "us", 12025550123L, false), "82"));
	}

	// ---- the small classes ----

	@Test
	public void writeLogAppendsToTheLogFileThatTheLogScreenLists() throws Exception {
		((SaferiApplication) app).writeLog("[TEST]first line");
		((SaferiApplication) app).writeLog("[TEST]second line");
		// writeLog files live under Logs in the app's external files dir. The file holding the
		// first line is the one checked, and both lines must end with a newline, in the order
		// written.
		String log = "";
		for (File f : new File(app.getExternalFilesDir(null), "Logs").listFiles()) {
			String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			if (text.contains("[TEST]first line")) log = text;
		}
		assertTrue(log, log.indexOf("[TEST]first line\n") >= 0 && log.indexOf("[TEST]second line\n") > log.indexOf("[TEST]first line"));
	}

	/** A geocoder that knows one address, and what it was asked. */
	@Implements(Geocoder.class)
	public static class OneAddressGeocoder {
		/**
		 * Static fields record the last coordinates asked for; isPresent returns true, so the
		 * geocoder counts as available.
		 */
		static double askedLat, askedLng;
		@Implementation protected static boolean isPresent() { return true; }
		@Implementation protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			askedLat = latitude;
			askedLng = longitude;
			Address a = new Address(Locale.KOREA);
			a.setAddressLine(0, "110 Sejong-daero");
			a.setAddressLine(1, "Jung-gu, Seoul");
			return Collections.singletonList(a);
		}
	}

	/**
	 * AddressThread takes longitude, then latitude, in millionths: 126978000 and 37566000 reach
	 * the geocoder as 126.978 and 37.566. Its reply has what 10, arg1 set to the index 7, and an
	 * AddressRequest carrying the mode 2, an empty log and the address lines joined by one space.
	 */
	@Test
	@Config(shadows = OneAddressGeocoder.class)
	public void addressThreadPostsTheGeocodersAddressForItsIndex() throws Exception {
		final Message[] got = new Message[1];
		// Message.obtain(msg) copies the message, because the looper recycles the original once
		// the callback returns.
		Handler handler = new Handler(Looper.getMainLooper(), msg -> { got[0] = Message.obtain(msg); return true; });
		new AddressThread(app, handler, (byte) 2, 7, 126978000, 37566000, 300).start();
		assertTrue(TestServer.idleUntil(() -> got[0] != null));
		assertEquals(10, got[0].what);
		assertEquals(7, got[0].arg1);
		AddressRequest result = (AddressRequest) got[0].obj;
		assertEquals("110 Sejong-daero Jung-gu, Seoul", result.address);
		assertEquals(2, result.mode);
		assertEquals("", result.log);
		assertEquals(37.566, OneAddressGeocoder.askedLat, 1e-9);
		assertEquals(126.978, OneAddressGeocoder.askedLng, 1e-9);
	}

	/**
	 * Depth-first search for the view whose tag equals the day, as the calendar tags its day
	 * cells; returns null when none matches.
	 */
	private static View dayCell(View v, Date day) {
		if (day.equals(v.getTag())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = dayCell(((ViewGroup) v).getChildAt(i), day);
				if (found != null) return found;
			}
		return null;
	}

	/**
	 * The range includes min and excludes max. Selecting max throws IllegalArgumentException,
	 * clicking a day before min leaves min selected, and clicking a day inside the range selects
	 * it.
	 */
	@Test
	public void calendarRefusesADateOutsideItsRange() {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the time fields, so every date is at midnight and compares equal to the
		// view's day tags.
		c.clear();
		c.set(2024, Calendar.MARCH, 10);
		Date min = c.getTime();
		c.set(2024, Calendar.MARCH, 5);
		Date before = c.getTime();
		c.set(2024, Calendar.MARCH, 12);
		Date inside = c.getTime();
		c.set(2024, Calendar.MARCH, 20);
		Date max = c.getTime();
		CalendarPickerView view = new CalendarPickerView(app);
		view.init(min, max).withSelectedDate(inside);
		assertEquals(inside, view.getSelectedDate());
		try {
			view.init(min, max).withSelectedDate(max);
			fail("the last day is outside the range");
		} catch (IllegalArgumentException expected) { }
		view.init(min, max).withSelectedDate(min);
		dayCell(view, before).performClick();
		assertEquals(min, view.getSelectedDate());
		dayCell(view, inside).performClick();
		assertEquals(inside, view.getSelectedDate());
	}
}
