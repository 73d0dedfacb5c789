/*
 * Handles the negative run2 button of the tracking dialog by closing it and opening the track map
 * with the parsed position and the flag true.
 */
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
        // The dialog is dismissed before parsing, so non-integer posx or posy values throw
        // NumberFormatException with the dialog already closed.
        parent.activity.openTrackMap(parent.adminSeq,
                parent.imei, parent.min,
                Integer.parseInt(parent.posx),
                Integer.parseInt(parent.posy),
                true);
    }
}
