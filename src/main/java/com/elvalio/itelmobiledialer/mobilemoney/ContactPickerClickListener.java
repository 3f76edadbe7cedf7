/*
 * Opens the system phone-number picker for the account number field; request code 12321 makes the
 * fragment's onActivityResult put the picked number's digits into transactionNumberInput.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Intent;
import android.provider.ContactsContract;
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
        this.fragment.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), 12321);
    }

}
