package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

final class ContactPickerClickListener implements View.OnClickListener {
    final MoneyTransferInputFragment fragment;

    ContactPickerClickListener(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        this.fragment.pendingRefresh = false;
        ContactPicker.getInstance();
    }

}
