package com.melbetro.saferi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.alert.AudioAlertPlayer;
import app.device.DeviceInfo;

/**
 * PUSH_RECONN restarts the push link, REPORTSTOP stops the report service, a push command
 * (FcmService's "cmd" or the push link's text, "MODE=...&STATE=...&TITLE=...&ROW1COL1=...&VOLUME=...&URL=...")
 * opens PopupActivity in that mode over a woken screen; SIREN and MUSIC play the URL on the web server (STATE=2
 * stops them), and SIRENSTOP/MUSICSTOP stop what plays.
 */
public class ReportReceiver extends BroadcastReceiver {
	public String logTag = "RR";
	static AudioAlertPlayer player = null;		// 사이렌, 음악 재생
	static String lastCommand = "";
	static long lastTime = 0;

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
			// FcmService's broadcast reaches both this manifest receiver and the one it registers (O+): act once.
			long now = System.currentTimeMillis();
			if (command.equals(lastCommand) && now - lastTime < 2000) return;
			lastCommand = command;
			lastTime = now;
			Bundle bundle = new Bundle();
			for (String key : POPUP_KEYS) bundle.putString(key, AppUtils.getFieldValue(key, command));
			String mode = bundle.getString("MODE");
			if (mode.isEmpty()) return;

			if (mode.equals("SIREN") || mode.equals("MUSIC")) {
				if (player == null) player = new AudioAlertPlayer(context.getApplicationContext());
				player.stop();
				if (AppUtils.getFieldValue("STATE", command).equals("2")) return;		// 2 = 중지
				ConfigStore config = new ConfigStore(context);
				config.loadConfig();
				DeviceInfo info = new DeviceInfo(context);
				info.loadAppInfo();
				String volume = AppUtils.getFieldValue("VOLUME", command);
				player.play(AppUtils.getWebBaseUrl(config.serverIp, info.languageCode) + AppUtils.getFieldValue("URL", command),
						volume.isEmpty() ? (byte)-1 : (byte)Integer.parseInt(volume), null, null, false);
			}
			context.startActivity(new Intent(context, PopupBlankActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			context.startActivity(new Intent(context, PopupActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtras(bundle));
		}
	}
}
