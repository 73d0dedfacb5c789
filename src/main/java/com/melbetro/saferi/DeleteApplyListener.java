package com.melbetro.saferi;

import android.view.View;

class DeleteApplyListener implements android.view.View.OnClickListener {

    /**
     * Sends function 4 for the stored row. The same packet layout as modify is used, with the
     * row's current checkbox states.
     */
    public void onClick(View view) {
        parent.activity.m_dialog.dismiss();
        AlimSmartActivity alimsmartactivity = parent.activity;
        String s = parent.err;
        long l = Long.parseLong(parent.timer);
        byte byte0 = 4;
        int i = Integer.parseInt(parent.name);
        alimsmartactivity.sendChange(s, l, byte0, i);
    }

    final DeleteClickListener parent;

    DeleteApplyListener(DeleteClickListener deleteclicklistener) {
        parent = deleteclicklistener;
    }
}
