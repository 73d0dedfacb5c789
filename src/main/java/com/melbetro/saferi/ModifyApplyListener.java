package com.melbetro.saferi;

import android.view.View;

class ModifyApplyListener implements android.view.View.OnClickListener {

    /**
     * Sends function 3 for the stored row, using that row's checkbox states as they are when apply
     * is pressed.
     */
    public void onClick(View view) {
        parent.activity.m_dialog.dismiss();
        AlimSmartActivity alimsmartactivity = parent.activity;
        String s = parent.err;
        long l = Long.parseLong(parent.timer);
        byte byte0 = 3;
        int i = Integer.parseInt(parent.name);
        alimsmartactivity.sendChange(s, l, byte0, i);
    }

    final ModifyClickListener parent;

    ModifyApplyListener(ModifyClickListener modifyclicklistener) {
        parent = modifyclicklistener;
    }
}
