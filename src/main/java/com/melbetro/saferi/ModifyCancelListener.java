/*
 * Cancel button of the modify dialog: it only dismisses the dialog held on the activity and sends
 * nothing.
 */
package com.melbetro.saferi;

import android.view.View;

class ModifyCancelListener implements android.view.View.OnClickListener {

    public void onClick(View view) {
        parent.activity.m_dialog.dismiss();
    }

    final ModifyClickListener parent;

    ModifyCancelListener(ModifyClickListener modifyclicklistener) {
        parent = modifyclicklistener;
    }
}
