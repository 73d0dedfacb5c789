/*
 * Closes the position-request dialog built by PositionRequestListener when Cancel is pressed,
 * without sending any request.
 */
package com.melbetro.saferi;

import dialog.CustomDialog;
import android.view.View;

class PositionRequestCancelListener implements View.OnClickListener {
    final PositionRequestListener parent;
    final CustomDialog dlg;

    PositionRequestCancelListener(PositionRequestListener parent,
                                  CustomDialog dlg) {
        this.parent = parent;
        this.dlg = dlg;
    }

    @Override
    public void onClick(View v) {
        dlg.dismiss();
    }
}
