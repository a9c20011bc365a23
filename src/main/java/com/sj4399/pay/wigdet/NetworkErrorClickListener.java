/*
 * Handles the button on the error alert: it notifies the cancel listener, dismisses the web dialog
 * and parentDialog, then clears errorShown so a later failure can show the alert again. At the
 * call sites in this package, parentDialog is the web dialog itself.
 */
package com.sj4399.pay.wigdet;

import android.app.Dialog;
import android.content.DialogInterface;

class NetworkErrorClickListener implements DialogInterface.OnClickListener {
    final BaseWebDialog dialog;
    private final Dialog errorDialog;

    NetworkErrorClickListener(BaseWebDialog baseWebDialog, Dialog parentDialog) {
        dialog = baseWebDialog;
        errorDialog = parentDialog;
    }

    @Override
    public void onClick(DialogInterface errorDialogInterface, int which) {
        dialog.cancelListener.onCancel();
        dialog.dismiss();
        errorDialog.dismiss();
        dialog.errorShown = false;
    }
}
