package com.melbetro.saferi;

import dialog.CustomDialog;
import android.view.View;

class TrackRunOnListener implements View.OnClickListener {
    final TrackRequestListener parent;
    final CustomDialog dlg;

    TrackRunOnListener(TrackRequestListener parent,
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
                true);
    }
}
