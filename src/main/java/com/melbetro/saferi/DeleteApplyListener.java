/*
 * Confirm button of the delete dialog: it dismisses the dialog and calls sendChange with function
 * 4, using the row values the parent listener parsed.
 */
package com.melbetro.saferi;

import android.view.View;

class DeleteApplyListener implements android.view.View.OnClickListener {

    public void onClick(View view) {
        parent.activity.m_dialog.dismiss();
        parent.activity.sendChange(parent.imei, Long.parseLong(parent.min), (byte)4, Integer.parseInt(parent.index));
    }

    final DeleteClickListener parent;

    DeleteApplyListener(DeleteClickListener deleteclicklistener) {
        parent = deleteclicklistener;
    }
}
