/*
 * Handles a row's delete button. It splits the row's tag into IMEI, MIN and row index, keeps them
 * in fields for DeleteApplyListener, and shows a confirmation dialog naming the formatted MIN.
 */
package com.melbetro.saferi;

import android.view.View;

import dialog.CustomDialog;

class DeleteClickListener implements android.view.View.OnClickListener {

    public void onClick(View v) {
        // The tag holds the IMEI, the MIN and the row index, in that order.
        tag = (String)v.getTag();
        parts = tag.split(",");
        imei = parts[0];
        min = parts[1];
        index = parts[2];
        // The dialog is kept on the activity so that either button listener can dismiss it, and it
        // replaces any earlier dialog reference.
        activity.m_dialog = new CustomDialog(activity);
        activity.m_dialog.setTitle(activity.getString(R.string.alimsmart_diag_remove_title));
        activity.m_dialog.setMessage(String.format(activity.getString(R.string.alimsmart_diag_remove_content),
                AppUtils.formatPhoneNumber(activity.m_context, activity.m_config.countryCode, Long.parseLong(min), true)));
        activity.m_dialog.setNegativeButton(activity.getString(R.string.alimsmart_diag_cancel), new DeleteCancelListener(this));
        activity.m_dialog.setPositiveButton(activity.getString(R.string.alimsmart_diag_remove), new DeleteApplyListener(this));
        activity.m_dialog.show();
    }

    /**
     * These fields are read by DeleteApplyListener when the user confirms, so they hold the values
     * from the last tap on this row.
     */
    final AlimSmartActivity activity;
    String tag;
    String parts[];
    String imei;
    String min;
    String index;

    DeleteClickListener(AlimSmartActivity activity) {
        this.activity = activity;
        tag = "";
        parts = null;
        imei = "";
        min = "";
        index = "";
    }
}
