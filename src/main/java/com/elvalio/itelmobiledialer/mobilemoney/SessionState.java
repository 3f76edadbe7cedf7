/*
 * Static session values: the credentials set in MoneyTransferActivity.onCreate and one shared
 * progress dialog.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;

final class SessionState {
    static String username;
    static String password;
    static ProgressDialog progressDialog;
}
