/*
 * Opens the shared connection and then logs in with the SessionState credentials on a background
 * thread, for a submit attempted while disconnected. onPreExecute shows a cancelable progress
 * dialog, and onPostExecute replaces it with a connection-closed alert when connecting failed. A
 * null result means the login request was sent.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvalio.mobiledialer.fonogulf.oyt_voip.R;

final class ConnectTask extends AsyncTask {
    final MoneyTransferInputFragment fragment;

    ConnectTask(MoneyTransferInputFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        MoneyTransferActivity.connectionManager.connect();
        if (!MoneyTransferActivity.connectionManager.isConnected())
            return "NOT_CONNECTED";
        // The flag is set before login, so from then on SubmitTransferTask's onPreExecute keeps
        // the current progress dialog instead of opening a new one.
        MoneyTransferInputFragment.dataLoaded = true;
        MobileMoneyApi.login(MoneyTransferActivity.connectionManager.getConnection(), SessionState.username, SessionState.password);
        return null;
    }

    @Override
    protected final void onPostExecute(Object object) {
        String result = (String) object;
        super.onPostExecute(result);
        // The constant is compared first, so the null result of a successful run is simply not
        // matched.
        if ("NOT_CONNECTED".equals(result)) {
            if ((SessionState.progressDialog != null) && (SessionState.progressDialog.isShowing())) {
                SessionState.progressDialog.dismiss();
            }
            // A detached fragment has no activity for the dialog, so the alert is skipped.
            if (!this.fragment.isAdded()) {
                return;
            }
            this.fragment.alertBuilder = new AlertDialog.Builder(this.fragment.getActivity()).setMessage(this.fragment.getString(R.string.connection_closed_alert)).setPositiveButton(android.R.string.yes, new AlertOkListener(this.fragment));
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
    }
}
