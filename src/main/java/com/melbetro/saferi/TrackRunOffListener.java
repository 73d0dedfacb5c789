package com.melbetro.saferi;

import dialog.CustomDialog;
import android.view.View;

class TrackRunOffListener implements View.OnClickListener {
    final TrackRequestListener parent;
    final CustomDialog dlg;

    TrackRunOffListener(TrackRequestListener parent,
                       CustomDialog dlg) {
        this.parent = parent;
        this.dlg = dlg;
    }

    @Override
    public void onClick(View v) {
        dlg.dismiss();
        parent.activity.openTrackMap(parent.code,
                parent.deviceId, parent.datetime,
                Integer.parseInt(parent.arg3),
                Integer.parseInt(parent.arg4),
                false);
    }
}
