/*
 * Closes the tracking dialog built by TrackRequestListener when Cancel is pressed, without opening
 * the map.
 */
package com.melbetro.saferi;

import dialog.CustomDialog;
import android.view.View;

class TrackCancelListener implements View.OnClickListener {
    final TrackRequestListener parent;
    final CustomDialog dlg;

    TrackCancelListener(TrackRequestListener parent,
                        CustomDialog dlg) {
        this.parent = parent;
        this.dlg = dlg;
    }

    @Override
    public void onClick(View v) {
        dlg.dismiss();
    }
}
