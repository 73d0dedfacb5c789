/*
 * Closes the check-request dialog built by CheckRequestListener when its negative button is
 * pressed, sending nothing and leaving the MonitorActivity untouched.
 */
package com.melbetro.saferi;

import dialog.CustomDialog;
import android.view.View;

class CheckRequestCancelListener implements View.OnClickListener {
    final CheckRequestListener parent;
    final CustomDialog dlg;

    CheckRequestCancelListener(CheckRequestListener parent,
                               CustomDialog dlg) {
        this.parent = parent;
        this.dlg = dlg;
    }

    @Override
    public void onClick(View v) {
        dlg.dismiss();
    }
}
