/*
 * Closes the fragment's alert dialogs when their positive button is pressed, and calls the hosting
 * MoneyTransferActivity's onAlertConfirmed only when finishActivity is true.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

final class AlertOkListener implements DialogInterface.OnClickListener {
    final MoneyTransferInputFragment fragment;
    final boolean finishActivity;

    AlertOkListener(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
        this.finishActivity = false;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (this.finishActivity) {
            ((MoneyTransferActivity) this.fragment.getActivity()).onAlertConfirmed();
        }
    }

}
