/*
 * Handles the request button of the position-request dialog by closing it, then asking the
 * MonitorActivity to send a position request.
 */
package com.melbetro.saferi;

import dialog.CustomDialog;
import android.view.View;

class PositionRequestConfirmListener implements View.OnClickListener {
    final PositionRequestListener parent;
    final CustomDialog dlg;

    PositionRequestConfirmListener(PositionRequestListener parent,
                                   CustomDialog dlg) {
        this.parent = parent;
        this.dlg = dlg;
    }

    @Override
    public void onClick(View v) {
        dlg.dismiss();
        // Passes the admin sequence, IMEI and min that the parent parsed from the clicked view's
        // tag when it opened this dialog.
        parent.activity.sendPositionRequest(parent.adminSeq,
                parent.imei, parent.min);
    }
}
