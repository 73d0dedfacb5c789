/*
 * Screen for viewing and changing the server-held sound alert settings. On creation it loads the
 * local config and app info, then sends a settings request (command 2700), and onResponse fills
 * the toggles, volume bar and file name from the reply. Apply either calls applySettings directly
 * or first uploads a newly picked audio file on MusicUploadThread. The thread reports back through
 * the handler as message 15, and only a zero result goes on to applySettings, which sends command
 * 2800. A successful 2800 reply stores the toggle states locally. The preview buttons play bundled
 * or server-hosted audio through AudioAlertPlayer, and musicFilePath, uploading and
 * uploadCancelled are shared between the click handlers, the upload thread and the handler.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.alert.AudioAlertPlayer;
import app.device.DeviceInfo;
import app.device.ResponseCallback;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class SetupActivity extends Activity implements View.OnClickListener,ResponseCallback
{
	// Fields -------------------------------------------------------------------------------------
	public Context context = this;
	/**
	 * Built with the activity before onCreate runs; loadConfig fills it, and loginSeq, serverIp
	 * and minNo are read from it by every request and URL below.
	 */
	public ConfigStore config = new ConfigStore(this);
	public DeviceInfo packetManager = new DeviceInfo(this);
	/**
	 * Stays null unless onCreate gets past both loads; MusicUploadThread posts its result through
	 * it.
	 */
	public Handler handler = null;
	
	private AudioAlertPlayer player = null;
	private ProgressDialog progressDialog = null;	// 음원 업로드 프로그래스 다이얼로그
	private Thread uploadThread = null;				// 음원 업로드 스레드
	/**
	 * Name of the audio file the server already holds, taken from the 2700 reply or set after a
	 * successful 2800 apply; the music preview takes its extension from it.
	 */
	private String musicFileName = "";
	/**
	 * Full path of a newly picked file; non-empty means Apply must upload first, and it is cleared
	 * only after the server accepts the 2800 request.
	 */
	private String musicFilePath = "";				// 음원파일 경로
	/**
	 * Blocks a second upload while one is running; the handler clears it when message 15 arrives.
	 */
	private boolean uploading = false;
	/**
	 * Set when the progress dialog is cancelled, so a nonzero upload result is reported as a
	 * cancellation rather than a failure.
	 */
	private boolean uploadCancelled = false;
	/**
	 * Gates the music preview button; true once the server reports a file or an upload returns 0.
	 */
	private boolean hasMusicFile = false;
	
	private TextView volumeText = null;				// /res/layout/activity_setup.xml 파일에 정의한 볼륨 텍스트 뷰
	private ImageView startTrackMoveButton = null;	// /res/layout/activity_setup.xml 파일에 정의한 미재생버튼
	private ImageView stopTrackMoveButton = null;	// /res/layout/activity_setup.xml 파일에 정의한 재생버튼
	private ImageView startTrackStopButton = null;	// /res/layout/activity_setup.xml 파일에 정의한 미재생버튼
	private ImageView stopTrackStopButton = null;	// /res/layout/activity_setup.xml 파일에 정의한 재생버튼	
	private ImageView startSirenButton = null;		// /res/layout/activity_setup.xml 파일에 정의한 미재생버튼
	private ImageView stopSirenButton = null;		// /res/layout/activity_setup.xml 파일에 정의한 재생버튼
	private ImageView startMusicButton = null;		// /res/layout/activity_setup.xml 파일에 정의한 미재생버튼
	private ImageView stopMusicButton = null;		// /res/layout/activity_setup.xml 파일에 정의한 재생버튼
	
	
	// Methods ------------------------------------------------------------------------------------
	public void log(String msg)
	{
		// Casts the application context, so the app must run under SaferiApplication.
		SaferiApplication app = (SaferiApplication)context.getApplicationContext();
		app.writeLog("[SETUP]" + msg);
	}
	
	
	/***********************************************************************************************
	 * 액티비티 생성
	 **********************************************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// 앱 유틸리티 초기화
		AppUtils.init();
		
		// 화면 생성
		super.onCreate(savedInstanceState);
		
		// 처리되지 않은 예외 핸들러 추가
	    Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication)SetupActivity.this.getApplicationContext()).crashHandler);	
	    
		// 타이틀바 숨김
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setup);

		// 설정값 로드
		int result = config.loadConfig();
		// On failure this returns before the handler, player and click listeners are set up, which
		// is why onDestroy checks player for null.
		if (result<0)
		{
			Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// 앱정보 로드
		String errmsg = "";
		result = this.packetManager.loadAppInfo();
		if (result<0)
		{
			// 장치정보 로드실패
			errmsg = getString(R.string.comm_err_packetman_load)+" ERR"+result;
			Toast.makeText(this, errmsg, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// 화면에 표시되는 항목 핸들러 생성
		handler = new Handler(new Handler.Callback()
		{	
			// The Handler is created on the main thread without a Looper argument, so messages
			// sent from MusicUploadThread run here on the UI thread, where the dialog can be
			// dismissed and toasts shown.
			@Override
			public boolean handleMessage(Message msg)
			{
				// 핸들러 메시지 종류
				switch (msg.what)
				{
					// 음원 업로드 완료
					case 15:

						// progress dialog가 열려있다면 작업 종료시킴
						if (progressDialog!=null && progressDialog.isShowing())
						progressDialog.dismiss();
					
						// 설정적용 요청
						Toast toast = null;
						// arg1 carries the upload result: 0 marks the file as present on the
						// server and sends the 2800 apply. Any other value only shows a toast, so
						// a cancel that still returns 0 goes on to apply anyway.
						if (msg.arg1==0)
						{
							hasMusicFile = true;
							applySettings();
						}
						else
						{
							// 취소여부에 따라 메시지 내용 변화
							if (uploadCancelled)
							{
								log("업로드취소됨..");
								toast = Toast.makeText(SetupActivity.this, getString(R.string.setup_alert_upload_cancel), Toast.LENGTH_SHORT);
							}
							else
							{
								log("업로드실패..[ERR:"+msg.arg1+"]");
								toast = Toast.makeText(SetupActivity.this, getString(R.string.setup_alert_upload_fail)+" [ERR:"+msg.arg1+"]", Toast.LENGTH_SHORT);
							}
							
							// 결과 알림
							toast.show();
						}

						// 업로드 작업 종료
						uploading = false;
						// Cleared on every outcome, so Apply can start a new upload.
						break;
				}
				
				// Returns true for every message, including what values other than 15.
				return true;
			}
		});
		
		// 출력장치 초기화
		this.player = new AudioAlertPlayer(this.context);
		
		// 볼륨 텍스트 초기화
		volumeText = (TextView)findViewById(R.id.txt_music_vol);
		// Shows 0 until the 2700 reply calls setProgress, which fires onProgressChanged and
		// rewrites this text.
		volumeText.setText(String.format(getString(R.string.setup_music_send_vol), 0));
		
		// 볼륨 SeekBar 설정
		SeekBar seekbar = ((SeekBar)findViewById(R.id.seekbar_music_vol));
		// Capped at 100 so that applySettings can send the progress as one byte.
		seekbar.setMax(100);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				volumeText.setText(String.format(getString(R.string.setup_music_send_vol), progress));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
		});
		
		// 뒤로가기 버튼 눌렀을때
		findViewById(R.id.ico_back).setOnClickListener(this);
		
		// 이동 음원 재생 시작/종료 버튼 이벤트
		this.startTrackMoveButton = ((ImageView)findViewById(R.id.btn_play_start_trackmove));
		// Each start/stop pair is later handed to player.play together with the audio source.
		this.startTrackMoveButton.setOnClickListener(this);
		this.stopTrackMoveButton = ((ImageView)findViewById(R.id.btn_play_stop_trackmove));
		this.stopTrackMoveButton.setOnClickListener(this);
		
		// 정지 음원 재생 시작/종료 버튼 이벤트
		this.startTrackStopButton = ((ImageView)findViewById(R.id.btn_play_start_trackstop));
		this.startTrackStopButton.setOnClickListener(this);
		this.stopTrackStopButton = ((ImageView)findViewById(R.id.btn_play_stop_trackstop));
		this.stopTrackStopButton.setOnClickListener(this);
	
		// 싸이렌 음원 재생 시작/종료 버튼 이벤트
		this.startSirenButton = ((ImageView)findViewById(R.id.btn_play_start_siren));
		this.startSirenButton.setOnClickListener(this);
		this.stopSirenButton = ((ImageView)findViewById(R.id.btn_play_stop_siren));
		this.stopSirenButton.setOnClickListener(this);
		
		// 음악 음원 재생 시작/종료 버튼 이벤트
		this.startMusicButton = ((ImageView)findViewById(R.id.btn_play_start_music));
		this.startMusicButton.setOnClickListener(this);
		this.stopMusicButton = ((ImageView)findViewById(R.id.btn_play_stop_music));
		this.stopMusicButton.setOnClickListener(this);
		
		// 음원 파일선택 버튼 이벤트 
		findViewById(R.id.btn_music_choose).setOnClickListener(this);
		
		// 설정정보 적용버튼
		findViewById(R.id.btn_apply).setOnClickListener(this);
		
		// 닫기버튼
		findViewById(R.id.btn_close).setOnClickListener(this);
		
		// 설정정보 요청패킷 작성 (헤더 50 + 본문 8)
		byte[] packet = new byte[58];
		Arrays.fill(packet, (byte)0x00);
		ByteBuffer buffer = ByteBuffer.wrap(packet);
		// The body starts after the 50-byte header. It holds loginSeq as 4 big-endian bytes
		// (ByteBuffer's default order) and 4 reserved zeros, for 58 bytes in total.
		buffer.position(50);	
		buffer.putInt(this.config.loginSeq);
		buffer.put((byte)0x00);	// 예비
		buffer.put((byte)0x00);	// 예비
		buffer.put((byte)0x00);	// 예비
		buffer.put((byte)0x00);	// 예비
		// The header is written into the same array after the body, using the total length 58,
		// command 2700 and flag 0; the request task then sends it and calls onResponse.
		this.packetManager.writeHeader(config, packet, (short)packet.length, (short)2700, (byte)0x00);
		
    	// 서버에 설정정보 요청
    	(new PacketRequestTask(SetupActivity.this, SetupActivity.this, true, this.config, this.packetManager, packet, this.config.minNo, true)).execute();		
	}
	
	@Override
	public void onDestroy()
	{
		// 장치 닫기
		if (this.player!=null)
		this.player.dispose();
		
		// 액티비티 종료 처리
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	
	/***********************************************************************************************
	 * 결과를 응답처리
	 **********************************************************************************************/
	@Override
	public void onResponse(int err, byte[] packet, String msg)
	{		
		// 에러가 발생한 경우
		if (err<0)
		{
    		// A negative err is a communication failure; the screen reports it and closes.
    		msg = String.format(getString(R.string.comm_err_comm_normal)+"\n[ERR(%d) %s]", err, msg);
    		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    		log(msg);
    		finish();
    		return;
		}
		
		// 수신패킷 분석
		ByteBuffer buffer = ByteBuffer.wrap(packet);
		// The reply header holds the command at offsets 9-10, the message type at 49, and the
		// first body byte at 50, which is read as a result code.
		short cmd = buffer.getShort(9);
		byte msgType = buffer.get(49);
		byte result = buffer.get(50);
		
		// 설정정보 요청/변경 응답이 아닌 경우
		if (!(cmd==2700 || cmd == 2800))
		{
    		// Any reply that is not to 2700 or 2800 closes the screen.
    		Toast.makeText(this, getString(R.string.comm_err_comm_normal), Toast.LENGTH_SHORT).show();
    		finish();
    		return;			
		}
		
		// 일반메시지인 경우
		if (msgType==69 || msgType==73)
		{
			// 서버메시지
			if (msgType==69)
			{
	    		// A type 69 body holds a 2-byte error code at 50, a 2-byte text length at 52, and
	    		// the text from 54, decoded with the platform default charset. Only an error for
	    		// the 2700 request closes the screen; after a 2800 error the user can try again.
	    		short errcode = buffer.getShort(50);  
	    		short messagelen = buffer.getShort(52);
	    		String message = new String(packet, 54, messagelen).trim();
	    		String errmsg = message+"["+errcode+"]";
	    		Toast.makeText(context, errmsg, Toast.LENGTH_LONG).show();
	    		this.log(errmsg);
	    			    		
	    		// 요청에 대한 에러메시지인 경우 액티비티 닫기
	    		if (cmd==2700)
				finish();
			}
			
			// 얼럿메시지
			else if (msgType==73)
			{
        		// A type 73 body uses the same length and text layout; it shows an alert and
        		// leaves the screen open.
        		short messagelen = buffer.getShort(52);
        		String message = new String(packet, 54, messagelen).trim();
    			AppUtils.showMessage(this.context, message, true);
			}
			// Both message types stop here, so the settings parsing below never sees them.
			return;
		}

		// 설정정보 적용 응답
		if (cmd==2800)
		{
			String msg2 = "";

			// 적용성공
			if (result==1)
			{
				// 사운드 트래킹 설정
				ToggleButton tgg_use_trackalert = (ToggleButton)findViewById(R.id.tgg_use_trackalert);
				if (tgg_use_trackalert.isChecked())
				config.useTrackAlert = "Y";
				else
				config.useTrackAlert = "N";
				
				// 사운드 싸이렌 설정
				ToggleButton tgg_use_siren = (ToggleButton)findViewById(R.id.tgg_use_siren);
				if (tgg_use_siren.isChecked())
				config.useSiren = "Y";
				else
				config.useSiren = "N";
				
				// 설정정보 저장
				long saveresult = config.upsertConfig(new String[]{"USETRACKALERT","USESIREN"}, new String[]{config.useTrackAlert,config.useSiren});
				// A failed local save returns before musicFilePath is cleared, so the next Apply
				// uploads the file again.
				if (saveresult<=0)
				{
					Toast.makeText(this, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// 파일명 변경
				if (this.musicFilePath!=null && !this.musicFilePath.equals(""))
				this.musicFileName = this.musicFilePath.substring(this.musicFilePath.lastIndexOf('/')+1, this.musicFilePath.length());	
				// Clearing the path makes the next Apply skip the upload and resend the stored
				// name.
				this.musicFilePath = "";
				msg2 = getString(R.string.setup_alert_apply_ok);
			}
			else
				msg2 = getString(R.string.setup_alert_apply_fail);
			Toast.makeText(this,msg2,Toast.LENGTH_SHORT).show();
			return;
		}
		
		// 관리자 권한이 없는 경우
		if (result==2)
		{
	        // Result 2 means no admin rights; it is only reached for a 2700 reply, because 2800
	        // returns above.
	        Toast.makeText(this,getString(R.string.setup_alert_apply_noadmin),Toast.LENGTH_SHORT).show();
	        finish();
			return;
		}
		
		// 설정 정보
		int raw_alert = buffer.get(51);
		String raw_music = new String(packet, 52, 200).trim();
		int raw_volume = buffer.get(252);
		int raw_siren = buffer.get(253);
		int raw_reserved1 = buffer.get(254);
		int raw_reserved2 = buffer.get(255);
		int raw_reserved3 = buffer.get(256);
		
		// 사운드 트래킹 설정
		ToggleButton tgg_use_trackalert = (ToggleButton)findViewById(R.id.tgg_use_trackalert);
		if (raw_alert==1)
		tgg_use_trackalert.setChecked(true);
		else
		tgg_use_trackalert.setChecked(false);
		
		// 트래킹 음악파일 설정
		String msg2;
		// An empty name leaves hasMusicFile false, so the music preview shows the not-exist toast.
		if (raw_music.equals(""))
		{
			this.hasMusicFile = false;
			msg2 = getString(R.string.setup_music_send_txt_nothing);
		}
		else
		{
			this.hasMusicFile = true;
			this.musicFileName = raw_music;
			msg2 = getString(R.string.setup_music_send_txt_file)+" : "+raw_music;
		}
		
		// 화면에 트래킹 음악파일 명 표시
		TextView txt_music_file = (TextView)findViewById(R.id.txt_music_file);
		txt_music_file.setText(msg2);
		
		// 음악 볼륨 설정
		SeekBar seekbar_music_vol = ((SeekBar)findViewById(R.id.seekbar_music_vol));
		// A value in 0..100 is expected; setProgress fires the listener, which updates the volume
		// text.
		seekbar_music_vol.setProgress(raw_volume);
		
		// 사운드 싸이렌 설정
		ToggleButton tgg_use_siren = (ToggleButton)findViewById(R.id.tgg_use_siren);
		if (raw_siren==1)
		tgg_use_siren.setChecked(true);
		else
		tgg_use_siren.setChecked(false);
	}

	
	/***********************************************************************************************
	 * 음원정보코드 적용
	 **********************************************************************************************/
	public void applySettings()
	{
		// 패킷 음원정보변경 시작
		byte[] packet = new byte[260];	// 헤더(50) + 본문(210)
		Arrays.fill(packet, (byte)0x00);
		ByteBuffer buffer = ByteBuffer.wrap(packet);	
		// Body layout: loginSeq at 50-53, alert flag at 54, name at 55-254, volume at 255, siren
		// at 256 and reserved bytes at 257-259, ending at 260. Unlike the reply, it starts with
		// loginSeq.
		buffer.position(50);
		
		// 1. 로그인 일련번호(4)
		buffer.putInt(config.loginSeq);
		
		// 2. 트래킹 알람 사용여부(1)
		if (((ToggleButton)findViewById(R.id.tgg_use_trackalert)).isChecked())
		buffer.put((byte)0x01);
		else
		buffer.put((byte)0x00);
		
		// 3. 음악파일명(200)
		String musicFileName = this.musicFileName;
		// A newly picked path overrides the stored name here only. The local variable shadows the
		// field, so musicFileName itself changes only after a successful 2800 reply.
		if (this.musicFilePath!=null && !this.musicFilePath.equals(""))
		musicFileName = this.musicFilePath.substring(this.musicFilePath.lastIndexOf('/')+1, this.musicFilePath.length());
		buffer.put(musicFileName.getBytes());
		// The padding count is 200 minus the encoded length, for example 192 zeros for the 8-byte
		// "song.mp3". This keeps the fields that follow at fixed offsets.
		for (int pos=0; pos<(200-musicFileName.getBytes().length); pos++)
		buffer.put((byte)0x00);
		
		// 4. 볼륨크기(1)
		buffer.put((byte)((SeekBar)findViewById(R.id.seekbar_music_vol)).getProgress());
		
		// 5. 싸이렌 사용여부(1)
		if (((ToggleButton)findViewById(R.id.tgg_use_siren)).isChecked())
		buffer.put((byte)0x01);
		else
		buffer.put((byte)0x00);
		
		// 6. 예비(3)
		buffer.put((byte)0x00);
		buffer.put((byte)0x00);
		buffer.put((byte)0x00);
		
		// 패킷에 헤더 입력
		this.packetManager.writeHeader(this.config, packet, (short)packet.length, (short)2800, (byte)0x00);
		
    	// 서버에 설정정보 변경 요청
    	(new PacketRequestTask(SetupActivity.this, SetupActivity.this, true, this.config, this.packetManager, packet, config.minNo, true)).execute();
	}
	
	
	/***********************************************************************************************
	 * 버튼 클릭 이벤트 처리
	 **********************************************************************************************/
	@Override
	public void onClick(View v)
	{
		// Compares v with each view looked up by id, one branch per button.
		if (v==findViewById(R.id.ico_back))
		{
			finish();
		}
		else if (v==findViewById(R.id.btn_play_start_trackmove))
		this.player.play("audio/tracking_start.mp3", (byte)(-1), this.startTrackMoveButton, this.stopTrackMoveButton, true);
		else if (v==findViewById(R.id.btn_play_start_trackstop))
		this.player.play("audio/tracking_stop.mp3", (byte)(-1), this.startTrackStopButton, this.stopTrackStopButton, true);
		else if (v==findViewById(R.id.btn_play_start_siren))
		{
			String url = "";
			// The media files are on the web host of the server that config names.
			url = AppUtils.getWebBaseUrl(config.serverIp, packetManager.languageCode) + "/mp3/siren.mp3";
			// The siren is streamed from the server's web base at volume 100.
			this.player.play(url, (byte)100, this.startSirenButton, this.stopSirenButton, true);
		}
		else if (v==findViewById(R.id.btn_play_start_music))
		{
			if (this.hasMusicFile)
			{
				byte volume = (byte)((SeekBar)findViewById(R.id.seekbar_music_vol)).getProgress();
				// The folder is the last two digits of the zero-padded loginSeq: 1234 gives "34"
				// and 7 gives "07". With "song.mp3" the URL ends in /mp3/uploads/34/1234.mp3, the
				// same loginSeq.ext name the upload uses. The file played is the server copy, not
				// a newly picked, unapplied one.
				String seq = String.format("%02d", config.loginSeq);
				String folder = seq.substring(seq.length()-2, seq.length());
				String ext = this.musicFileName.substring(this.musicFileName.lastIndexOf(".")+1, this.musicFileName.length());
				String url = "";
				url = AppUtils.getWebBaseUrl(config.serverIp, packetManager.languageCode) + String.format("/mp3/uploads/%s/%d.%s", folder, config.loginSeq, ext);
				this.player.play(url, volume, this.startMusicButton, this.stopMusicButton, true);
			}
			else
			Toast.makeText(this, getString(R.string.setup_alert_music_notexist), Toast.LENGTH_SHORT).show();
		}
		else if (v==findViewById(R.id.btn_play_stop_trackmove) || v==findViewById(R.id.btn_play_stop_trackstop) ||
				 v==findViewById(R.id.btn_play_stop_siren) || v==findViewById(R.id.btn_play_stop_music))
		this.player.stop();
		else if (v==findViewById(R.id.btn_music_choose))
		{        
			// 파일 선택기능 호출 (결과값 @onActivityResult 콜백 발생)
		    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		    // Request code 1 is the one onActivityResult checks.
		    startActivityForResult(intent, 1);
		}
		else if (v==findViewById(R.id.btn_apply))
		{
			// 음원파일 업로드가 필요한 경우 업로드요청
			if (!this.musicFilePath.equals(""))
			{
				// 파일 업로드가 진행중인 경우
				if (this.uploading)
				Toast.makeText(this, getString(R.string.setup_alert_upload_tryagain), Toast.LENGTH_SHORT).show();
				else
				{
					// 음원파일 업로드 처리 알림
					this.uploading = true;
					// Reset before each upload so that an earlier cancel does not change this
					// result's message.
					this.uploadCancelled = false;
					progressDialog = new ProgressDialog(this);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(getString(R.string.setup_alert_upload_wait));
					// The back key cancels the dialog, but a touch outside it does not.
					progressDialog.setCancelable(true);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{	
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// The flag is set before the interrupt, so the later message 15
							// already sees it.
							uploadCancelled = true;
							if (uploadThread!=null)
							uploadThread.interrupt();
						}
					});
					progressDialog.show();
					
					// 음원 업로드 스레드 시작
					uploadThread = new MusicUploadThread();
					// The result arrives as message 15 through handler, which dismisses the
					// dialog.
					uploadThread.start();
				}
			}
			// 기존 음원정보를 적용하는 경우 곧바로 설정정보 업데이트 요청
			else
			applySettings();
		}
		else if (v==findViewById(R.id.btn_close))
		{
			finish();
		}
	}
	
	
	/***********************************************************************************************
	 * 액티비티 결과처리
	 **********************************************************************************************/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode==1)
		{
	        if (resultCode == RESULT_OK && data != null && data.getData() != null)
	        {
				// 선택한 파일 가져오기
	            Uri uri = data.getData();
	            // Reads the DATA column, a file-system path, from the first row of the picked
	            // media item.
	            Cursor c=getContentResolver().query(uri, null, null, null,null);
	            c.moveToNext();

	            // 파일 경로를 변수로 기억
	            String muFilePath  =  c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
	            c.close();
	            // Only the path and the displayed name change here; hasMusicFile stays as it was
	            // until an upload returns 0.
	            this.musicFilePath = muFilePath;
	            
	            // 파일명 표시
	            String muFileName = muFilePath.substring(muFilePath.lastIndexOf('/')+1, muFilePath.length());
	    		TextView txt_music_file = (TextView)findViewById(R.id.txt_music_file);
	    		txt_music_file.setText(getString(R.string.setup_music_send_txt_file)+" : "+muFileName);
		    }
		}
		
		// Called for every request code, not only code 1.
		super.onActivityResult(requestCode, resultCode, data);
	}


	/***********************************************************************************************
	 * 음원파일 업로드 스레드
	 **********************************************************************************************/
	public class MusicUploadThread extends Thread
	{
		// Methods --------------------------------------------------------------------------------
		@Override
		public void run()
		{
			// 음원정보 파일 업로드 URL
			String url = "";
			// The upload endpoint is on the same web base as the preview URLs.
			url = AppUtils.getWebBaseUrl(SetupActivity.this.config.serverIp, SetupActivity.this.packetManager.languageCode) + "/mp3/musicupload.html";

			// 서버에 파일 업로드 시작
			int result = -1;
			try
			{
				// 업로드 파일명: 로그인 일련번호.확장자
				String ext = SetupActivity.this.musicFilePath.substring(SetupActivity.this.musicFilePath.lastIndexOf(".")+1, SetupActivity.this.musicFilePath.length());
				// The file goes up as loginSeq.ext, for example loginSeq 1234 and ".../song.mp3"
				// give "1234.mp3". musicFilePath is read from the activity field on this worker
				// thread.
				result = AppUtils.uploadFile(SetupActivity.this.musicFilePath, url, config.loginSeq+"."+ext);
			}
			catch (Exception e)
			{
	    		log(e.getLocalizedMessage());
	    		AppUtils.reportError(context, "AudioUploadThread:"+e.getLocalizedMessage(), AppUtils.stackTraceToString(e.getStackTrace()));
				// Any exception is logged, reported and mapped to -9, so the handler still
				// receives a nonzero result.
				result = -9;
			}
			
			// 결과반환 (15: 업로드 완료)
			Message msg = handler.obtainMessage();
			// what 15 matches the handler's only case, and arg1 carries the result.
			msg.what = 15;
			msg.arg1 = result;
			msg.arg2 = 0;
			msg.obj = "";
			handler.sendMessage(msg);
		}
	}
}
