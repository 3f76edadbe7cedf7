/*
 * Requests the bank list for the country chosen in the input fragment on a background thread, and
 * reconnects once first if the shared connection is down. onPreExecute replaces the shared
 * SessionState progress dialog and sets amountRequestPending. doInBackground sends the request
 * through MobileMoneyApi, and onPostExecute turns a "NOT_CONNECTED" result into an alert. The
 * reply itself is not returned here; the fragment's InputBroadcastReceiver handles
 * bank_list_action by filling the service types and closing the progress dialog.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.elvalio.mobiledialer.fonogulf.oyt_voip.R;

final class AmountRequestTask extends AsyncTask {
    final MoneyTransferInputFragment fragment;

    AmountRequestTask(MoneyTransferInputFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        Object object = null;
        // Only one connect attempt is made; the second isConnected check below decides between
        // sending the request and reporting failure.
        if (!MoneyTransferActivity.connectionManager.isConnected()) {
            Log.v("Arlo", "not connected");
            MoneyTransferActivity.connectionManager.connect();
        }
        if (MoneyTransferActivity.connectionManager.isConnected()) {
            // A service id of 0 is the fragment's starting and reset value, so nothing is sent
            // then and the result stays null.
            if (this.fragment.selectedServiceId > 0) {
                Log.v("Arlo", "requesting.." + this.fragment.selectedServiceId);
                MobileMoneyApi.requestBankList(MoneyTransferActivity.connectionManager.getConnection(), SessionState.username, SessionState.password, String.valueOf(this.fragment.selectedServiceId));
            }
        } else {
            SessionState.progressDialog.dismiss();
            // This marker is the only non-null result, and onPostExecute compares against it.
            object = "NOT_CONNECTED";
        }
        return object;
    }

    @Override
    protected final void onPostExecute(Object result) {
        String resultString = (String) result;
        super.onPostExecute(resultString);
        if ((resultString != null) && (resultString.equals("NOT_CONNECTED"))) {
            if ((SessionState.progressDialog != null) && (SessionState.progressDialog.isShowing())) {
                SessionState.progressDialog.dismiss();
            }
            // The alert is skipped once the fragment is detached, because getActivity and
            // getString need an attached fragment.
            if (!this.fragment.isAdded()) {
                return;
            }
            this.fragment.alertBuilder = new AlertDialog.Builder(this.fragment.getActivity())
                    .setMessage(this.fragment.getString(R.string.connection_closed_alert))
                    .setPositiveButton(android.R.string.yes, new AlertOkListener(this.fragment));
            this.fragment.alertBuilder.show();
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        if ((SessionState.progressDialog != null) && (SessionState.progressDialog.isShowing())) {
            SessionState.progressDialog.dismiss();
        }
        SessionState.progressDialog = ProgressDialog.show(this.fragment.getActivity(), this.fragment.getString(R.string.getting_data), this.fragment.getString(R.string.please_wait));

        SessionState.progressDialog.setCancelable(true);
        // The flag stays true until the receiver's country list branch repeats this request for
        // the kept selection and clears it.
        this.fragment.amountRequestPending = true;
    }
}
