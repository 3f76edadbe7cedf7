/*
 * Feeds the connection layer's broadcasts into the input fragment while it is registered between
 * onResume and onPause. A bank list reply refills the transaction and account type spinners and
 * the amount label, a country list or login reply refills the country spinner, and a retry
 * broadcast submits the transfer again. Any other action is ignored.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvalio.mobiledialer.fonogulf.oyt_voip.R;

final class InputBroadcastReceiver extends BroadcastReceiver {
    final MoneyTransferInputFragment fragment;

    InputBroadcastReceiver(MoneyTransferInputFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.d("LogMobileMoney", "InputFragment BroadcastReceived for action  : " + intent.getAction());
        if (intent.getAction().equals("bank_list_action")) {
            // Both lists come from connectionManager.bankInfo; the label then shows the amount
            // text followed by that bank's currency in parentheses.
            this.fragment.serviceTypes = MoneyTransferActivity.connectionManager.bankInfo.serviceTypes;
            this.fragment.serviceAccountTypes = MoneyTransferActivity.connectionManager.bankInfo.accountTypes;
            this.fragment.refreshTransactionTypes();
            this.fragment.amountLabel.setText(String.format("%s (%s)", this.fragment.getString(R.string.amount), MoneyTransferActivity.connectionManager.bankInfo.currency));

            // This is where the progress dialog opened by AmountRequestTask is closed once its
            // reply is in.
            if ((SessionState.progressDialog != null) && (SessionState.progressDialog.isShowing())) {
                SessionState.progressDialog.dismiss();
            }
        } else if (intent.getAction().equals("counrty_list_action")) {
            // The action string must match the one registered in onResume letter for letter,
            // spelling included.
            this.fragment.populateCountries(this.fragment.selectedCountry);
            this.fragment.countryAdapter.notifyDataSetChanged();
            // A bank list request made before the countries were known is repeated for the kept
            // selection, and clearing the flag makes it run only once.
            if (this.fragment.amountRequestPending) {
                this.fragment.selectedServiceId = ((MoneyTransferActivity) this.fragment.getActivity()).countries.get(this.fragment.selectedCountry).getId();
                new AmountRequestTask(this.fragment).execute();
                this.fragment.amountRequestPending = false;
            }
        } else {
            if (intent.getAction().equals("login_success_action")) {
                // After login the first country is selected, unless returningFromConfirm makes
                // populateCountries use the saved position.
                this.fragment.populateCountries(0);
                this.fragment.countryAdapter.notifyDataSetChanged();
            } else {
                // The action is retry_amount_request_action at this point; it closes any dialog
                // and starts a fresh SubmitTransferTask.
                if (!intent.getAction().equals("retry_amount_request_action")) {
                    return;
                }
                if ((SessionState.progressDialog != null) && (SessionState.progressDialog.isShowing())) {
                    SessionState.progressDialog.dismiss();
                }
                this.fragment.submitTransfer();
            }
        }
    }

}
