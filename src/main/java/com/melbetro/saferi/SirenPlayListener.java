/*
 * Handles the Play button of the siren dialog. It copies the chosen target onto the activity's
 * siren fields, then triggers the siren request.
 */
package com.melbetro.saferi;

import dialog.CustomDialog;
import android.view.View;

class SirenPlayListener implements View.OnClickListener {
    final SirenRequestListener parent;
    final CustomDialog dlg;

    SirenPlayListener(SirenRequestListener parent,
                      CustomDialog dlg) {
        this.parent = parent;
        this.dlg = dlg;
    }

    @Override
    public void onClick(View v) {
        dlg.dismiss();
        // A non-integer third tag part throws NumberFormatException here, before any siren field
        // is set; all fields are assigned before sendSirenRequest is called.
        parent.activity.sirenAdminSeq = Integer.parseInt(parent.adminSeq);
        parent.activity.sirenImei = parent.imei;
        parent.activity.sirenMode = 1;
        parent.activity.sendSirenRequest();
    }
}
