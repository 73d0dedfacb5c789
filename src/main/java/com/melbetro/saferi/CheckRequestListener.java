/*
 * Opens a confirmation dialog for a check request when a monitored-device view is clicked. The
 * clicked view's tag is split into fields that stay on this listener. The Cancel and Confirm
 * listeners built here read those fields back through their parent reference once the user
 * chooses.
 */
package com.melbetro.saferi;

import dialog.CustomDialog;
import android.view.View;

class CheckRequestListener implements View.OnClickListener {
    final MonitorActivity activity;

    String tag;
    String[] args;
    String imei, min;
    String adminSeq;

    CheckRequestListener(MonitorActivity activity) {
        this.activity = activity;

        tag = "";
        args = null;
        imei = min = "";
        adminSeq = "";
    }

    @Override
    public void onClick(View v) {
        tag = (String)v.getTag();
        // The tag must be a comma-separated string with at least three parts, such as
        // "imei,min,seq". Fewer parts throw ArrayIndexOutOfBoundsException, and a null tag throws
        // NullPointerException.
        args = tag.split(",");
        imei = args[0];
        min = args[1];
        adminSeq = args[2];

        CustomDialog dlg = new CustomDialog(activity);

        dlg.setTitle(activity.getString(R.string.monitor_diag_check_req_title));
        // min must parse as a long to be formatted into the message; a non-numeric value throws
        // NumberFormatException before any dialog is shown.
        dlg.setMessage(String.format(activity.getString(R.string.monitor_diag_check_req_content),
                AppUtils.formatPhoneNumber(activity.context, activity.config.countryCode, Long.parseLong(min), true)));
        dlg.setNegativeButton(activity.getString(R.string.monitor_diag_cancel),
                new CheckRequestCancelListener(this, dlg));
        dlg.setPositiveButton(activity.getString(R.string.monitor_diag_check_req_check),
                new CheckRequestConfirmListener(this, dlg));
        dlg.setCancelable(true);
        dlg.show();
    }
}
