/*
 * Closes the siren-disabled notice shown by SirenRequestListener; confirming only acknowledges it
 * and sends nothing.
 */
package com.melbetro.saferi;

import dialog.CustomDialog;
import android.view.View;

class SirenOffConfirmListener implements View.OnClickListener {
    final SirenRequestListener parent;
    final CustomDialog dlg;

    SirenOffConfirmListener(SirenRequestListener parent,
                        CustomDialog dlg) {
        this.parent = parent;
        this.dlg = dlg;
    }

    @Override
    public void onClick(View v) {
        dlg.dismiss();
    }
}
