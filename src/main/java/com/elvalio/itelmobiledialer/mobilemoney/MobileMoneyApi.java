/*
 * Each request method puts a tag before its arguments and hands them to send. send writes one
 * tab-joined UTF-8 line to the socket that ConnectionManager reads from. Nothing here waits for or
 * reads the reply.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

// Requests to the mobile money server: one line a request, fields split by a tab.
final class MobileMoneyApi {

    static void login(Socket connection, String username, String password) {
        send(connection, "LOGIN", username, password);
    }

    static void requestBankList(Socket connection, String username, String password, String serviceId) {
        send(connection, "BANKLIST", username, password, serviceId);
    }

    static void requestTransfer(Socket connection, String username, String password, String serviceId, String transactionType, String accountType, String amount, String notificationNumber) {
        send(connection, "TRANSFER", username, password, serviceId, transactionType, accountType, amount, notificationNumber);
    }

    private static void send(Socket connection, String... fields) {
        try {
            OutputStream out = connection.getOutputStream();
            // Values are not escaped, so one holding a tab or a newline would arrive as extra
            // fields or lines.
            out.write((String.join("\t", fields) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            Log.w("LogMobileMoney", "could not send " + fields[0], e);
        }
    }
}
