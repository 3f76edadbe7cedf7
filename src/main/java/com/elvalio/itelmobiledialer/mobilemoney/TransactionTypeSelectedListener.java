/*
 * Loads the account types that belong to the transaction type the user picks, except on the first
 * selection event after returning from the confirm screen.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.AdapterView;

final class TransactionTypeSelectedListener implements AdapterView.OnItemSelectedListener {
    final MoneyTransferInputFragment fragment;

    TransactionTypeSelectedListener(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // On return refreshTransactionTypes has already loaded the saved account type, and loading
        // it again here would reset it to the first entry.
        if (!this.fragment.returningFromConfirm) {
            this.fragment.loadAccountTypes((String) this.fragment.serviceTypes.get(position));
        }

        // Clearing the flag after the first event lets later picks load account types normally.
        this.fragment.returningFromConfirm = false;
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }

}
