/*
 * Collects the app's helpers, all static, plus three shared fields: lastError, which encrypt and
 * decrypt set on failure and init clears, and the server host and port, which getServerAddress and
 * getWebBaseUrl read. The packet helpers share one layout: a 5-byte plain head (length in bytes 0
 * and 1, flags in byte 2, checksum in bytes 3 and 4) followed by a body that encrypt seals with
 * AES/GCM and decrypt opens. The permission and setting queries return 1 or 2, and getDeviceState
 * folds them into one bit mask. The remaining methods are single-purpose conversions, input
 * checks, intent openers and log writers with no shared state.
 */
package com.melbetro.saferi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.device.DeviceInfo;
import dialog.CustomDialog;

/**
 * The app's static utilities: the packet rules shared with the server, the server host,
 * number/date/text helpers, input rules, device states, dialogs, openers, logging and locations.
 */
public class AppUtils {

	// Text of the last packet-rule failure (encrypt, decrypt), for the callers' logs.
	public static String lastError = "";
	// The server that the app's settings hold (SVRIP, SVRPORT): ConfigStore sets these when it
	// loads or stores them.
	public static String serverHost = "";
	/**
	 * 0 means no port, and getWebBaseUrl then leaves it out of the URL.
	 */
	public static int serverPort = 0;

	//==============================================================================================
	// Start-up
	//==============================================================================================

	// Called first in every onCreate: clears the state left by the last packet rule.
	public static void init() {
		lastError = "";
	}

	//==============================================================================================
	// Packet rules shared with the server
	//==============================================================================================

	// Sum of the unsigned bytes buf[start..len); callers put its low 16 bits in bytes 3 and 4.
	public static int checksum(byte[] buf, int len, int start) {
		int sum = 0;
		// Bytes are added unsigned and the loop also stops at the array's end: bytes 0xFF and 0x01
		// give 256.
		for (int i = start; i < len && i < buf.length; i++) sum += buf[i] & 0xFF;
		return sum;
	}

	// CRC-16/CCITT (poly 0x1021, MSB first) of data[0..len) from init.
	public static int calcCrc(byte[] data, int len, int init) {
		// Only the low 16 bits of init are used, and for len 0 that value is returned as it is.
		int crc = init & 0xFFFF;
		for (int i = 0; i < len; i++) {
			// Each byte goes into the top 8 bits, and the inner loop shifts it out one bit at a
			// time.
			crc ^= (data[i] & 0xFF) << 8;
			// When the top bit is set, the shift is followed by XOR with the polynomial; the mask
			// keeps the value to 16 bits.
			for (int b = 0; b < 8; b++) crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
		}
		return crc;
	}

	// AES-128 key: the first 16 bytes of SHA-256 of the key text.
	private static SecretKeySpec packetKey(String key) throws Exception {
		// Both sides derive the same key from the same text; SHA-256 gives 32 bytes, and only the
		// first 16 are used.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		return new SecretKeySpec(hash, 0, 16, "AES");
	}

	// Encrypts src[0..len) into dst: [0..1] new length (len+28), [2] flags|0x01, [3..4] 0,
	// [5..17) IV, [17..] AES/GCM ciphertext and tag of src[5..len). Returns the new length or -1.
	public static int encrypt(byte[] src, int len, byte[] dst, String key) {
		try {
			// The 5 head bytes stay in the clear, so a packet must have at least those; the 28
			// extra bytes are the 12-byte IV and the 16-byte tag.
			if (len < 5 || dst.length < len + 28) { lastError = "buffer too small"; return -1; }
			byte[] iv = new byte[12];
			// A fresh random IV for each packet, as GCM needs a different IV every time the same
			// key is used.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, packetKey(key), new GCMParameterSpec(128, iv));
			// Only the body after the 5-byte head is sealed.
			byte[] sealed = cipher.doFinal(src, 5, len - 5);
			// For len 60 the body is 55 bytes, sealed to 71 with the tag, so size is 17 + 71 = 88,
			// that is len + 28.
			int size = 17 + sealed.length;
			// The length goes big-endian into bytes 0 and 1, flag bit 0x01 marks the packet as
			// encrypted, and the checksum slot is zeroed.
			dst[0] = (byte) (size >> 8); dst[1] = (byte) size; dst[2] = (byte) (src[2] | 0x01); dst[3] = 0; dst[4] = 0;
			System.arraycopy(iv, 0, dst, 5, 12);
			System.arraycopy(sealed, 0, dst, 17, sealed.length);
			return size;
		} catch (Exception e) {
			lastError = e.toString();
			return -1;
		}
	}

