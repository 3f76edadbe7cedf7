/*
 * Hosts the transfer form and the state the flow shares: statics for the connection, the last
 * transfer answer and the form's details, plus per-instance countries and spinner positions.
 * onCreate saves the credentials to SessionState and builds a new ConnectionManager every time.
 * onPostResume connects only when no socket is open.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.elvalio.mobiledialer.fonogulf.oyt_voip.R;

import java.util.ArrayList;

// The start: shows the transfer form for the session whose user name and password the launching
// Intent carries in its extras "username" and "password".
public final class MoneyTransferActivity extends FragmentActivity {
    /**
     * Replaced in every onCreate, so it belongs to the newest activity, whose countries list its
     * answers fill.
     */
    static ConnectionManager connectionManager;
    // the server's answer to the last transfer: OK, reference, amount, fee, total, currency; or FAILED, reason
    static final ArrayList<String> transferResult = new ArrayList<>();
    static final TransferDetails transferDetails = new TransferDetails();
    final ArrayList<CountryEntry> countries = new ArrayList<>();
    int selectedCountryPosition;
    int selectedTransactionTypePosition;
    int selectedAccountTypePosition;
    // the screen shown before the form; the confirm and report screens are not in this program
    String previousFragmentTag = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionState.username = getIntent().getStringExtra("username");
        SessionState.password = getIntent().getStringExtra("password");
        connectionManager = new ConnectionManager(this, getString(R.string.server_host), getResources().getInteger(R.integer.server_port));
        // After recreation the fragment manager restores the form itself, so adding it again would
        // stack a second form.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MoneyTransferInputFragment()).commit();
        }
    }

    // the fragment's receiver is registered once its onResume has run, so the login starts here
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (!connectionManager.isConnected()) {
            // onPostResume runs after every resume, so a lost connection is tried again each time
            // the screen comes back. The cast expects the form added in onCreate.
            new ConnectTask((MoneyTransferInputFragment) getSupportFragmentManager().findFragmentById(android.R.id.content)).execute();
        }
    }

    final void onAlertConfirmed() {
        finish();
    }
}
