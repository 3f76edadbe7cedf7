package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

final class NotificationPickerClickListener implements View.OnClickListener {
    final MoneyTransferInputFragment fragment;

    NotificationPickerClickListener(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.pendingRefresh = false;
        ContactPicker.getInstance();
    }

}