	// The inverse of encrypt: returns len-28 with the plain packet in dst, or -1 on a short input
	// or a bad tag (wrong key).
	public static int decrypt(byte[] src, int len, byte[] dst, String key) {
		try {
			// 33 is the 17 bytes of head and IV plus the 16-byte tag, the size of a packet with an
			// empty body.
			if (len < 33) { lastError = "packet too short"; return -1; }
			if (dst.length < len - 28) { lastError = "buffer too small"; return -1; }
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The IV is read from bytes 5 to 16, where encrypt put it.
			cipher.init(Cipher.DECRYPT_MODE, packetKey(key), new GCMParameterSpec(128, src, 5, 12));
			// doFinal checks the tag and throws when it does not match, which the catch turns into
			// -1.
			byte[] plain = cipher.doFinal(src, 17, len - 17);
			// For len 88 the plain body is 88 - 33 = 55 bytes, so size is 60.
			int size = 5 + plain.length;
			// Clears the encrypted flag and the checksum slot in the rebuilt head.
			dst[0] = (byte) (size >> 8); dst[1] = (byte) size; dst[2] = (byte) (src[2] & ~0x01); dst[3] = 0; dst[4] = 0;
			System.arraycopy(plain, 0, dst, 5, plain.length);
			return size;
		} catch (Exception e) {
			lastError = e.toString();
			return -1;
		}
	}

	// Value of name in "NAME=value&NAME=value" text; "" when absent.
	public static String getFieldValue(String name, String text) {
		if (text == null) return "";
		for (String field : text.split("&")) {
			// Fields with no '=' or an empty name are skipped, and the first matching name wins;
			// the value keeps any later '=', so "A=x=y" with "A" gives "x=y".
			int eq = field.indexOf('=');
			if (eq > 0 && field.substring(0, eq).trim().equals(name)) return field.substring(eq + 1).trim();
		}
		return "";
	}

