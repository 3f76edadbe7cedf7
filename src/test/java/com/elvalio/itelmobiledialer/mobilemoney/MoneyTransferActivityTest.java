/*
 * Robolectric tests that drive MoneyTransferActivity against a server process on the app's
 * configured port. startServer launches the server and copies its printed "<-" request and "->"
 * answer lines into serverLog. open() builds the activity with fixed credentials, and waitFor
 * polls while advancing the main looper so that posted answers and broadcasts get handled.
 * connectionManager, transferResult and transferDetails are static and outlive each test, so tests
 * reset what they read.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.mobiledialer.fonogulf.oyt_voip.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MoneyTransferActivityTest {
    private final List<String> serverLog = Collections.synchronizedList(new ArrayList<>());
    private Process server;
    private MoneyTransferActivity activity;

    @After
    public void stopServer() throws InterruptedException {
        // Calling destroy and then waitFor frees the port before the next test starts a server.
        // Setting server to null makes a second call, such as the one after loseTheServer, do
        // nothing.
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    // the stand-in server of stubs/, on the port of the app's setting
    private void startServer() throws IOException {
        serverLog.clear();
        // Runs the single-file source with the JVM that runs the tests. This relative path, and
        // the files the server reads, resolve against the inherited working directory, so the
        // tests must run from the project root.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MobileMoneyServer.java").redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // The server prints its first line only once its socket is bound, so the app cannot try to
        // connect too early.
        assertTrue(output.readLine().contains("listening"));
        // Draining the rest of the output keeps the child from blocking on a full pipe. The thread
        // is a daemon so it never holds the JVM open.
        Thread reader = new Thread(() -> output.lines().forEach(serverLog::add));
        reader.setDaemon(true);
        reader.start();
    }

    private ActivityController<MoneyTransferActivity> open() {
        // setup() takes the activity to resumed, which runs onPostResume and so starts connecting
        // with these extras.
        ActivityController<MoneyTransferActivity> controller = Robolectric.buildActivity(MoneyTransferActivity.class,
                new Intent().putExtra("username", "alice").putExtra("password", "alice-pass")).setup();
        activity = controller.get();
        return controller;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds, each a 10 ms real sleep for the socket threads plus 20 ms of
        // main-looper time for posted answers. That gives about five seconds before the test
        // fails.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private List<Object> items(int spinnerId) {
        Spinner spinner = view(spinnerId);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(spinner.getItemAtPosition(i));
        }
        return items;
    }

    private void type(int editTextId, String text) {
        ((TextView) view(editTextId)).setText(text);
    }

    private void submit() {
        view(R.id.submit_button).performClick();
    }

    private String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }

    private String amountLabel() {
        return ((TextView) view(R.id.amount_label)).getText().toString();
    }

    @Test
    public void openingLogsInAndListsTheServersCountries() throws Exception {
        startServer();
        open();
        // Login and its COUNTRIES answer arrive asynchronously, and three entries show that the
        // whole list was handled.
        waitFor(() -> items(R.id.country_name).size() == 3);
        assertEquals(List.of("Kenya", "Ghana", "Uganda"), items(R.id.country_name));
        assertTrue(serverLog.contains("<- LOGIN\talice\talice-pass"));
    }

    @Test
    public void choosingACountryLoadsItsBankList() throws Exception {
        startServer();
        open();
        // The first country's bank list loads after login without any selection, and its currency
        // shows in the label.
        waitFor(() -> amountLabel().equals("Amount (KES)"));
        ((Spinner) view(R.id.country_name)).setSelection(1);
        waitFor(() -> amountLabel().equals("Amount (GHS)"));
        assertEquals(List.of("Mobile wallet"), items(R.id.transaction_type));
        assertEquals(List.of("Personal", "Agent"), items(R.id.account_type));
        // SessionState's progress dialog must not stay showing after the answer.
        assertFalse(SessionState.progressDialog.isShowing());
        // a country whose bank list has no service types yet
        ((Spinner) view(R.id.country_name)).setSelection(2);
        waitFor(() -> amountLabel().equals("Amount (UGX)"));
        assertEquals(List.of(), items(R.id.transaction_type));
    }

    @Test
    public void choosingATransactionTypeShowsItsAccountTypes() throws Exception {
        startServer();
        open();
        waitFor(() -> items(R.id.account_type).equals(List.of("Personal", "Business")));
        ((Spinner) view(R.id.transaction_type)).setSelection(1);
        // The account spinner follows the chosen transaction type: position 1 shows the second
        // service type's account list.
        waitFor(() -> items(R.id.account_type).equals(List.of("Savings", "Current", "Fixed deposit")));
    }

    // the host's contacts provider: one phone number
    public static final class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Answers any Uri and selection with one row in the requested projection.
            // ContactPicker asks for just the NUMBER column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"+254 (712) 345-678"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private void pickContact(int buttonId, int requestCode, int fieldId) {
        open();
        // Registered under the contacts authority so that the picked Data Uri below resolves to
        // this provider.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
        view(buttonId).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, started.intent.getData());
        // the support library keeps the fragment's index above the low 16 bits
        assertEquals(requestCode, started.requestCode & 0xffff);
        Uri picked = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7");
        // Delivers the picker's answer as the system would: RESULT_OK with the picked Uri as data.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The stored "+254 (712) 345-678" must appear as "254712345678". ContactPicker returns the
        // number unchanged, so the form strips the plus, spaces, brackets and dashes.
        assertEquals("254712345678", ((TextView) view(fieldId)).getText().toString());
    }

    @Test
    public void pickingTheAccountNumberFromContacts() {
        // Each picker button uses its own request code, so the result lands in the field it
        // belongs to.
        pickContact(R.id.contact_picker, 12321, R.id.transaction_number);
    }

    @Test
    public void pickingTheNotificationNumberFromContacts() {
        pickContact(R.id.notification_contact_picker, 12323, R.id.notification_number);
    }

    private void assertRefused(int messageId, int fieldId) {
        submit();
        assertEquals(activity.getString(messageId), alertMessage());
        assertEquals(R.drawable.edit_text_background_error, shadowOf(view(fieldId).getBackground()).getCreatedFromResId());
    }

    @Test
    public void submittingAMistakeShowsItsAlertAndMarksTheField() throws Exception {
        ActivityController<MoneyTransferActivity> controller = open();
        // No server is running yet, so the first connection fails and the connection-closed alert
        // appears.
        waitFor(() -> activity.getString(R.string.connection_closed_alert).equals(alertMessage()));
        // Without a bank list, a submit is refused on the transaction type first.
        assertRefused(R.string.not_available, R.id.transaction_type);
        startServer();
        controller.pause().resume();
        waitFor(() -> amountLabel().equals("Amount (KES)"));
        // Each step fixes the previous mistake so the next check is reached: account number, then
        // amount, then zero, then a comma used as the decimal mark.
        assertRefused(R.string.give_account_number, R.id.account_number_holder);
        type(R.id.transaction_number, "0712345678");
        assertRefused(R.string.give_amount, R.id.amount);
        type(R.id.amount, "0");
        assertRefused(R.string.zero_amount_alert, R.id.amount);
        type(R.id.amount, "12,5");
        assertRefused(R.string.invalid_amount, R.id.amount);
        // Gives any request that slipped through time to reach the server log before the test
        // checks that none did.
        Thread.sleep(200);
        assertFalse(serverLog.stream().anyMatch(line -> line.startsWith("<- TRANSFER")));
    }

    private ActivityController<MoneyTransferActivity> openWithATransferFilledIn() throws Exception {
        startServer();
        ActivityController<MoneyTransferActivity> controller = open();
        waitFor(() -> amountLabel().equals("Amount (KES)"));
        ((Spinner) view(R.id.transaction_type)).setSelection(1);
        // Position 1 is the service type with three account types, and the form then uses the
        // first of them, Savings.
        waitFor(() -> items(R.id.account_type).size() == 3);
        type(R.id.transaction_number, "0712345678");
        type(R.id.amount, "200");
        type(R.id.notification_number, "0700111222");
        // transferResult is static, so an answer left from an earlier test would end waitFor at
        // once.
        MoneyTransferActivity.transferResult.clear();
        return controller;
    }

    private void loseTheServer() throws InterruptedException {
        stopServer();
        waitFor(() -> !MoneyTransferActivity.connectionManager.isConnected());
    }

    @Test
    public void submittingAGoodTransferGetsTheServersQuote() throws Exception {
        openWithATransferFilledIn();
        submit();
        waitFor(() -> !MoneyTransferActivity.transferResult.isEmpty());
        assertEquals("OK", MoneyTransferActivity.transferResult.get(0));
        // Index 1 is a reference that changes, so only the amount, the fee of 3.00 (1.5% of 200),
        // the total and the currency are checked.
        assertEquals(List.of("200.00", "3.00", "203.00", "KES"), MoneyTransferActivity.transferResult.subList(2, 6));
        // The fields go in this order: user, password, country id, transaction type, account type,
        // amount and notification number. The account number is not sent but is kept in
        // transferDetails.
        assertTrue(serverLog.contains("<- TRANSFER\talice\talice-pass\t254\tBank account\tSavings\t200\t0700111222"));
        assertEquals("0712345678", MoneyTransferActivity.transferDetails.accountNumber);
        assertEquals(1, activity.selectedTransactionTypePosition);
    }

    @Test
    public void withoutTheServerTheConnectionClosedAlertShowsAndSubmitLogsInAgain() throws Exception {
        ActivityController<MoneyTransferActivity> controller = openWithATransferFilledIn();
        loseTheServer();
        submit();
        // With the socket gone, a submit shows the connection-closed alert and leaves no progress
        // dialog up.
        waitFor(() -> activity.getString(R.string.connection_closed_alert).equals(alertMessage()));
        assertFalse(SessionState.progressDialog.isShowing());
        startServer();
        submit();
        // A submit without a connection connects and logs in again.
        waitFor(() -> serverLog.contains("-> LOGIN_OK"));
        assertTrue(MoneyTransferActivity.connectionManager.isConnected());
        // the user leaves the screen before a failed connection's answer comes back
        loseTheServer();
        PausedExecutorService tasks = new PausedExecutorService();
        // AsyncTasks now queue on this executor and run only at runAll, so the connection attempt
        // finishes after the activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        submit();
        controller.pause().stop().destroy();
        tasks.runAll();
        // Passes if handling the late answer on the destroyed activity throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTransferOnASessionNotLoggedInIsRetried() throws Exception {
        ActivityController<MoneyTransferActivity> controller = openWithATransferFilledIn();
        // a window over the screen pauses it without stopping it
        controller.pause().resume();
        loseTheServer();
        startServer();
        // choosing a country connects again without a login
        ((Spinner) view(R.id.country_name)).setSelection(1);
        waitFor(() -> amountLabel().equals("Amount (GHS)"));
        // This connection never logged in, so the first TRANSFER is answered with RETRY and the
        // app sends it again.
        submit();
        waitFor(() -> !MoneyTransferActivity.transferResult.isEmpty());
        assertTrue(serverLog.contains("-> RETRY"));
        // The retried transfer uses Ghana's currency and fee: 5.00 on 200, which is 2.5%.
        assertEquals(List.of("200.00", "5.00", "205.00", "GHS"), MoneyTransferActivity.transferResult.subList(2, 6));
        Thread.sleep(200);
        // Exactly two requests: the refused first one and a single retry, with no loop.
        assertEquals(2, serverLog.stream().filter(line -> line.startsWith("<- TRANSFER")).count());
    }
}
