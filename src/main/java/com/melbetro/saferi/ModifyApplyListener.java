/*
 * Confirm button of the modify dialog: it dismisses the dialog and calls sendChange with function
 * 3, using the row values the parent listener parsed.
 */
package com.melbetro.saferi;

import android.view.View;

class ModifyApplyListener implements android.view.View.OnClickListener {

    public void onClick(View view) {
        parent.activity.m_dialog.dismiss();
        parent.activity.sendChange(parent.imei, Long.parseLong(parent.min), (byte)3, Integer.parseInt(parent.index));
    }

    final ModifyClickListener parent;

    ModifyApplyListener(ModifyClickListener modifyclicklistener) {
        parent = modifyclicklistener;
    }
}
