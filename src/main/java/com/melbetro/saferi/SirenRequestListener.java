/*
 * Shows a siren dialog when a monitored-device view is clicked, with a form that depends on the
 * config. When the siren setting allows it, the dialog offers Play and Cancel for the tagged
 * device, and the Play listener reads this listener's parsed fields. When the setting is "N", it
 * shows a notice with a single Confirm button instead.
 */
package com.melbetro.saferi;

import dialog.CustomDialog;
import android.view.View;

class SirenRequestListener implements View.OnClickListener {
    final MonitorActivity activity;

    String tag;
    String[] args;
    String imei, min;
    String adminSeq;

    SirenRequestListener(MonitorActivity activity) {
        this.activity = activity;

        tag = "";
        args = null;
        imei = min = "";
        adminSeq = "";
    }

    @Override
    public void onClick(View v) {
        tag = (String)v.getTag();
        // The tag is split and checked for three parts in both branches, so a short tag throws
        // ArrayIndexOutOfBoundsException even when the siren is off.
        args = tag.split(",");
        imei = args[0];
        min = args[1];
        adminSeq = args[2];

        CustomDialog dlg;

        // Any value other than exactly "N" counts as enabled, including an empty string. A null
        // useSiren throws NullPointerException.
        if (!activity.config.useSiren.equals("N")) {
            dlg = new CustomDialog(activity);

            dlg.setTitle(activity.getString(R.string.monitor_diag_siren_req_title));
            // Only this branch parses min, so a non-numeric min fails here with
            // NumberFormatException, but not when the siren is off.
            dlg.setMessage(String.format(activity.getString(R.string.monitor_diag_siren_req_content),
                    AppUtils.formatPhoneNumber(activity.context, activity.config.countryCode, Long.parseLong(min), true)));
            // Play sits on the neutral button and there is no positive button in this branch.
            dlg.setNeutralButton(activity.getString(R.string.monitor_diag_siren_req_play),
                    new SirenPlayListener(this, dlg));
            dlg.setNegativeButton(activity.getString(R.string.monitor_diag_cancel),
                    new SirenCancelListener(this, dlg));
        } else {
            dlg = new CustomDialog(activity);

            dlg.setTitle(activity.getString(R.string.monitor_diag_siren_off_title));
            dlg.setMessage(activity.getString(R.string.monitor_diag_siren_off_content));
            dlg.setPositiveButton(activity.getString(R.string.monitor_diag_confirm),
                    new SirenOffConfirmListener(this, dlg));
        }

        dlg.setCancelable(true);
        dlg.show();
    }
}
