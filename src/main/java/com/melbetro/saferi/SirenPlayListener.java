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
        parent.activity.sirenCode = Integer.parseInt(parent.code);
        parent.activity.sirenDeviceId = parent.deviceId;
        parent.activity.sirenState = 1;
        parent.activity.playSiren();
    }
}
