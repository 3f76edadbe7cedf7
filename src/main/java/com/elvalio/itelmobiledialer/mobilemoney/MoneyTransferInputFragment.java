/*
 * Holds the money transfer input screen: country, transaction type and account type spinners plus
 * account number, amount and notification number fields. Choosing a country starts
 * AmountRequestTask, and the broadcasts handled by InputBroadcastReceiver fill the spinners from
 * connectionManager.bankInfo and the activity's country list. Submitting runs SubmitTransferTask,
 * which saves the spinner positions in MoneyTransferActivity. When the screen is entered again
 * from the confirm fragment, returningFromConfirm makes the populate methods restore those
 * positions instead of starting at 0. The receiver is registered in onResume and unregistered in
 * onPause.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.mobiledialer.fonogulf.oyt_voip.R;

import java.util.ArrayList;

public final class MoneyTransferInputFragment
        extends Fragment {
    Spinner accountTypeSpinner;
    /**
     * Shared with the tasks and listeners, which replace it each time they show an alert.
     */
    AlertDialog.Builder alertBuilder;
    Spinner countrySpinner;
    ArrayAdapter countryAdapter;
    private ArrayAdapter transactionTypeAdapter;
    private ArrayAdapter accountTypeAdapter;
    private Button submitButton;
    private ScrollView inputScroll;
    Spinner transactionTypeSpinner;
    Handler handler;
    /**
     * The lists behind the adapters are cleared and refilled, never replaced, because each
     * ArrayAdapter keeps the list instance it was built with in onCreateView.
     */
    private ArrayList countryNames;
    ArrayList transactionTypes;
    private ArrayList accountTypeNames;
    private ArrayList accountTypeCache;
    /**
     * Service type names and a parallel list holding, at the same index, the list of account types
     * for that service type.
     */
    ArrayList serviceTypes;
    ArrayList serviceAccountTypes;
    /**
     * Copies of the field texts taken by SubmitClickListener on each submit and read by
     * SubmitTransferTask.
     */
    String accountNumber;
    String amountText;
    String notificationNumber;
    // 0 = zero amount, 1 = valid amount, -1 = amount could not be parsed
    int amountStatus;

    LinearLayout accountNumberHolder;
    EditText transactionNumberInput;
    EditText amountInput;
    EditText notificationNumberInput;
    private LinearLayout notificationNumberHolder;
    private ImageButton contactPickerButton;
    private ImageButton notificationPickerButton;
    TextView amountLabel;

    private int retryCount;
    private int requestCount;
    /**
     * Starts at 0, and AmountRequestTask sends nothing while it is 0; CountrySelectedListener sets
     * it from the chosen country.
     */
    int selectedServiceId;
    /**
     * Index into MoneyTransferActivity.countries, kept so the country list broadcast can look up
     * the service id again.
     */
    int selectedCountry;

    private boolean hasPendingRequest;
    public static ProgressDialog progressDialog;
    /**
     * Tag of the fragment shown before this one, which onResume uses to choose between clearing
     * the inputs and restoring the confirm screen's choices.
     */
    String sourceTag;
    /**
     * True while spinner positions are being restored after the confirm screen;
     * TransactionTypeSelectedListener clears it on its first selection event.
     */
    boolean returningFromConfirm;
    boolean amountRequestPending;
    /**
     * Static and volatile, because ConnectTask sets it on a background thread and
     * SubmitTransferTask reads it on the main thread.
     */
    public static volatile boolean dataLoaded = false;
    private BroadcastReceiver actionReceiver;
    // cleared while a contact picker is open so the next resume keeps the entered values
    boolean pendingRefresh;

    /**
     * Every instance gets its own receiver, so each fragment registers and unregisters the same
     * object.
     */
    public MoneyTransferInputFragment() {
        selectedServiceId = 0;
        retryCount = 0;
        requestCount = 0;
        accountNumber = "";
        amountText = "";
        notificationNumber = "";
        hasPendingRequest = false;
        returningFromConfirm = false;
        amountRequestPending = false;
        actionReceiver = new InputBroadcastReceiver(this);
    }

    /**
     * Finds serviceType in the bank's service types by a linear search and fills the account type
     * spinner from the account list at the same index. For example, service types ["A","B"] with
     * account types [[x,y],[z]] and serviceType "B" give index 1 and the entries [z]. An unknown
     * type shows a toast and leaves the account spinner empty.
     */
    void loadAccountTypes(String serviceType) {
        accountTypeNames.clear();
        accountTypeCache.clear();
        serviceTypes = MoneyTransferActivity.connectionManager.bankInfo.serviceTypes;
        serviceAccountTypes = MoneyTransferActivity.connectionManager.bankInfo.accountTypes;

        int serviceIndex = -1;
        for (int i = 0; i < serviceTypes.size(); ++i) {
            if (((String) serviceTypes.get(i)).equals(serviceType)) {
                serviceIndex = i;
                break;
            }
        }
        if (serviceIndex == -1) {
            Toast.makeText(getActivity(), R.string.no_service_type_found, Toast.LENGTH_SHORT).show();
        } else {
            // A missing or empty account type list leaves the spinner empty without an error.
            if (serviceAccountTypes != null && serviceAccountTypes.size() > 0) {
                ArrayList accounts = (ArrayList) serviceAccountTypes.get(serviceIndex);
                if (accounts.size() > 0) {
                    for (int j = 0; j < accounts.size(); ++j) {
                        accountTypeNames.add(accounts.get(j));
                    }
                }
            }
            accountTypeAdapter.notifyDataSetChanged();
            // Coming back from the confirm screen restores the account type the user had;
            // otherwise the first one is selected.
            int selectedAccount = returningFromConfirm
                    ? ((MoneyTransferActivity) getActivity()).selectedAccountTypePosition : 0;
            accountTypeSpinner.setSelection(selectedAccount);
        }
    }

    /**
     * Copies the bank's service types into the transaction type spinner, clears the account types,
     * selects the saved or the first type, then loads that type's account types.
     * InputBroadcastReceiver calls it when a bank list arrives, and onResume calls it when coming
     * back from the confirm screen.
     */
    final void refreshTransactionTypes() {
        transactionTypes.clear();
        accountTypeNames.clear();
        accountTypeCache.clear();
        serviceTypes = MoneyTransferActivity.connectionManager.bankInfo.serviceTypes;
        if (serviceTypes != null && serviceTypes.size() > 0) {
            for (int i = 0; i < serviceTypes.size(); ++i) {
                transactionTypes.add(serviceTypes.get(i));
            }
        }
        transactionTypeAdapter.notifyDataSetChanged();
        accountTypeAdapter.notifyDataSetChanged();
        int selectedType = returningFromConfirm
                ? ((MoneyTransferActivity) getActivity()).selectedTransactionTypePosition : 0;
        transactionTypeSpinner.setSelection(selectedType);
        // The bound check keeps loadAccountTypes from reading past the end, for example a saved
        // position 0 when the bank list is empty.
        if (selectedType < serviceTypes.size()) {
            loadAccountTypes((String) serviceTypes.get(selectedType));
        }
    }

    /**
     * Rebuilds the country name list from the activity's countries in order, so spinner positions
     * line up with indices into that list. The argument is used only when not returning from the
     * confirm screen; otherwise the saved country position wins.
     */
    void populateCountries(int selectedCountry) {
        countryNames.clear();
        for (int i = 0; i < ((MoneyTransferActivity) getActivity()).countries.size(); ++i) {
            countryNames.add(((MoneyTransferActivity) getActivity()).countries.get(i).getName());
        }
        countryAdapter.notifyDataSetChanged();
        int target = returningFromConfirm
                ? ((MoneyTransferActivity) getActivity()).selectedCountryPosition : selectedCountry;
        countrySpinner.setSelection(target);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The backing lists are created before the adapters that wrap them, and the selection
        // listeners are set after the adapters.
        View rootView = inflater.inflate(R.layout.money_transfer_input_layout, container, false);
        countryNames = new ArrayList();
        transactionTypes = new ArrayList();
        accountTypeNames = new ArrayList();
        accountTypeCache = new ArrayList();
        serviceTypes = new ArrayList();
        serviceAccountTypes = new ArrayList();
        inputScroll = (ScrollView) rootView.findViewById(R.id.input_holder);
        accountNumberHolder = (LinearLayout) rootView.findViewById(R.id.account_number_holder);
        notificationNumberHolder = (LinearLayout) rootView.findViewById(R.id.notification_number_holder);
        contactPickerButton = (ImageButton) rootView.findViewById(R.id.contact_picker);
        contactPickerButton.setOnClickListener(new ContactPickerClickListener(this));
        notificationPickerButton = (ImageButton) rootView.findViewById(R.id.notification_contact_picker);
        notificationPickerButton.setOnClickListener(new NotificationPickerClickListener(this));
        amountLabel = (TextView) rootView.findViewById(R.id.amount_label);
        transactionNumberInput = (EditText) rootView.findViewById(R.id.transaction_number);
        amountInput = (EditText) rootView.findViewById(R.id.amount);
        notificationNumberInput = (EditText) rootView.findViewById(R.id.notification_number);
        countrySpinner = (Spinner) rootView.findViewById(R.id.country_name);
        countrySpinner.setOnItemSelectedListener(new CountrySelectedListener(this));
        countryAdapter = new ArrayAdapter(this.getActivity(), R.layout.simple_spinner_item, countryNames);
        countrySpinner.setAdapter(countryAdapter);
        transactionTypeSpinner = (Spinner) rootView.findViewById(R.id.transaction_type);
        transactionTypeAdapter = new ArrayAdapter(this.getActivity(), R.layout.simple_spinner_item, transactionTypes);
        transactionTypeSpinner.setAdapter(transactionTypeAdapter);
        accountTypeSpinner = (Spinner) rootView.findViewById(R.id.account_type);
        accountTypeAdapter = new ArrayAdapter(this.getActivity(), R.layout.simple_spinner_item, accountTypeNames);
        accountTypeSpinner.setAdapter(accountTypeAdapter);
        transactionTypeSpinner.setOnItemSelectedListener(new TransactionTypeSelectedListener(this));
        submitButton = (Button) rootView.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new SubmitClickListener(this));
        return rootView;
    }

    /**
     * Every call starts a new SubmitTransferTask; the submit button and the retry broadcast both
     * go through here.
     */
    public final void submitTransfer() {
        new SubmitTransferTask(this).execute();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String phoneNumber;
            // 12321 comes from the account number picker and 12323 from the notification number
            // picker; other codes and cancelled picks change nothing.
            if (requestCode == 12321) {
                ContactPicker picker = ContactPicker.getInstance();
                phoneNumber = picker.getPhoneNumber(this.getActivity().getApplicationContext(), data.getData());
                if (phoneNumber != null) {
                    // Every non-digit is stripped, so "+12 345-678" becomes "12345678".
                    phoneNumber = phoneNumber.replaceAll("\\D", "");
                    transactionNumberInput.setText(phoneNumber);
                }
            } else if (requestCode == 12323) {
                ContactPicker picker = ContactPicker.getInstance();
                phoneNumber = picker.getPhoneNumber(this.getActivity().getApplicationContext(), data.getData());
                if (phoneNumber != null) {
                    phoneNumber = phoneNumber.replaceAll("\\D", "");
                    notificationNumberInput.setText(phoneNumber);
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It starts true so the first onResume fills the country spinner.
        pendingRefresh = true;
        sourceTag = ((MoneyTransferActivity) getActivity()).previousFragmentTag;
        // The tag is read once per fragment instance, so the restore path only applies when this
        // instance was created right after the confirm fragment.
        returningFromConfirm = "MoneyTransferConfirmFragment".equals(sourceTag);
    }

    @Override
    public final void onResume() {
        super.onResume();
        handler = new Handler();
        IntentFilter filter = new IntentFilter();
        filter.addAction("bank_list_action");
        filter.addAction("counrty_list_action");
        filter.addAction("login_success_action");
        filter.addAction("retry_amount_request_action");
        this.getActivity().registerReceiver(actionReceiver, filter);
        // pendingRefresh is false only after a contact picker was opened, and the else branch sets
        // it back to true so later resumes refresh again.
        if (pendingRefresh) {
            populateCountries(0);
            // Coming from the report screen means a transfer was finished, so all inputs and the
            // remembered service id are cleared.
            if (sourceTag.equals("MoneyTransferReportFragment")) {
                selectedServiceId = 0;
                retryCount = 0;
                requestCount = 0;
                accountNumber = "";
                amountText = "";
                notificationNumber = "";
                transactionNumberInput.setText("");
                amountInput.setText("");
                notificationNumberInput.setText("");
            } else if (sourceTag.equals("MoneyTransferConfirmFragment")) {
                refreshTransactionTypes();
            }
        } else {
            pendingRefresh = true;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        pendingRefresh = false;
        // The receiver is unregistered here, so broadcasts that arrive while paused are not
        // handled.
        this.getActivity().unregisterReceiver(actionReceiver);
    }

    @Override
    public final void onStop() {
        super.onStop();
        try {
            // onPause has usually unregistered the receiver already, and unregisterReceiver then
            // throws IllegalArgumentException, which is ignored here.
            this.getActivity().unregisterReceiver(actionReceiver);
        } catch (IllegalArgumentException illegalArgumentException) {
            // receiver was not registered
        }
    }

}
