/*
 * Validates the input form when submit is pressed and then submits or connects first. Transaction
 * types must be loaded, the account number must be non-empty and the amount must parse to a
 * non-zero float. On failure only the first failing field in that order gets the error background,
 * focus and an alert, and the other fields are reset to the normal background. On success a
 * connected session submits through the fragment and a disconnected one starts ConnectTask.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.view.View;

import com.elvalio.mobiledialer.fonogulf.oyt_voip.R;

final class SubmitClickListener implements View.OnClickListener {
    final MoneyTransferInputFragment fragment;

    SubmitClickListener(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // submitOk stays false unless an amount was typed, parsed and found non-zero, so an empty
        // amount never submits.
        boolean submitOk = false;
        boolean inputsPresent = this.fragment.transactionTypes.size() != 0;
        this.fragment.accountNumber = this.fragment.transactionNumberInput.getText().toString();
        if (this.fragment.accountNumber.length() == 0) {
            inputsPresent = false;
        }

        // The amount text is copied even when it is invalid, so SubmitTransferTask and the checks
        // below see what was typed.
        this.fragment.amountText = this.fragment.amountInput.getText().toString();
        if (this.fragment.amountText.length() != 0) {
            try {
                // For example "12.5" gives amountStatus 1, "0.00" parses to 0.0 and gives 0, and
                // "abc" throws and gives -1.
                boolean amountZero = Float.parseFloat(this.fragment.amountText) == 0.0F;
                submitOk = inputsPresent && !amountZero;
                if (amountZero)
                    this.fragment.amountStatus = 0;
                else
                    this.fragment.amountStatus = 1;
            } catch (NumberFormatException e) {
                this.fragment.amountStatus = -1;
            }
        }
        this.fragment.notificationNumber = this.fragment.notificationNumberInput.getText().toString();
        if (submitOk) {
            // While connected the transfer starts at once; otherwise ConnectTask only opens the
            // connection and logs in.
            if (MoneyTransferActivity.connectionManager.isConnected()) {
                this.fragment.submitTransfer();
            } else {
                new ConnectTask(this.fragment).execute();
            }
        } else {
            // The checks run in the same order as the validation, so an amountStatus left from an
            // earlier click is read only after the amount text was found non-empty and parsed
            // again.
            if (this.fragment.transactionTypes.size() == 0) {
                this.fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background_error);
                this.fragment.transactionTypeSpinner.requestFocus();
                this.fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
                this.fragment.amountInput.setBackgroundResource(R.drawable.edit_text_background);
                this.fragment.alertBuilder = new AlertDialog.Builder(this.fragment.getActivity()).setMessage(this.fragment.getString(R.string.not_available)).setPositiveButton(android.R.string.yes, new AlertOkListener(this.fragment));

                this.fragment.alertBuilder.show();
            } else if (this.fragment.accountNumber.length() == 0) {
                this.fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
                this.fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background_error);
                this.fragment.accountNumberHolder.requestFocus();
                this.fragment.amountInput.setBackgroundResource(R.drawable.edit_text_background);
                this.fragment.alertBuilder = new AlertDialog.Builder(this.fragment.getActivity()).setMessage(this.fragment.getString(R.string.give_account_number)).setPositiveButton(android.R.string.yes, new AlertOkListener(this.fragment));

                this.fragment.alertBuilder.show();
            } else if (this.fragment.amountText.length() == 0) {
                this.fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
                this.fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
                this.fragment.amountInput.setBackgroundResource(R.drawable.edit_text_background_error);
                this.fragment.amountInput.requestFocus();
                this.fragment.alertBuilder = new AlertDialog.Builder(this.fragment.getActivity()).setMessage(this.fragment.getString(R.string.give_amount)).setPositiveButton(android.R.string.yes, new AlertOkListener(this.fragment));

                this.fragment.alertBuilder.show();
            } else if (this.fragment.amountStatus == 0) {
                this.fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
                this.fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
                this.fragment.amountInput.setBackgroundResource(R.drawable.edit_text_background_error);
                this.fragment.amountInput.requestFocus();
                this.fragment.alertBuilder = new AlertDialog.Builder(this.fragment.getActivity()).setMessage(this.fragment.getString(R.string.zero_amount_alert)).setPositiveButton(android.R.string.yes, new AlertOkListener(this.fragment));

                this.fragment.alertBuilder.show();
            } else if (this.fragment.amountStatus == -1) {
                this.fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
                this.fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
                this.fragment.amountInput.setBackgroundResource(R.drawable.edit_text_background_error);
                this.fragment.amountInput.requestFocus();
                // This branch builds the dialog in two steps but shows the same kind of alert as
                // the others.
                this.fragment.alertBuilder = new AlertDialog.Builder(this.fragment.getActivity()).setMessage(this.fragment.getString(R.string.invalid_amount));

                this.fragment.alertBuilder.setPositiveButton(android.R.string.yes, new AlertOkListener(this.fragment));
                this.fragment.alertBuilder.show();
            }
        }
    }

}
