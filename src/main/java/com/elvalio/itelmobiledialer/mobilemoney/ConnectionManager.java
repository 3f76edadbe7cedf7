/*
 * Keeps one socket to the mobile money server and turns its answer lines into app state. connect()
 * replaces any open socket and starts a reader thread. read() splits each line on tabs and posts
 * it to the main thread, where handle() fills activity.countries, bankInfo or
 * MoneyTransferActivity.transferResult and sends an in-app broadcast. Requests go out through
 * MobileMoneyApi on the socket that getConnection() returns, so their answers come back here, not
 * to the caller.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

// The socket to the mobile money server. A reader thread takes the server's lines and hands each
// to the main thread, which fills the session's data and tells the screen by a broadcast.
final class ConnectionManager {
    /**
     * Filled only from a BANKLIST answer. serviceTypes and accountTypes stay index-aligned, so
     * accountTypes.get(i) holds the account types of serviceTypes.get(i).
     */
    static final class BankInfo {
        final ArrayList<String> serviceTypes = new ArrayList<>();
        // one list of account types per service type
        final ArrayList<ArrayList<String>> accountTypes = new ArrayList<>();
        String currency = "";
    }

    final BankInfo bankInfo = new BankInfo();
    private final MoneyTransferActivity activity;
    private final String host;
    private final int port;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile because connect() writes it on the calling thread while isConnected() and
     * getConnection() read it on others. It is null until a connection succeeds and again after
     * one fails.
     */
    private volatile Socket socket;

    ConnectionManager(MoneyTransferActivity activity, String host, int port) {
        this.activity = activity;
        this.host = host;
        this.port = port;
    }

    /**
     * Closing the old socket first makes its reader's blocked readLine throw, so that thread ends.
     * new Socket blocks until the server accepts or refuses. synchronized stops two calls from
     * both opening sockets.
     */
    final synchronized void connect() {
        close(this.socket);
        try {
            Socket connection = new Socket(this.host, this.port);
            this.socket = connection;
            // The thread gets this connection rather than the field, so a reader left over from a
            // replaced socket closes only its own socket.
            new Thread(() -> read(connection), "MobileMoneyReader").start();
        } catch (IOException e) {
            Log.w("LogMobileMoney", "could not connect to " + this.host + ":" + this.port, e);
            this.socket = null;
        }
    }

    final boolean isConnected() {
        Socket connection = this.socket;
        return (connection != null) && (!connection.isClosed());
    }

    final Socket getConnection() {
        return this.socket;
    }

    private void read(Socket connection) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // Limit -1 keeps trailing empty fields, so "TRANSFER\tFAILED\t" gives three
                // fields, not two.
                String[] fields = line.split("\t", -1);
                this.mainHandler.post(() -> handle(fields));
            }
        } catch (IOException e) {
            Log.w("LogMobileMoney", "connection lost", e);
        }
        close(connection);
    }

    private static void close(Socket connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private void handle(String[] fields) {
        switch (fields[0]) {
            case "LOGIN_OK":
                broadcast("login_success_action");
                break;
            case "COUNTRIES":
                this.activity.countries.clear();
                // Reads id and name pairs, so "COUNTRIES\t254\tKenya\t233\tGhana" gives two
                // entries. An unpaired last field is dropped by the i + 1 check.
                for (int i = 1; i + 1 < fields.length; i += 2) {
                    this.activity.countries.add(new CountryEntry(Integer.parseInt(fields[i]), fields[i + 1]));
                }
                broadcast("counrty_list_action");
                break;
            case "BANKLIST":
                this.bankInfo.currency = fields[1];
                this.bankInfo.serviceTypes.clear();
                this.bankInfo.accountTypes.clear();
                for (int i = 2; i + 1 < fields.length; i += 2) {
                    this.bankInfo.serviceTypes.add(fields[i]);
                    this.bankInfo.accountTypes.add(new ArrayList<>(Arrays.asList(fields[i + 1].split(","))));
                }
                broadcast("bank_list_action");
                break;
            case "TRANSFER":
                MoneyTransferActivity.transferResult.clear();
                MoneyTransferActivity.transferResult.addAll(Arrays.asList(fields).subList(1, fields.length));
                break;
            case "RETRY":
                broadcast("retry_amount_request_action");
                break;
            default:
                Log.w("LogMobileMoney", "server refused: " + String.join(" ", fields));
        }
    }

    private void broadcast(String action) {
        this.activity.sendBroadcast(new Intent(action).setPackage(this.activity.getPackageName()));
    }
}
