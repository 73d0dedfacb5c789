/*
 * Opens a confirmation dialog for a music request when a monitored-device view is clicked. The
 * view's tag is parsed into fields kept on this listener. The Cancel and Send listeners created
 * here read those fields through their parent reference after the user picks a button.
 */
package com.melbetro.saferi;

import dialog.CustomDialog;
import android.view.View;

class MusicRequestListener implements View.OnClickListener {
    final MonitorActivity activity;

    String tag;
    String[] args;
    String imei, min;
    String adminSeq;

    MusicRequestListener(MonitorActivity activity) {
        this.activity = activity;

        tag = "";
        args = null;
        imei = min = "";
        adminSeq = "";
    }

    @Override
    public void onClick(View v) {
        tag = (String)v.getTag();
        // Expects a comma-separated tag with at least three parts, "imei,min,seq". A shorter tag
        // throws ArrayIndexOutOfBoundsException, and a non-numeric min fails in Long.parseLong
        // below.
        args = tag.split(",");
        imei = args[0];
        min = args[1];
        adminSeq = args[2];

        CustomDialog dlg = new CustomDialog(activity);

        dlg.setTitle(activity.getString(R.string.monitor_diag_music_req_title));
        dlg.setMessage(String.format(activity.getString(R.string.monitor_diag_music_req_content),
                AppUtils.formatPhoneNumber(activity.context, activity.config.countryCode, Long.parseLong(min), true)));
        dlg.setNegativeButton(activity.getString(R.string.monitor_diag_cancel),
                new MusicRequestCancelListener(this, dlg));
        dlg.setPositiveButton(activity.getString(R.string.monitor_diag_music_req_send),
                new MusicRequestSendListener(this, dlg));
        dlg.setCancelable(true);
        dlg.show();
    }
}
