/*
 * Closes the music-request dialog built by MusicRequestListener when Cancel is pressed; no request
 * is sent.
 */
package com.melbetro.saferi;

import dialog.CustomDialog;
import android.view.View;

class MusicRequestCancelListener implements View.OnClickListener {
    final MusicRequestListener parent;
    final CustomDialog dlg;

    MusicRequestCancelListener(MusicRequestListener parent,
                               CustomDialog dlg) {
        this.parent = parent;
        this.dlg = dlg;
    }

    @Override
    public void onClick(View v) {
        dlg.dismiss();
    }
}
