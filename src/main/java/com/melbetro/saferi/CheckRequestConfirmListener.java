/*
 * Handles the positive button of the check-request dialog by closing the dialog, then starting the
 * request on the parent's MonitorActivity.
 */
package com.melbetro.saferi;

import dialog.CustomDialog;
import android.view.View;

class CheckRequestConfirmListener implements View.OnClickListener {
    final CheckRequestListener parent;
    final CustomDialog dlg;

    CheckRequestConfirmListener(CheckRequestListener parent,
                                CustomDialog dlg) {
        this.parent = parent;
        this.dlg = dlg;
    }

    @Override
    public void onClick(View v) {
        dlg.dismiss();
        // The three values are the ones the parent parsed from the clicked view's tag just before
        // it opened this dialog.
        parent.activity.sendCheckRequest(parent.adminSeq,
                parent.imei, parent.min);
    }
}
