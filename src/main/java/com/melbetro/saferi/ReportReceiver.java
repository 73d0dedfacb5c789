package com.melbetro.saferi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.alert.AudioAlertPlayer;

/**
 * PUSH_RECONN restarts the push link, REPORTSTOP stops the report service, a push command
 * (FcmService's "cmd" or the push link's text, "MODE=...&TITLE=...&ROW1COL1=...") opens
 * PopupActivity in that mode over a woken screen, and SIRENSTOP/MUSICSTOP stop what plays.
 */
public class ReportReceiver extends BroadcastReceiver {
	public String logTag = "RR";
	static AudioAlertPlayer player = null;		// 사이렌, 음악 재생

	static final String[] POPUP_KEYS = {"MODE", "TITLE", "ROW1COL1", "ROW1COL2", "ROW2COL1", "ROW2COL2", "ROW3COL1", "ROW3COL2",
			"ROW4COL1", "ROW4COL2", "ADMINID", "ADMINMIN", "TGT_IMEI"};

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction() == null ? "" : intent.getAction();
		((SaferiApplication)context.getApplicationContext()).writeLog("[" + logTag + "]" + action);

		if (action.endsWith(".PUSH_RECONN")) {
			context.startService(new Intent(context, ReportService.class).putExtra("ACTIONTYPE", "RELOADCFG").putExtra("REQTYPE", 1));
		} else if (action.endsWith(".REPORTSTOP")) {
			context.stopService(new Intent(context, ReportService.class));
		} else if (action.endsWith(".SIRENSTOP") || action.endsWith(".MUSICSTOP")) {
			if (player != null) player.stop();
		} else if (action.endsWith(".FCM.RECEIVE")) {
			String command = intent.getStringExtra("GCMMSG");
			if (command == null) return;
			Bundle bundle = new Bundle();
			for (String key : POPUP_KEYS) bundle.putString(key, AppUtils.getFieldValue(key, command));
			String mode = bundle.getString("MODE");
			if (mode.isEmpty()) return;

			if (mode.equals("SIREN") || mode.equals("MUSIC")) {
				if (player == null) player = new AudioAlertPlayer(context.getApplicationContext());
				player.stop();
				player.play(AppUtils.getFieldValue("URL", command), (byte)-1, null, null, false);
			}
			context.startActivity(new Intent(context, PopupBlankActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			context.startActivity(new Intent(context, PopupActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtras(bundle));
		}
	}
}
