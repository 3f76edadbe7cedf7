/*
 * Sends the transfer request built from the input fragment's current choices on a background
 * thread. onPreExecute saves the country, transaction type and account type positions in
 * MoneyTransferActivity so the input screen can restore them after the confirm screen.
 * doInBackground clears the activity's previous result, fills transferDetails with the new values
 * and calls MobileMoneyApi.requestTransfer. A lost connection returns "NOT_CONNECTED", which
 * onPostExecute turns into an alert. The reply is not read here.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvalio.mobiledialer.fonogulf.oyt_voip.R;

final class SubmitTransferTask extends AsyncTask {
    final MoneyTransferInputFragment fragment;

    SubmitTransferTask(MoneyTransferInputFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        Object object = null;
        // No reconnect is tried; a disconnected session goes straight to the alert path.
        if (!MoneyTransferActivity.connectionManager.isConnected()) {
            object = "NOT_CONNECTED";
        } else {
            if (MoneyTransferActivity.connectionManager.isConnected()) {
                // The previous transfer's result is cleared so it cannot appear as the reply to
                // this request.
                if (MoneyTransferActivity.transferResult != null) {
                    MoneyTransferActivity.transferResult.clear();
                }
                // transferDetails keeps a copy of what was sent, filled only when both spinners
                // have a selection, so it is left cleared otherwise.
                if (MoneyTransferActivity.transferDetails != null) {
                    MoneyTransferActivity.transferDetails.clear();
                    if ((this.fragment.transactionTypeSpinner.getSelectedItem() != null) && (this.fragment.accountTypeSpinner.getSelectedItem() != null)) {
                        MoneyTransferActivity.transferDetails.serviceId = String.valueOf(this.fragment.selectedServiceId);
                        MoneyTransferActivity.transferDetails.accountType = this.fragment.accountTypeSpinner.getSelectedItem().toString();
                        MoneyTransferActivity.transferDetails.transactionType = this.fragment.transactionTypeSpinner.getSelectedItem().toString();
                        MoneyTransferActivity.transferDetails.amount = this.fragment.amountInput.getText().toString();
                        MoneyTransferActivity.transferDetails.accountNumber = this.fragment.accountNumber;
                        MoneyTransferActivity.transferDetails.notificationNumber = this.fragment.notificationNumber;
                    }
                }
                // Without a selected transaction type and account type no request is sent, and the
                // result stays null.
                if ((this.fragment.transactionTypeSpinner.getSelectedItem() != null) && (this.fragment.accountTypeSpinner.getSelectedItem() != null)) {
                    // A null notification number is sent as an empty string.
                    if (this.fragment.notificationNumber != null) {
                        String serviceId = String.valueOf(this.fragment.selectedServiceId);
                        String transactionType = this.fragment.transactionTypeSpinner.getSelectedItem().toString();
                        String accountType = this.fragment.accountTypeSpinner.getSelectedItem().toString();
                        MobileMoneyApi.requestTransfer(MoneyTransferActivity.connectionManager.getConnection(), SessionState.username, SessionState.password, serviceId, transactionType, accountType, this.fragment.amountInput.getText().toString(), this.fragment.notificationNumber);
                    } else {
                        String serviceId = String.valueOf(this.fragment.selectedServiceId);
                        String transactionType = this.fragment.transactionTypeSpinner.getSelectedItem().toString();
                        String accountType = this.fragment.accountTypeSpinner.getSelectedItem().toString();
                        MobileMoneyApi.requestTransfer(MoneyTransferActivity.connectionManager.getConnection(), SessionState.username, SessionState.password, serviceId, transactionType, accountType, this.fragment.amountInput.getText().toString(), "");
                    }
                }
            } else {
                SessionState.progressDialog.dismiss();
                this.fragment.handler.post(new ConnectionClosedToast(this));
            }
        }
        return object;
    }

    @Override
    protected final void onPostExecute(Object result) {
        String resultString = (String) result;
        super.onPostExecute(resultString);
        // The constant is compared first, so the null result of a sent request is simply not
        // matched.
        if ("NOT_CONNECTED".equals(resultString)) {
            if ((SessionState.progressDialog != null) && (SessionState.progressDialog.isShowing())) {
                SessionState.progressDialog.dismiss();
            }
            // A detached fragment has no activity for the dialog, so the alert is skipped.
            if (!this.fragment.isAdded()) {
                return;
            }
            this.fragment.alertBuilder = new AlertDialog.Builder(this.fragment.getActivity()).setMessage(this.fragment.getString(R.string.connection_closed_alert))
                    .setPositiveButton(android.R.string.yes, new AlertOkListener(fragment));
            this.fragment.alertBuilder.show();
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        // Once ConnectTask has set dataLoaded, the current progress dialog is kept and no new one
        // opens; before that, it is replaced. In both cases the three spinner positions are then
        // copied into the activity for populateCountries, refreshTransactionTypes and
        // loadAccountTypes to restore.
        if ((SessionState.progressDialog != null) && (SessionState.progressDialog.isShowing()) && (!MoneyTransferInputFragment.dataLoaded)) {
            SessionState.progressDialog.dismiss();
        }
        if (!MoneyTransferInputFragment.dataLoaded) {
            SessionState.progressDialog = ProgressDialog.show(this.fragment.getActivity(), this.fragment.getString(R.string.getting_data), this.fragment.getString(R.string.please_wait));
            SessionState.progressDialog.setCancelable(true);
        }
        ((MoneyTransferActivity) this.fragment.getActivity()).selectedCountryPosition = this.fragment.countrySpinner.getSelectedItemPosition();
        ((MoneyTransferActivity) this.fragment.getActivity()).selectedTransactionTypePosition = this.fragment.transactionTypeSpinner.getSelectedItemPosition();
        ((MoneyTransferActivity) this.fragment.getActivity()).selectedAccountTypePosition = this.fragment.accountTypeSpinner.getSelectedItemPosition();
    }
}
