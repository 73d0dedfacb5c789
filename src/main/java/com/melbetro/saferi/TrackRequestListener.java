/*
 * Opens a tracking dialog when a monitored-device view is clicked. The view's tag is parsed into
 * the device fields plus a position. The dialog offers two run buttons, and both open the
 * activity's track map with that position. The run listeners read this listener's fields through
 * their parent reference and differ only in the final flag.
 */
package com.melbetro.saferi;

import dialog.CustomDialog;
import android.view.View;

class TrackRequestListener implements View.OnClickListener {
    final MonitorActivity activity;

    String tag;
    String[] args;
    String imei, min;
    String adminSeq;
    /**
     * Kept as strings from the tag; the run listeners parse them with Integer.parseInt only when a
     * run button is pressed.
     */
    String posx, posy;

    TrackRequestListener(MonitorActivity activity) {
        this.activity = activity;

        tag = "";
        args = null;
        imei = min = "";
        adminSeq = "";
        posx = posy = "";
    }

    @Override
    public void onClick(View v) {
        tag = (String)v.getTag();
        // The tag needs at least five comma-separated parts, "imei,min,seq,posx,posy"; fewer parts
        // throw ArrayIndexOutOfBoundsException.
        args = tag.split(",");
        imei = args[0];
        min = args[1];
        adminSeq = args[2];
        posx = args[3];
        posy = args[4];

        CustomDialog dlg = new CustomDialog(activity);

        dlg.setTitle(activity.getString(R.string.monitor_diag_track_req_title));
        dlg.setMessage(String.format(activity.getString(R.string.monitor_diag_track_req_content),
                AppUtils.formatPhoneNumber(activity.context, activity.config.countryCode, Long.parseLong(min), true)));
        // Cancel is on the neutral button. The negative button, labelled run2, passes true through
        // TrackRunOnListener, and the positive button, labelled run1, passes false through
        // TrackRunOffListener.
        dlg.setNeutralButton(activity.getString(R.string.monitor_diag_cancel),
                new TrackCancelListener(this, dlg));
        dlg.setNegativeButton(activity.getString(R.string.monitor_diag_track_req_run2),
                new TrackRunOnListener(this, dlg));
        dlg.setPositiveButton(activity.getString(R.string.monitor_diag_track_req_run1),
                new TrackRunOffListener(this, dlg));
        dlg.setCancelable(true);
        dlg.show();
    }
}
