/*
 * Lists the guardian's device groups and keeps the cached GROUPLIST config in step with the
 * server's reply. sendGroupCommand builds every request with transaction code 2930, using type 1
 * to list and 4 to delete. onResponse redraws the list from each successful reply and saves it as
 * "seq;name" lines, the format ReporterActivity reads for its group spinner. Add and edit open
 * ReporterGroupAddActivity, and its result can trigger a fresh list request. selectedSeq is set by
 * a row's delete button and read when the delete reply arrives.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.device.DeviceInfo;
import app.device.ResponseCallback;

import dialog.CustomDialog;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ReporterGroupActivity extends Activity implements OnClickListener, ResponseCallback {
	
	public Context context = this;
	/**
	 * Reassigned on each delete click; the dialog's own buttons dismiss it through this field.
	 */
	public CustomDialog dialog = null;
	public ConfigStore config = new ConfigStore(this);
	public DeviceInfo packetManager = new DeviceInfo(this);
	
	/**
	 * Seq of the row whose delete button was last pressed, and -1 before any.
	 */
	public int selectedSeq = -1;	// 선택된 SEQ
	
	public void sendGroupCommand(byte type, int groupSeq){
		// 113 bytes: 50 + 1 PROC_GBN + 4 GUARDIAN_SEQ + 4 GROUP_SEQ + 50 GROUP_NAME + 4
		// REPORTER_SEQ, so the body fills the packet exactly.
		short packetSize = 113;
		byte[] sendPacket = new byte[packetSize];
		Arrays.fill(sendPacket, (byte)0);
		ByteBuffer sendBuffer = ByteBuffer.wrap(sendPacket);
		
		// [업무부]
		sendBuffer.position(50);
		sendBuffer.put(type);						// PROC_GBN
		sendBuffer.putInt(config.loginSeq);			// GUARDIAN_SEQ
		sendBuffer.putInt(groupSeq);				// GROUP_SEQ
		// This method never sends a group name or reporter seq, so both fields stay zero.
		for(int i = 0 ; i < 50 ; i++)		// GROUP_NAME
			sendBuffer.put((byte)0);
		sendBuffer.putInt(0);						// REPORTER_SEQ
		
		packetManager.writeHeader(config, sendPacket, packetSize, (short)2930, (byte)0);
		// The reply for either type comes back to onResponse.
		new PacketRequestTask(this, this, true, config, packetManager, sendPacket, config.minNo, false).execute();
	}
	
	public void logMessage(String message){
		SaferiApplication saferiApp = (SaferiApplication)context.getApplicationContext();
		// Lines from this screen carry the [GROUP] prefix in the application log.
		saferiApp.writeLog("[GROUP]" + message);
	}
	
	@Override
	public void onResponse(int result, byte[] body, String resultString) {
		// A failed request only shows and logs the message, and the screen keeps its current rows.
		if(result < 0) {
			String resStr = String.format(getString(R.string.comm_err_comm_normal) + "\n[ERR(%d) %s]", result, resultString);
			Toast.makeText(this, resStr, Toast.LENGTH_LONG).show();
			
			this.logMessage(resStr);
			
			return;
		}

		ByteBuffer buffer = ByteBuffer.wrap(body);
		short trCode = buffer.getShort(9);
		byte errGbn = buffer.get(49);
		
		// A failure (69) shows the server's text with its code. Info (73) goes to
		// AppUtils.showMessage with false, where ReporterActivity passes true.
		if(errGbn == 69 || errGbn == 73){	// 실패 or 정보
			short bizErrCode = buffer.getShort(50);
			short bizErrLen = buffer.getShort(52);
			String bizErrStr = new String(body, 54, bizErrLen).trim();
			if(errGbn == 69){	// 실패
				String resStr = bizErrStr + "[" + bizErrCode + "]";
				Toast.makeText(context, resStr, Toast.LENGTH_LONG).show();
				this.logMessage(resStr);
			}else if(errGbn == 73){	// 정보
				AppUtils.showMessage(context, bizErrStr, false);
			}
		}else{		// success
			if(trCode == 2930){			// 그룹목록조회
				// 없는 항목 얻음
				byte procGbn = buffer.get(50);
				byte errCode = buffer.get(51);				// 1: 성공
				byte resultFlag = buffer.get(52);
				int matchingCount = AppUtils.toUnsigned(buffer.get(56));

				if(errCode != 1){
					Toast.makeText(this, getString(R.string.reportergroup_txt_fail) + " ERR:" + errCode, Toast.LENGTH_SHORT).show();
				}else{
					// 리스트 구성 - Start ----------------------------------------------------------------------------------
					LinearLayout container = (LinearLayout)findViewById(R.id.bodycontainer);
					// The container is emptied first, so each reply replaces the rows instead of
					// adding to them.
					container.removeAllViewsInLayout();
					
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					if(matchingCount == 0){
						// 한개도 없으면 없다고 표시해준다.
						TextView noDataView = new TextView(this);
						noDataView.setText("\n\n\n" + getString(R.string.reportergroup_txt_result) + "\n\n\n\n");
						noDataView.setTextSize(16.0f);
						noDataView.setTextColor(Color.parseColor("#4A4A4A"));
						noDataView.setTypeface(Typeface.DEFAULT_BOLD);
						noDataView.setGravity(Gravity.CENTER);
						container.addView(noDataView);
					}
					
					// Records start at 57 and are 62 bytes each: 4 seq, 50 name, 4 regDate and 4
					// docDayCount. The second record starts at 119 and the third at 181.
					int offset = 57;		// 레코드 시작 정보
					int listGroupSeq;		// 그룹 Seq
					String listGroupName;	// 그룹이름
					int regDate;			// 등록일자
					int docDayCount;
					int index = 0;
					String groupString = "";
					while(index < matchingCount){
						listGroupSeq = buffer.getInt(offset);
						offset += 4;
						listGroupName = new String(body, offset, 50).trim();
						offset += 50;
						regDate = buffer.getInt(offset);
						offset += 4;
						docDayCount = buffer.getInt(offset);
						offset += 4;
						
						if(listGroupName == null)	listGroupName = "";
						
						LinearLayout linear = (LinearLayout)inflater.inflate(R.layout.activity_reportergroup_data, null);
						((TextView)linear.findViewById(R.id.txt_no)).setText("No." + (++index));
						((TextView)linear.findViewById(R.id.txt_name)).setText(listGroupName);
						
						// The text from toDateTimeString is cut at 0–4, 4–6, 6–8, 8–10 and 10–12
						// into YYYY-MM-DD hh:mm form, so it must be at least 12 characters long.
						String rawRegDate = AppUtils.toDateTimeString(regDate);
						String regDateString = String.format("%s-%s-%s %s:%s", rawRegDate.substring(0, 4), rawRegDate.substring(4, 6), rawRegDate.substring(6, 8), rawRegDate.substring(8, 10), rawRegDate.substring(10, 12)); 
						((TextView)linear.findViewById(R.id.txt_regdate)).setText(regDateString);
						
						// 수정 버튼 세팅
						String tagText = String.format("%d;%s", listGroupSeq, listGroupName);
						// Each button carries its row's "seq;name" in its tag, so the listener
						// reads the row it belongs to; split with limit -1 keeps an empty name.
						linear.findViewById(R.id.btn_mod).setTag(tagText);
						linear.findViewById(R.id.btn_mod).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// 수정 버튼 클릭해서 ReporterGroupAddActivity로 이동
								String tagString = (String)v.getTag();
								String[] tagParts = tagString.split(";", -1);
								int groupSeqInner = Integer.parseInt(tagParts[0]);
								String groupNameInner = tagParts[1];
								
								Bundle bundle = new Bundle();
								bundle.putInt("GROUP_SEQ", groupSeqInner);
								bundle.putString("GROUP_NAME", groupNameInner);
								
								Intent gotoIntent = new Intent(context, ReporterGroupAddActivity.class);
								gotoIntent.putExtras(bundle);
								// Request code 1 is shared with the add button, so
								// onActivityResult handles both the same way.
								startActivityForResult(gotoIntent, 1);
								overridePendingTransition(0, 0);
							}
						});
						
						// 지우기 버튼 세팅
						tagText = String.format("%d;%s", listGroupSeq, listGroupName);
						linear.findViewById(R.id.btn_del).setTag(tagText);
						linear.findViewById(R.id.btn_del).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// 삭제할 그룹 설정
								String tagString = (String)v.getTag();
								String[] tagParts = tagString.split(";", -1);
								// The seq goes into the field because onResponse later compares it
								// with config.groupSeq when the delete reply arrives.
								selectedSeq = Integer.parseInt(tagParts[0]);
								String groupNameInner = tagParts[1];
								
								dialog = new CustomDialog(ReporterGroupActivity.this);
								dialog.setTitle(getString(R.string.reportergroup_diag_del_title));
								dialog.setMessage(String.format(getString(R.string.reportergroup_diag_del_content), groupNameInner));
								dialog.setNegativeButton(getString(R.string.reportergroup_diag_cancel), new OnClickListener() {
						            @Override
						            public void onClick(View v) {
						            	dialog.dismiss();						// 취소
						            }
								});
								dialog.setPositiveButton(getString(R.string.reportergroup_diag_remove), new OnClickListener() {
						            @Override
						            public void onClick(View v) {
						            	dialog.dismiss();
										// Only this confirm button sends the delete; cancel only
										// closes the dialog.
										sendGroupCommand((byte)4, selectedSeq);	// 단말그룹 삭제 요청
						            }
								});
								dialog.show();
							}
						});
						
						// Lines are joined by a newline with none at the end, which matches the
						// split in ReporterActivity.
						if(groupString.equals(""))	groupString += listGroupSeq + ";" + listGroupName;
						else						groupString += "\n" + listGroupSeq + ";" + listGroupName;
						
						container.addView(linear, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					}
					
					// 단말그룹목록 저장
					if(!groupString.equals(config.groupList)){
						String[] configKey = {"GROUPLIST"};
						String[] configValue = {groupString};
						long configResult = config.upsertConfig(configKey, configValue);
						if(configResult <= 0){
							Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
						}else{
							config.groupList = groupString;
						}
					}

					// 현재 설정되어 있는 단말그룹이 지워진 그룹이면 기본 그룹으로 세팅한다.
					if(procGbn == 4){
						// The fallback seq 0 is the same value the no-group entry in
						// ReporterActivity's spinner uses.
						if(selectedSeq == config.groupSeq){
							// config에 저장되어 있는 값과 일치
							String[] configKey = new String[]{"GROUPSEQ"};
							String[] configValue = new String[]{"0"};
							long configResult = config.upsertConfig(configKey, configValue);
							if(configResult <= 0){
								Toast.makeText(context, getString(R.string.comm_err_config_save), Toast.LENGTH_SHORT).show();
							}else{
								config.groupSeq = 0;
							}
						}
					}
				}
			}else{
				// Any other transaction code in a success reply gets the packet-error toast.
				Toast.makeText(this, getString(R.string.comm_err_packet), Toast.LENGTH_SHORT).show();
			}
		}
    }
	
	// 단말그룹추가화면에서 돌아왔을때
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// A result with no intent, or without RELOAD_YN "Y", keeps the current list.
		if(requestCode == 1 && intent != null){
			// 단말그룹 추가
			String reloadYN = intent.getStringExtra("RELOAD_YN");
			if(reloadYN != null && reloadYN.equals("Y")){
				sendGroupCommand((byte)1, 0);	// 단말그룹목록 요청
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(v == this.findViewById(R.id.ico_back)){
			finish();
		}else if(v == this.findViewById(R.id.linear_btn_add)){	// 단말그룹 추가
			// 등록 버튼 클릭해서 ReporterGroupAddActivity로 이동
			Bundle bundle = new Bundle();
			// Add opens the same screen as edit, but with seq 0 and an empty name instead of a
			// row's values.
			bundle.putInt("GROUP_SEQ", 0);
			bundle.putString("GROUP_NAME", "");
			
			Intent gotoIntent = new Intent(this, ReporterGroupAddActivity.class);
			gotoIntent.putExtras(bundle);
			startActivityForResult(gotoIntent, 1);
			overridePendingTransition(0, 0);		// 넘어가는 애니메이션 없음.
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils.init();
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication)getApplicationContext()).crashHandler);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_reportergroup);
		
		if(config.loadConfig() < 0){
       		Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show();
      		return;
       	}
		int ret = packetManager.loadAppInfo();
		if(ret < 0){
    		Toast.makeText(this, getString(R.string.comm_err_packetman_load) + " ERR" + ret, Toast.LENGTH_SHORT).show();
			return;
		}

		this.findViewById(R.id.ico_back).setOnClickListener(this);
		this.findViewById(R.id.linear_btn_add).setOnClickListener(this);
		
		// 단말그룹목록 요청
		sendGroupCommand((byte)1, 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
