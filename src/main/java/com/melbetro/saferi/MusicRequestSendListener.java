/*
 * Handles the Send button of the music-request dialog. It copies the target chosen in
 * MusicRequestListener onto the activity's music fields, then triggers the send.
 */
package com.melbetro.saferi;

import dialog.CustomDialog;
import android.view.View;

class MusicRequestSendListener implements View.OnClickListener {
    final MusicRequestListener parent;
    final CustomDialog dlg;

    MusicRequestSendListener(MusicRequestListener parent,
                             CustomDialog dlg) {
        this.parent = parent;
        this.dlg = dlg;
    }

    @Override
    public void onClick(View v) {
        dlg.dismiss();
        // A third tag part that is not a decimal int throws NumberFormatException here, before any
        // activity field is changed; all three fields are set before sendMusicRequest runs.
        parent.activity.musicAdminSeq = Integer.parseInt(parent.adminSeq);
        parent.activity.musicImei = parent.imei;
        parent.activity.musicMode = 1;
        parent.activity.sendMusicRequest();
    }
}
