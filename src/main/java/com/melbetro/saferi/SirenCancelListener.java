/*
 * Closes the siren-play dialog built by SirenRequestListener when Cancel is pressed; nothing is
 * sent.
 */
package com.melbetro.saferi;

import dialog.CustomDialog;
import android.view.View;

class SirenCancelListener implements View.OnClickListener {
    final SirenRequestListener parent;
    final CustomDialog dlg;

    SirenCancelListener(SirenRequestListener parent,
                        CustomDialog dlg) {
        this.parent = parent;
        this.dlg = dlg;
    }

    @Override
    public void onClick(View v) {
        dlg.dismiss();
    }
}