	// Reads into buf from off until len bytes are in or the stream ends; returns the count read.
	public static int readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
		int count = 0;
		while (count < len) {
			int n = in.read(buf, off + count, len - count);
			// A count below len is returned only when the stream ended early, so callers compare
			// it with len.
			if (n == -1) break;
			count += n;
		}
		return count;
	}

	//==============================================================================================
	// Server host and web pages
	//==============================================================================================

	// The host every connection goes to: the one the app's settings hold, whatever the MIN.
	public static String getServerAddress(long min) {
		return serverHost;
	}

	// Web base URL on the packet server's host and port, with the language as the first path
	// part; no trailing "/".
	public static String getWebBaseUrl(String host, String languageCode) {
		String url = "http://" + host + (serverPort > 0 ? ":" + serverPort : "");
		if (languageCode != null && !languageCode.equals("")) url += "/" + languageCode;
		return url;
	}

	// Opens a page in the app's BrowserActivity.
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(context, BrowserActivity.class);
		intent.putExtra("URL", url);
		// Starting an activity from a context that is not an activity needs a new task.
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	// Opens a page outside the app.
	public static void openExternalUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			// With no app to open the link, the error is written to the log instead of crashing
			// the screen.
			reportError(context, "openExternalUrl:" + e.toString(), "");
		}
	}

	// Opens the payment screen that the pay type names for the target device: 2 Google Play
	// billing, otherwise the web payment page.
	public static void openPayment(Context context, byte payType, String ownImei, long ownMin, String targetImei, long targetMin,
			String countryCode, String serverIp, String languageCode) {
		// Pay type 2 opens GoogleBillActivity, any other opens ManagePeriodPayActivity; the IMEI
		// and MIN extras are the target device's.
		Intent intent = new Intent(context, payType == 2 ? GoogleBillActivity.class : ManagePeriodPayActivity.class);
		intent.putExtra("IMEI", targetImei);
		intent.putExtra("MIN", targetMin);
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	// Posts a file as multipart form data (part "upfile", file name remoteName). 0 on HTTP 200,
	// otherwise the HTTP status.
	public static int uploadFile(String localPath, String url, String remoteName) throws IOException {
		// The boundary marks where the part ends, so it must not occur in the file; the time
		// suffix makes a new one for each upload.
		String boundary = "*****" + System.currentTimeMillis();
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(con.getOutputStream());
			out.writeBytes("--" + boundary + "\r\n");
			out.writeBytes("Content-Disposition: form-data; name=\"upfile\";filename=\"" + remoteName + "\"\r\n");
			out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
			InputStream in = new FileInputStream(localPath);
			try {
				byte[] buf = new byte[8192];
				// The file is copied in 8 KB chunks.
				for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			} finally {
				in.close();
			}
			// The closing boundary ends with "--", which ends the body.
			out.writeBytes("\r\n--" + boundary + "--\r\n");
			out.close();
			// Reading the response code sends the request and waits for the server's answer.
			int code = con.getResponseCode();
			return code == HttpURLConnection.HTTP_OK ? 0 : code;
		} finally {
			// The connection is released even when a write fails; the IOException still reaches
			// the caller.
			con.disconnect();
		}
	}

	//==============================================================================================
	// Logging
	//==============================================================================================

	// Writes an error and its stack to the app's log.
	public static void reportError(Context context, String message, String stack) {
		Context app = context.getApplicationContext();
		// Nothing is written when the application object is not SaferiApplication.
		if (app instanceof SaferiApplication)
			((SaferiApplication) app).writeLog("[ERROR]" + message + ((stack == null || stack.equals("")) ? "" : "\n" + stack));
	}

	// Records an event of this install (1 config created, 2 usage permission date, 5 settings
	// check shown) in the app's log.
	public static void recordEvent(Context context, long installKey, byte event, String text) {
		Context app = context.getApplicationContext();
		if (app instanceof SaferiApplication)
			((SaferiApplication) app).writeLog(String.format(Locale.US, "[EVENT]INSTKEY[%d] EVENT[%d] %s", installKey, event, text));
	}

	public static String stackTraceToString(StackTraceElement[] stack) {
		StringBuilder sb = new StringBuilder();
		// One tab-indented "at" line per frame; a null stack gives "".
		if (stack != null) for (StackTraceElement e : stack) sb.append("\tat ").append(e.toString()).append("\n");
		return sb.toString();
	}

	// Saves a crash in its own file under Logs/ (crash_yyyyMMdd.txt).
	public static void saveCrashLog(Context context, String message, String stack) throws IOException {
		new FileLogger(context, "crash").write(message + "\n" + stack);
	}

	//==============================================================================================
	// Dialogs
	//==============================================================================================

	// Shows the server's information text in a dialog; with finish, closing it closes the screen.
	public static void showMessage(Context context, String message, final boolean finish) {
		// A dialog needs a live activity window, so other contexts and closing screens get a
		// toast.
		if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			return;
		}
		final Activity activity = (Activity) context;
		final CustomDialog dialog = new CustomDialog(activity);
		dialog.setTitle(activity.getString(R.string.app_name));
		dialog.setMessage(message);
		dialog.setPositiveButton(activity.getString(R.string.comm_diag_ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (finish) activity.finish();
			}
		});
		// With finish set the dialog cannot be dismissed by back or an outside tap, so only OK
		// closes it, and the screen with it.
		dialog.setCancelable(!finish);
		dialog.show();
	}

	//==============================================================================================
	// Text
	//==============================================================================================

	public static CharSequence fromHtml(String html) {
		if (html == null) return "";
		// From API 24 fromHtml takes a mode; the older call is used below that.
		if (Build.VERSION.SDK_INT >= 24) return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		return Html.fromHtml(html);
	}

	// A string resource with HTML marks, line breaks kept.
	public static CharSequence getStyledText(Context context, int resId) {
		CharSequence text = context.getText(resId);
		// Text that already carries styles is returned as it is; plain text has its line breaks
		// turned into <br>, because HTML would merge them.
		if (text instanceof Spanned) return text;
		return fromHtml(text.toString().replace("\n", "<br>"));
	}

	// The service period text ("start ~ end") in bold; other texts as they are.
	public static CharSequence formatServicePeriod(String text) {
		if (text == null) return "";
		if (!text.contains(" ~ ")) return text.trim();
		// htmlEncode makes characters such as < and & show as text inside the bold tag.
		return fromHtml("<b>" + TextUtils.htmlEncode(text.trim()) + "</b>");
	}

	//==============================================================================================
	// Numbers, dates, distances
	//==============================================================================================

	public static int toUnsigned(byte value) {
		// (byte) -56 gives 200.
		return value & 0xFF;
	}

	public static int toUnsigned(short value) {
		// (short) -1 gives 65535.
		return value & 0xFFFF;
	}

	// Difference of two coordinates in micro-degrees.
	public static int coordDistance(int a, int b) {
		// The result is in micro-degrees, not metres: 37500000 and 37400000 give 100000.
		return Math.abs(a - b);
	}

	// Speed in 0.1 m/s to km/h.
	public static int convertSpeed(short tenthsPerSecond) {
		// 1 m/s is 3.6 km/h, so each tenth is 0.36: 100 (10 m/s) gives 36 km/h.
		return Math.round(tenthsPerSecond * 0.36f);
	}

	// Unix seconds as local "yyyyMMddHHmmss".
	public static String toDateTimeString(int seconds) {
		// Multiplied as long so large second counts do not overflow int; the date is formatted in
		// the default time zone.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(seconds * 1000L));
	}

	// Short "time ago" text from then to now (unix seconds).
	public static String formatElapsed(Context context, int then, int now) {
		// A then in the future counts as 0; 7200 seconds gives 2 hours, and each unit is rounded
		// down.
		int d = Math.max(0, now - then);
		if (d < 60) return context.getString(R.string.comm_txt_elapsed_now);
		if (d < 3600) return context.getString(R.string.comm_txt_elapsed_min, d / 60);
		if (d < 86400) return context.getString(R.string.comm_txt_elapsed_hour, d / 3600);
		return context.getString(R.string.comm_txt_elapsed_day, d / 86400);
	}

	// Time left from now to end (unix seconds) in days, hours or minutes.
	public static String getRemainingPeriodText(Context context, int end, int now) {
		// An end already passed gives 0 minutes; 90000 seconds gives 1 day, rounded down.
		int d = Math.max(0, end - now);
		if (d >= 86400) return context.getString(R.string.comm_txt_remain_day, d / 86400);
		if (d >= 3600) return context.getString(R.string.comm_txt_remain_hour, d / 3600);
		return context.getString(R.string.comm_txt_remain_min, d / 60);
	}

	//==============================================================================================
	// Phone numbers
	//==============================================================================================

	// A MIN (international digits, e.g. 821012345678) for the user's country (ISO code): display
	// true gives the shown form ("010-1234-5678", "+1 202-555-0123"), false the dial form with
	// digits only ("01012345678", "+12025550123"), which toInternationalNumber turns back.
	public static String formatPhoneNumber(Context context, String countryCode, long min, boolean display) {
		// Zero or negative numbers are returned as plain digits, without formatting.
		if (min <= 0) return Long.toString(min);
		String iso = (countryCode == null) ? "" : countryCode.toUpperCase(Locale.US);
		String text = null;
		// Any failure of the formatter leaves the raw "+min" form.
		try { text = PhoneNumberUtils.formatNumber("+" + min, iso); } catch (Throwable e) { }
		if (text == null) text = "+" + min;
		if (display) return text;
		// The dial form keeps a leading "+" only when the formatted text has one, then drops every
		// non-digit.
		return (text.startsWith("+") ? "+" : "") + text.replaceAll("[^0-9]", "");
	}

	// A typed number and the country's dial code to international digits: "010-1234-5678" and
	// "82" give "821012345678"; a number typed with "+" keeps its own code.
	public static String toInternationalNumber(String number, String dialCode) {
		String digits = number.replaceAll("[^0-9]", "");
		// A number typed with "+" is returned as its digits without dialCode.
		if (number.trim().startsWith("+")) return digits;
		// Only one leading trunk 0 is dropped; a null dialCode leaves the digits alone.
		if (digits.startsWith("0")) digits = digits.substring(1);
		return (dialCode == null ? "" : dialCode) + digits;
	}

	//==============================================================================================
	// Input rules: "" when the input is accepted, else the message to show
	//==============================================================================================

	// 4 to 20 English letters and digits, or the e-mail address that a Google account's id is.
	public static String checkId(String id, Context context) {
		if (id == null || id.trim().equals("")) return context.getString(R.string.comm_alert_id_input);
		// A valid e-mail is accepted before the length rule, so such an id may be longer than 20
		// characters.
		if (id.contains("@") && checkEmail(id, context).equals("")) return "";
		if (id.length() < 4 || id.length() > 20) return context.getString(R.string.comm_alert_id_length);
		// Letters are ASCII only, so accented or Korean letters are refused.
		if (!id.matches("[A-Za-z0-9]+")) return context.getString(R.string.comm_alert_id_char);
		return "";
	}

	// 6 to 20 printable ASCII characters without spaces.
	public static String checkPassword(String password, Context context) {
		if (password == null || password.equals("")) return context.getString(R.string.comm_alert_pw_input);
		if (password.length() < 6 || password.length() > 20) return context.getString(R.string.comm_alert_pw_length);
		// The range 0x21 to 0x7E leaves out the space (0x20) and everything outside ASCII.
		if (!password.matches("[\\x21-\\x7E]+")) return context.getString(R.string.comm_alert_pw_char);
		return "";
	}

	// name@domain.tld, at most 50 characters (the packet field).
	public static String checkEmail(String email, Context context) {
		if (email == null || email.trim().equals("")) return context.getString(R.string.comm_alert_email_input);
		// The domain must end in a dot and at least two letters.
		if (email.length() > 50 || !email.matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}"))
			return context.getString(R.string.comm_alert_email_wrong);
		return "";
	}

	// Digits with optional "-" or spaces and an optional leading "+", 7 to 15 digits.
	public static String checkPhoneNumber(String number, Context context) {
		if (number == null || number.trim().equals("")) return context.getString(R.string.comm_alert_min_input);
		String text = number.trim();
		int digits = text.replaceAll("[^0-9]", "").length();
		// "+82 10-1234-5678" passes with 12 digits; a "+" anywhere but the start, or letters, fail
		// the pattern.
		if (!text.matches("\\+?[0-9][0-9 -]*") || digits < 7 || digits > 15) return context.getString(R.string.comm_alert_min_wrong);
		return "";
	}

	//==============================================================================================
	// Device
	//==============================================================================================

	// Emulators and SDK images are not supported.
	public static boolean isUnsupportedDevice() {
		// String.valueOf turns a missing Build field into "null", so the checks never meet a null.
		String fp = String.valueOf(Build.FINGERPRINT), model = String.valueOf(Build.MODEL), product = String.valueOf(Build.PRODUCT);
		return fp.startsWith("generic") || fp.startsWith("unknown") || model.contains("google_sdk") || model.contains("Emulator")
				|| model.contains("Android SDK built for") || String.valueOf(Build.MANUFACTURER).contains("Genymotion")
				|| (String.valueOf(Build.BRAND).startsWith("generic") && String.valueOf(Build.DEVICE).startsWith("generic"))
				|| product.equals("google_sdk") || product.startsWith("sdk") || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
	}

	// The version code the stored settings are at after migration: the installed one when apply
	// and it is newer, else the stored one.
	public static int migrateConfig(Context context, short storedVersionCode, boolean apply) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Both codes are compared as short values, the type the stored settings keep.
			int current = (Build.VERSION.SDK_INT >= 28) ? (short) info.getLongVersionCode() : (short) info.versionCode;
			// Stored 10 and installed 12 give 12 when apply is set and 10 when it is not; a lookup
			// failure keeps the stored code.
			return (apply && current > storedVersionCode) ? current : storedVersionCode;
		} catch (Exception e) {
			return storedVersionCode;
		}
	}

	public static boolean isSamsungDevice(Context context) {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	// True when the ringer is silent or vibrate.
	public static boolean isSilentMode(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Both vibrate and silent count; a missing audio service gives false.
		return am != null && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// "o" when ONE store (or a carrier store it replaced) installed the app, else "g" (Play).
	public static String getStoreType(Context context) {
		String installer = null;
		try {
			PackageManager pm = context.getPackageManager();
			// API 30 added getInstallSourceInfo; older versions use the earlier getter, and any
			// exception leaves the installer null, which gives "g".
			installer = (Build.VERSION.SDK_INT >= 30) ? pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName()
					: pm.getInstallerPackageName(context.getPackageName());
		} catch (Exception e) { }
		if (installer != null && (installer.startsWith("com.skt.skaf") || installer.startsWith("com.kt.olleh")
				|| installer.equals("com.lguplus.appstore") || installer.equals("android.lgt.appstore"))) return "o";
		return "g";
	}

	// Obfuscated account id for billing: SHA-256 of the IMEI in hex.
	public static String toAccountId(String imei) {
		try {
			StringBuilder sb = new StringBuilder();
			// Lowercase hex, two characters per byte, 64 characters in all; a failure gives "".
			for (byte b : MessageDigest.getInstance("SHA-256").digest(imei.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	// Report settings of this device as bits (0 = all ready): 1 power saver on, 2 background data
	// restricted, 4 hibernation not excluded, 8 no background location, 16 battery optimised.
	public static byte getDeviceState(Context context) {
		int state = 0;
		if (getPowerSaveState(context) == 1) state |= 1;
		if (getBackgroundDataState(context) == 1) state |= 2;
		if (getHibernationState(context) == 2) state |= 4;
		if (getBackgroundLocationState(context) == 2) state |= 8;
		// The bits can be combined: power saver on and no background location give 1 | 8 = 9; the
		// largest value, 31, fits in the byte.
		if (getBatteryStatus(context) == 2) state |= 16;
		return (byte) state;
	}

	// File path of a picked content: the file itself when readable, else a copy in the cache
	// folder; "" when it can't be read.
	public static String getRealPath(Context context, Uri uri) {
		if (uri == null) return "";
		// A file URI already names a path.
		if ("file".equals(uri.getScheme())) return uri.getPath();
		String name = uri.getLastPathSegment();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// The DATA column may be absent or point to a file this app cannot read, so the
				// path is used only when it is readable.
				int col = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				String path = (col >= 0) ? cursor.getString(col) : null;
				if (path != null && new File(path).canRead()) return path;
				col = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				// The display name replaces the URI's last segment as the name of the copy.
				if (col >= 0 && cursor.getString(col) != null) name = cursor.getString(col);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) cursor.close();
		}
		try {
			// getFileName strips any folders so the copy stays in the cache folder; a copy with
			// the same name is overwritten.
			File copy = new File(context.getCacheDir(), getFileName(name == null ? "upload" : name));
			InputStream in = context.getContentResolver().openInputStream(uri);
			// Returns before the output file is created when the content cannot be opened.
			if (in == null) return "";
			OutputStream out = new FileOutputStream(copy);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			} finally {
				in.close();
				out.close();
			}
			return copy.getPath();
		} catch (Exception e) {
			return "";
		}
	}

	// The name after the last "/"; "" for "".
	public static String getFileName(String path) {
		if (path == null) return "";
		// With no "/" the whole text is returned; "a/b" gives "b", and a trailing "/" gives "".
		return path.substring(path.lastIndexOf('/') + 1);
	}

	//==============================================================================================
	// Permission and setting states: 1 = done/ok, 2 = still needed, unless said otherwise
	//==============================================================================================

	private static boolean granted(Context context, String permission) {
		// Checks the permission for this app's own process and user id.
		return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
	}

	// The permissions DeviceInfo requires.
	public static int getBasicStatus(Context context, DeviceInfo info) {
		// The first permission not granted gives 2.
		for (String permission : info.requiredPermissions) if (!granted(context, permission)) return 2;
		return 1;
	}

	// Exemption from battery optimisation.
	public static int getBatteryStatus(Context context) {
		// Battery optimisation came with API 23, so older versions count as exempt.
		if (Build.VERSION.SDK_INT < 23) return 1;
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return (pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName())) ? 1 : 2;
	}

	// Drawing over other apps (the popup banner).
	public static int getPopupStatus(Context context) {
		if (Build.VERSION.SDK_INT < 23) return 1;
		// The overlay permission is granted at runtime only from API 23; older versions count as
		// allowed.
		return Settings.canDrawOverlays(context) ? 1 : 2;
	}

	// 1 = power saver on, 2 = off.
	public static int getPowerSaveState(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return (pm != null && pm.isPowerSaveMode()) ? 1 : 2;
	}

	// 1 = background data restricted for this app (data saver on, app not allowed), 2 = not.
	public static int getBackgroundDataState(Context context) {
		// Data saver came with API 24, so older versions count as not restricted.
		if (Build.VERSION.SDK_INT < 24) return 2;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return (cm != null && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) ? 1 : 2;
	}

	// Location while in the background.
	public static int getBackgroundLocationState(Context context) {
		// Background location became a separate permission in API 29; older versions count as
		// granted.
		if (Build.VERSION.SDK_INT < 29) return 1;
		return granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ? 1 : 2;
	}

	// Exclusion from hibernation (unused-app permission removal).
	public static int getHibernationState(Context context) {
		// Hibernation exclusion exists from API 30; older versions count as excluded.
		if (Build.VERSION.SDK_INT < 30) return 1;
		return context.getPackageManager().isAutoRevokeWhitelisted() ? 1 : 2;
	}

	//==============================================================================================
	// Locations
	//==============================================================================================

	// Enabled location providers, comma-separated ("gps,network,passive").
	public static String getProviders(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Passing true limits the list to enabled providers.
		return (lm == null) ? "" : TextUtils.join(",", lm.getProviders(true));
	}

	// The newest last known location of the enabled providers, or null.
	public static Location getLastLocation(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) return null;
		Location best = null;
		for (String provider : lm.getProviders(true)) {
			try {
				Location loc = lm.getLastKnownLocation(provider);
				// The newest fix by time wins; providers this app may not read are skipped.
				if (loc != null && (best == null || loc.getTime() > best.getTime())) best = loc;
			} catch (SecurityException e) { }
		}
		return best;
	}

	// Whether a point (degrees) lies in Korea, the service area of the Korean maps.
	public static boolean isInKorea(double longitude, double latitude) {
		// A simple box with inclusive edges: longitude 124 to 132 and latitude 33 to 39.
		return longitude >= 124.0 && longitude <= 132.0 && latitude >= 33.0 && latitude <= 39.0;
	}

	// The same in micro-degrees.
	public static boolean isInKorea(int longitudeE6, int latitudeE6) {
		// 126978000 and 37566000 become 126.978 and 37.566, which lie inside the box.
		return isInKorea(longitudeE6 / 1000000.0, latitudeE6 / 1000000.0);
	}
}
