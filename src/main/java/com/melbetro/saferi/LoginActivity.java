/*
 * Runs the login screen: it loads stored config and device info, builds fixed-layout binary
 * packets for login (code 2004) and logout (code 3600), sends them through PacketRequestTask, and
 * parses the server reply in onResponse. Button handlers and the Google sign-in result set the
 * shared fields loginType, loginId, loginPw, socialType and socialName, then call requestLogin.
 * onResponse reads loginId and socialType again when it saves the session. A successful login
 * stores the session in ConfigStore and opens IntroActivity; other result codes show a dialog or,
 * for an unknown Google account, open PhoneNumberActivity. When started with ACTMODE "LOGOUT",
 * onCreate sends the logout packet and clears the stored session before the screen is used.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.device.DeviceInfo;
import app.device.ResponseCallback;

import dialog.CustomDialog;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.GoogleAuthProvider;

import java.nio.ByteBuffer;
import java.util.Arrays;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * onResponse is the ResponseCallback entry point, and both requestLogin and logout pass this
 * activity into PacketRequestTask, so replies to both packet types arrive in one method and are
 * told apart by their transaction code.
 */
public class LoginActivity extends Activity implements OnClickListener, ResponseCallback {
	public Context context = this;
	/**
	 * Both helpers are built with this activity in field initializers, before onCreate runs; their
	 * data is only valid after loadConfig and loadAppInfo succeed in onCreate.
	 */
	public ConfigStore settings = new ConfigStore(this);
	public DeviceInfo packetManager = new DeviceInfo(this);
	public CustomDialog dialog = null;
	public Dialog progressDialog = null;
	private GoogleSignInClient googleSignInClient = null;
	private FirebaseAuth firebaseAuth = null;
	
	/**
	 * State of the pending login request: requestLogin serializes these values, and onResponse
	 * reuses loginId and socialType, so they must be set before each requestLogin call and left
	 * alone until the reply arrives.
	 */
	public byte loginType = 0;
	public String loginId = "";
	public String loginPw = "";
	public byte socialType = 0;
	public String socialName = "";
	/**
	 * Filled from the launch intent extras in onCreate; logoutType and logoutCode go into the
	 * logout packet.
	 */
	public String actMode = "";
	public byte logoutType = 0;
	public byte logoutCode = 0;
	
	/**
	 * True between the first back press and the handler's message 0, which clears it 2000 ms
	 * later.
	 */
	private boolean backPressPending = false;
	private Handler handler;
	private Toast toast;
	
	/**
	 * Counts taps on the title; only the values 20 and 30 open a dialog, and the count is never
	 * reset, so each dialog appears at most once per activity instance.
	 */
	public int titleClickCount = 0;
	
	/**
	 * Final listener in the Google sign-out chain; the result is not needed.
	 */
	private static void ignoreGoogleResult(Task ignored) {
	}
	
	/**
	 * Runs when signOut completes and then revokes the Google grant; the listener is tied to this
	 * activity's lifecycle.
	 */
	private void revokeGoogleAccess(Task ignored) {
		googleSignInClient.revokeAccess().addOnCompleteListener(this, LoginActivity::ignoreGoogleResult);
	}
	
