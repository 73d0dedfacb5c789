/*
 * Cancel button of the delete dialog: it only dismisses the dialog held on the activity and sends
 * nothing.
 */
package com.melbetro.saferi;

import android.view.View;

class DeleteCancelListener implements android.view.View.OnClickListener {

    public void onClick(View view) {
        parent.activity.m_dialog.dismiss();
    }

    final DeleteClickListener parent;

    DeleteCancelListener(DeleteClickListener deleteclicklistener) {
        parent = deleteclicklistener;
    }
}
