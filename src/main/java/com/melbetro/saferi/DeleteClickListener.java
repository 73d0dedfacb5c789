package com.melbetro.saferi;

import android.view.View;

import dialog.CustomDialog;

/**
 * Asks for confirmation before deleting one row. Keeps the parsed tag parts for the remove button.
 */
class DeleteClickListener implements android.view.View.OnClickListener {

    public void onClick(View v) {
        // The tag holds the record's first field, the timer and the row index, in that order.
        tag = (String)v.getTag();
        parts = tag.split(",");
        err = parts[0];
        timer = parts[1];
        name = parts[2];
        // Each click replaces m_dialog with a new dialog. The cancel and remove listeners close
        // whichever one is current.
        activity.m_dialog = new CustomDialog(activity);
        activity.m_dialog.setTitle(activity.getString(R.string.alimsmart_diag_remove_title));
        CustomDialog customdialog = activity.m_dialog;
        String s = activity.getString(R.string.alimsmart_diag_remove_content);
        Object aobj[] = new Object[1];
        aobj[0] = AppUtils.formatPhoneNumber(activity.m_context, activity.m_config.countryCode, Long.parseLong(timer), true);
        customdialog.setMessage(String.format(s, aobj));
        activity.m_dialog.setNegativeButton(activity.getString(R.string.alimsmart_diag_cancel), new DeleteCancelListener(this));
        activity.m_dialog.setPositiveButton(activity.getString(R.string.alimsmart_diag_remove), new DeleteApplyListener(this));
        activity.m_dialog.show();
    }

    final AlimSmartActivity activity;
    String tag;
    String parts[];
    String err;
    String timer;
    String name;

    DeleteClickListener(AlimSmartActivity activity) {
        this.activity = activity;
        tag = "";
        parts = null;
        err = "";
        timer = "";
        name = "";
    }
}