	@Override
	public void onResponse(int result, byte[] data, String errMsg) {
		// A negative result is a transport-level failure: no packet is parsed, and the message
		// shows the code and errMsg after the localized text and is also written to the log.
		if (result < 0) {
			String errorText = String.format(getString(R.string.comm_err_comm_normal)+"\n[ERR(%d) %s]", result, errMsg);
			Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
			logMessage(errorText);
			return;
		}
		
		// 9: 패킷 종류, 49: 결과 구분
		ByteBuffer buffer = ByteBuffer.wrap(data);
		// Big-endian reads, the ByteBuffer default: the transaction code is the 2 bytes at offset
		// 9 and the result type is the single byte at offset 49.
		short trCode = buffer.getShort(9);
		String imei = null;
		int loginSeq = 0;
		byte resultType = buffer.get(49);
		
		// Error ('E') and info ('I') replies carry a short code at 50, a text length at 52 and the
		// text from 54; for example, a length of 12 reads bytes 54 to 65. Only 'E' appends the
		// code and logs it.
		if (resultType == 'E' || resultType == 'I') {
			short errorCode = buffer.getShort(50);
			short errorLength = buffer.getShort(52);
			String errorText = new String(data, 54, errorLength).trim();
			if (resultType == 'E') {
				errorText += "[" + errorCode + "]";
				Toast.makeText(context, errorText, Toast.LENGTH_LONG).show();
				logMessage(errorText);
			}
			else if (resultType == 'I') AppUtils.showMessage(context, errorText, false);
			return;
		}
		// Only login and logout replies are accepted; any other code gets a packet-error toast.
		if (trCode != 2004 && trCode != 3600) {
			Toast.makeText(this, getString(R.string.comm_err_packet), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// 로그인 응답 패킷 처리(로그아웃 응답은 별도 처리 없음)
		if (trCode != 2004) return;
		
		// Login reply body: 15-byte IMEI at 11, 8-byte minNo at 26, 2-byte country code at 41,
		// result code at 50, 4-byte login sequence at 51, 50-byte email at 55, siren flag at 105,
		// 30-byte model at 106, 50-byte text at 136 and the group count at 186.
		imei = new String(data, 11, 15).trim();
		long minNo = buffer.getLong(26);
		String countryCode = new String(data, 41, 2).trim();
		byte resultCode = buffer.get(50);
		loginSeq = buffer.getInt(51);
		String loginEmail = new String(data, 55, 50).trim();
		byte useSiren = buffer.get(105);
		String model = new String(data, 106, 30).trim();
		String fastFAQ = new String(data, 136, 50);
		byte groupCnt = buffer.get(186);
		String groupList = "";
		String groupName;
		int groupNo;
		
		// Group entries start at 187 and are 58 bytes each: a 4-byte number, a 50-byte name and a
		// 4-byte value that is read and discarded. Blank names are skipped but still advance the
		// offset. Groups 7 "Home" and 9 "Work" give "7;Home\n9;Work", with the second entry at
		// offset 245.
		int offset = 187;
		for (int i = 0; i < groupCnt; i++) {
			groupNo = buffer.getInt(offset);
			groupName = new String(data, offset + 4, 50).trim();
			buffer.getInt(offset + 54);
			if (groupName.equals("")) {
				offset += 58;
				continue;
			}
			if (!groupList.equals("")) {
				groupList += "\n";
			}
			groupList += groupNo + ";" + groupName;
			offset += 58;
		}
		
		if (loginEmail == null) loginEmail = "";
		
		// 로그인 성공
		if (resultCode == 1) {
			// Result 1: the session is copied into settings and ten keys are persisted. A siren
			// byte of 0 becomes "N" and any other value "Y". If the save returns 0 or less, a
			// toast is shown and the screen stays open.
			settings.autoLogin = "Y";
			settings.loginId = this.loginId;
			settings.loginSeq = loginSeq;
			settings.imei = imei;
			settings.minNo = minNo;
			settings.countryCode = countryCode;
			settings.loginEmail = loginEmail;
			settings.useSiren = useSiren == 0 ? "N" : "Y";
			settings.groupList = groupList;
			settings.social = socialType;
			
			if (settings.upsertConfig(
					new String[] {"AUTOLOGIN",
							"LOGINID",
							"LOGINSEQ",
							"IMEI",
							"MINNO",
							"COUNTRYCD",
							"LOGINEMAIL",
							"SOCIAL",
							"GROUPLIST",
							"USESIREN"},
					new String[] {"Y", this.loginId, Integer.toString(loginSeq), settings.imei, Long.toString(settings.minNo), settings.countryCode, settings.loginEmail, Byte.toString(settings.social), settings.groupList, settings.useSiren}) <= 0) {
				Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
				return;
			}

			// finish() removes the login screen, so back from IntroActivity does not return here.
			Intent intent = new Intent(this, IntroActivity.class);

			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			finish();
		}
		else if (resultCode == 2) {
			if (socialType == 0) {
				dialog = new CustomDialog(this);
				dialog.setTitle(getString(R.string.login_diag_fail_title));
				dialog.setMessage(getString(R.string.login_diag_fail_content_notexist));
				dialog.setPositiveButton(getString(R.string.comm_diag_ok), new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
			else if (socialType == 1) {
				Bundle bundle = new Bundle();
				
				bundle.putString("ID", loginId);
				bundle.putString("NAME", socialName);
	
				Intent intent = new Intent(this, PhoneNumberActivity.class);
				intent.putExtras(bundle);
				
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();
			}
		}
		else if (resultCode == 3) {
			dialog = new CustomDialog(this);
			dialog.setTitle(getString(R.string.login_diag_fail_title));
			dialog.setMessage(getString(R.string.login_diag_fail_content_wrongpw));
			dialog.setPositiveButton(getString(R.string.comm_diag_ok), new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		else if (resultCode == 4) {
			dialog = new CustomDialog(this);
			dialog.setTitle(getString(R.string.login_diag_fail_title));
			dialog.setMessage(getString(R.string.login_diag_fail_content_regpw));
			dialog.setPositiveButton(getString(R.string.comm_diag_ok), new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		else if (resultCode == 5) {
			dialog = new CustomDialog(this);
			dialog.setTitle(getString(R.string.login_diag_fail_title));
			dialog.setMessage(getString(R.string.login_diag_fail_content_stopid));
			dialog.setPositiveButton(getString(R.string.comm_diag_ok), new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		else if (resultCode == 6) {
			dialog = new CustomDialog(this);
			dialog.setTitle(getString(R.string.intro_diag_14agree_title));
			dialog.setMessage(getString(R.string.intro_diag_14agree_content));
			dialog.setPositiveButton(getString(R.string.comm_diag_ok), new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		else if (resultCode == 7) {
			dialog = new CustomDialog(this);
			dialog.setTitle(getString(R.string.login_diag_device_title));
			dialog.setMessage(String.format(getString(R.string.login_diag_device_content), model));
			dialog.setNegativeButton(getString(R.string.login_diag_no), new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setPositiveButton(getString(R.string.login_diag_modify), new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					loginType = 3;
					requestLogin();
				}
			});
			dialog.show();
		}
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils.init();
		
		super.onCreate(savedInstanceState);
		
		// The crash handler comes from the application object and becomes the process-wide
		// default; the cast requires the application class to be SaferiApplication.
		Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication)getApplicationContext()).crashHandler);
		
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		// 설정정보 로드
		String errorMsg = "";
		String errorLabel = " ERR";
		
		int result;
		boolean error = false;
		// loadAppInfo runs only if loadConfig succeeded, and a negative return from either counts
		// as failure. An app-info failure with result -3 shows the message followed by " ERR-3".
		if ((result = settings.loadConfig()) < 0) {
			error = true;
			errorMsg = getString(R.string.comm_err_config_load);
		}
		
		if (!error && (result = packetManager.loadAppInfo()) < 0) {
			error = true;
			errorMsg = getString(R.string.comm_err_packetman_load) + errorLabel + result;
		}
		
		// On a config load failure, everything below is skipped: no listeners are set and no
		// Google or Firebase client is created. The screen closes.
		if (error) {
			Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		Intent intent = null;
		// Any exception while reading extras is ignored and the defaults stay. Missing byte extras
		// read as 0, and a missing ACTMODE can be null, which the next check turns into "".
		try {
			intent = getIntent();
			if (intent != null) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					actMode = extras.getString("ACTMODE");
					logoutType = extras.getByte("LOGOUTTYPE");
					logoutCode = extras.getByte("LOGOUTCODE");
				}
			}
		} catch (Exception e) {
		}
		if (actMode == null) actMode = "";
		
		// Bound to the main looper so the delayed back-press reset runs on the UI thread; only
		// message 0 is handled.
		handler = new Handler(Looper.getMainLooper()) {
			
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					backPressPending = false;
				}
			}
		};
		
		// A tinted spinner in a dialog that cannot be cancelled or dismissed by touch; it covers
		// the Firebase credential exchange in onActivityResult.
		ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFCC99"), android.graphics.PorterDuff.Mode.MULTIPLY); 
		progressDialog = new Dialog(context, R.style.NewDialog);
		progressDialog.addContentView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		
		// The ID token is required to build the Firebase credential in onActivityResult, and the
		// requested email becomes loginId for the Google login.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(getString(R.string.default_web_client_id))
				.requestEmail()
				.build();
		googleSignInClient = GoogleSignIn.getClient(this, gso);
		// Auth 컴포넌트에 대한 공유 인스턴스 가져오기
		firebaseAuth = FirebaseAuth.getInstance();
		
		// Every button routes to onClick, which tells them apart by view identity.
		findViewById(R.id.txt_btn_title).setOnClickListener(this);
		findViewById(R.id.txt_btn_login).setOnClickListener(this);
		findViewById(R.id.txt_btn_findid).setOnClickListener(this);
		findViewById(R.id.txt_btn_lostpw).setOnClickListener(this);
		findViewById(R.id.txt_btn_newreg).setOnClickListener(this);
		findViewById(R.id.linear_btn_google).setOnClickListener(this);
		findViewById(R.id.img_btn_qna).setOnClickListener(this);
		findViewById(R.id.txt_btn_customer).setOnClickListener(this);
		
		// 로그아웃이면 패킷 요청 수행
		if (actMode.equals("LOGOUT")) {
			// This must run after the Google and Firebase clients exist, because logout signs out
			// of both for social sessions.
			logout();
		}
		
		// 한국어일 때 도움말 표시
		if (packetManager.languageCode.equals("ko")) findViewById(R.id.txt_help).setVisibility(View.VISIBLE);
		
		// 빠른 질의응답 표시
		if (!settings.imei.equals("")) {
			findViewById(R.id.img_btn_qna).setVisibility(View.VISIBLE);
			findViewById(R.id.txt_or).setVisibility(View.VISIBLE);
		}
		
		// logout clears loginId for Google sessions and for logoutType 10, so in those cases the
		// id field is focused instead of being prefilled.
		if (!settings.loginId.equals("")) {
			((EditText)findViewById(R.id.edit_id)).setText(settings.loginId);
			findViewById(R.id.edit_pw).requestFocus();
		}
		else {
			findViewById(R.id.edit_id).requestFocus();
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 11 is registration; a result code of 1 with a non-empty CREATEID fills the id
		// field.
		if (requestCode == 11) {
			if (resultCode == 1 && data != null) {
				String createId = data.getStringExtra("CREATEID");
				
				if (createId != null && !createId.equals("")) {
					((EditText)findViewById(R.id.edit_id)).setText(createId);
					findViewById(R.id.edit_pw).requestFocus();
				}
			}
		}
		else if (requestCode == 12) {
			// Request 12 is Google sign-in. The account's ID token is exchanged with Firebase, and
			// only a successful exchange sets up a social login (type 1, social 1, empty
			// password). A failure only closes the spinner.
			GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			if (signInResult != null && signInResult.isSuccess()) {
				GoogleSignInAccount account = signInResult.getSignInAccount();
				
				if (account != null) {
					progressDialog.show();
					
					AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
	
					firebaseAuth.signInWithCredential(credential)
					.addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
						
						@Override
						public void onComplete(Task<AuthResult> task) {
							progressDialog.cancel();
							if (task.isSuccessful()) {
							 	loginType = 1;
							 	loginId = account.getEmail();
							 	loginPw = "";
							 	socialType = 1;
							 	socialName = account.getDisplayName();
								requestLogin();
							}
						}
					});
				}
			}
		}
		
		// super is called for every request code, including ones not handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void requestLogin() {
		// The first 50 bytes are left for writeHeader. The body is type at 50, id at 51 to 100,
		// password at 101 to 150, social type at 151, model at 152 to 181 and installKey at 182 to
		// 189; bytes 190 to 231 stay zero.
		short packetLength = 232;
		byte[] packets = new byte[packetLength];
		Arrays.fill(packets, (byte) 0);
		
		ByteBuffer buffer = ByteBuffer.wrap(packets);
		buffer.position(50);

		buffer.put(loginType);
		
		// Text uses the platform default charset and is cut to 50 bytes. The padding loop runs
		// only when the value is shorter: a 12-byte id adds 38 zeros, so the password starts at
		// 101.
		if (loginId.getBytes().length <= 50) buffer.put(loginId.getBytes());
		else buffer.put(loginId.getBytes(), 0, 50);
		for (int i = 0; i < 50 - loginId.getBytes().length; i++) buffer.put((byte) 0);
		
		if (loginPw.getBytes().length <= 50) buffer.put(loginPw.getBytes());
		else buffer.put(loginPw.getBytes(), 0, 50);
		for (int i = 0; i < 50 - loginPw.getBytes().length; i++) buffer.put((byte) 0);
		
		buffer.put(socialType);
		// The model is not cut, so its byte length must be at most 30 for installKey to land at
		// offset 182.
		buffer.put(settings.model.getBytes());
		for (int i = 0; i < 30 - settings.model.getBytes().length; i++) buffer.put((byte) 0);
		buffer.putLong(settings.installKey);
		
		// The header is written after the body, with code 2004. The request runs asynchronously
		// and its reply arrives in onResponse.
		packetManager.writeHeader(settings, packets, packetLength, (short) 2004, (byte) 0);
		new PacketRequestTask(this, this, true, settings, packetManager, packets, settings.minNo, true).execute();
	}
	
	/**
	 * Log lines get the "[LOGIN]" prefix so they can be told apart in the shared application log.
	 */
	public void logMessage(String msg) {
		((SaferiApplication)context.getApplicationContext()).writeLog("[LOGIN]" + msg);
	}
	
	public void logout() {
		// The logout packet is sent only when hasEnabledRow(null) reports enabled rows, after a
		// REPORTSTOP broadcast limited to this package. Its length is 50 header + 2 + 30 model +
		// 50 zero bytes + 1 count = 133, plus 4 per group, so 3 groups give 145.
		if (settings.hasEnabledRow(null)) {
			sendBroadcast(new Intent("com.melbetro.saferi.action.REPORTSTOP").setPackage(getPackageName()));
			int[] groupNos = settings.getEnabledRowIds();
			short packetLength = (short) (133 + groupNos.length * 4);
			byte[] packets = new byte[packetLength];
			Arrays.fill(packets, (byte) 0);
			
			ByteBuffer buffer = ByteBuffer.wrap(packets);
			buffer.position(50);
			
			buffer.put(logoutType);
			buffer.put(logoutCode);
			buffer.put(settings.model.getBytes());
			for (int i = 0; i < 30 - settings.model.getBytes().length; i++) buffer.put((byte) 0);
			for (int i = 0; i < 50; i++) buffer.put((byte) 0);
			
			// The group count is written as a single byte, followed by each group number as a
			// 4-byte int.
			buffer.put((byte) groupNos.length);
			for (byte i = 0; i < groupNos.length; i++) buffer.putInt(groupNos[i]);
			
			packetManager.writeHeader(settings, packets, packetLength, (short) 3600, (byte) 0);
			new PacketRequestTask(this, this, true, settings, packetManager, packets, settings.minNo, false).execute();
		}
		
		// Google sessions sign out of Firebase, then out of the Google client; revokeGoogleAccess
		// runs once that completes.
		if (settings.social == 1) {
			firebaseAuth.signOut();
			googleSignInClient.signOut().addOnCompleteListener(this, LoginActivity.this::revokeGoogleAccess);
		}
		
		// For other logouts the id is kept, so the next onCreate can prefill it.
		if (settings.social == 1 || logoutType == 10) {
			settings.loginId = "";
		}
	
		// markUndone gets the logout type as decimal text, for example "10".
		if (settings.hasEnabledRow(null)) {
			settings.markUndone(Byte.toString(logoutType));
		}
		
		// The local session is cleared even when no packet was sent. Eleven keys are saved,
		// including the unchanged ADMIDLIST. A failed save only shows a toast.
		settings.autoLogin = "N";
		settings.loginSeq = 0;
		settings.imei = "";
		settings.minNo = 0;
		settings.countryCode = "";
		settings.loginEmail = "";
		settings.useSiren = "Y";
		settings.groupList = "";
		settings.social = 0;
		if (settings.upsertConfig(
				new String[] {"AUTOLOGIN",
						"LOGINID",
						"LOGINSEQ",
						"IMEI",
						"MINNO",
						"COUNTRYCD",
						"LOGINEMAIL",
						"SOCIAL",
						"GROUPLIST",
						"USESIREN",
						"ADMIDLIST"},
				new String[] {"N", settings.loginId, Integer.toString(0), settings.imei, Long.toString(settings.minNo), settings.countryCode, settings.loginEmail, Byte.toString(settings.social), settings.groupList, settings.useSiren, settings.admIdList}) <= 0) {
			Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = null;
		
		// findViewById returns the same view instance, so reference comparison identifies the
		// clicked button.
		if (v == findViewById(R.id.txt_btn_title)) {
			titleClickCount++;
			// The 20th tap offers to switch between two stored server hosts. The dialog message
			// depends on the current host, and the port flips between 19700 and 9700; any port
			// other than 19700 becomes 19700. Both values are saved together.
			if (titleClickCount == 20) {
				dialog = new CustomDialog(this);
				dialog.setTitle(getString(R.string.age_diag_svr_title));
				dialog.setMessage(getString(settings.serverIp.equals("staging.host.example") ? R.string.age_diag_svr_real_content : R.string.age_diag_svr_test_content));
				dialog.setNegativeButton(getString(R.string.age_diag_svr_no), new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setPositiveButton(getString(settings.serverIp.equals("staging.host.example") ? R.string.age_diag_svr_real_modify : R.string.age_diag_svr_test_modify), new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						settings.serverIp = settings.serverIp.equals("staging.host.example") ? "live.host.example" : "staging.host.example";
						settings.serverPort = (short)(settings.serverPort == 19700 ? 9700 : 19700);
						if (settings.upsertConfig(
								new String[] {"SVRIP", "SVRPORT"},
								new String[] {settings.serverIp, Short.toString(settings.serverPort)}) <= 0) {
							Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
						}
					}
				});
				dialog.show();
			}
			else if (titleClickCount == 30) {
				dialog = new CustomDialog(this);
				dialog.setTitle(getString(R.string.age_diag_model_title));
				dialog.setMessage(getString(R.string.age_diag_model_content));
				dialog.setNegativeButton(getString(R.string.age_diag_model_no), new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setPositiveButton(getString(R.string.age_diag_model_modify), new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						settings.model = "87654321";
						if (settings.upsertConfig(new String[] {"MODEL"}, new String[] {settings.model}) <= 0) {
							Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
						}
					}
				});
				dialog.show();
			}
		}
		else if (v == findViewById(R.id.txt_btn_login)) {
			// checkId receives the trimmed id; the password is trimmed too before the empty check.
			String id = ((EditText)findViewById(R.id.edit_id)).getText().toString().trim();
			String pw = "";
			String warning = "";
			
			// checkId returns an empty string when the id is acceptable; any other value
			// is the warning to show.
			if (!(warning = AppUtils.checkId(id, this)).equals("")) {
				Toast.makeText(this, warning, Toast.LENGTH_SHORT).show();
				findViewById(R.id.edit_id).requestFocus();
			}
			else {
				EditText pwEdit = (EditText)findViewById(R.id.edit_pw);
				// A non-empty password starts a plain login: type 1, no social type, no display
				// name.
				if (!(pw = pwEdit.getText().toString().trim()).equals("")) {
					loginType = 1;
					loginId = id;
					loginPw = pw;
					socialType = 0;
					socialName = "";
					requestLogin();
				}
				else {
					Toast.makeText(this, getString(R.string.comm_alert_pw_input), Toast.LENGTH_SHORT).show();
					pwEdit.requestFocus();
				}
			}
		}
		else if (v == findViewById(R.id.txt_btn_findid)) {
			intent = new Intent(this, FindIdActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
		else if (v == findViewById(R.id.txt_btn_lostpw)) {
			intent = new Intent(this, LostPwActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
		else if (v == findViewById(R.id.txt_btn_newreg)) {
			// Started for result 11 so a newly created id can be filled in on return.
			intent = new Intent(this, RegisterActivity.class);
			startActivityForResult(intent, 11);
			overridePendingTransition(0, 0);
		}
		else if (v == findViewById(R.id.linear_btn_google)) {
			// 임시 포커스 이동
			findViewById(R.id.edit_dummy).requestFocus();
			
			// The Google sign-in result comes back to onActivityResult with request code 12.
			intent = googleSignInClient.getSignInIntent();
			startActivityForResult(intent, 12);
			overridePendingTransition(0, 0);
		}
		else if (v == findViewById(R.id.img_btn_qna)) {
			intent = new Intent(this, CustomerActivity.class);

			startActivity(intent);
			overridePendingTransition(0, 0);
		}
		else if (v == findViewById(R.id.txt_btn_customer)) {
			// If no app handles the ACTION_SENDTO mail intent, startActivity throws and the toast
			// is shown instead.
			try
			{
			    Uri uri = Uri.parse("mailto:support@mail.example");
			    
			    startActivity(new Intent(Intent.ACTION_SENDTO, uri));
			    overridePendingTransition(0, 0);
			}
			catch (Exception e)
			{
				Toast.makeText(context, getString(R.string.monitor_alert_unable_execute), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	public boolean onKeyDown(int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {			
			// The first back press shows a toast, opens a 2-second window and returns false
			// without calling super, so the screen stays open. A second press inside the window
			// cancels the toast and finishes the activity.
			if (!backPressPending) {
				toast = Toast.makeText(this, getString(R.string.comm_msg_press_back_again), Toast.LENGTH_SHORT);
				toast.show();

				backPressPending = true;
				handler.sendEmptyMessageDelayed(0, 2000);

				return false;
			}
			else {
				toast.cancel();
				
				finish();
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
