/*
 * Stores a chosen country's position and service id in the fragment and starts an
 * AmountRequestTask to fetch that country's bank list.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.AdapterView;

final class CountrySelectedListener implements AdapterView.OnItemSelectedListener {
    final MoneyTransferInputFragment fragment;

    CountrySelectedListener(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // While returning from the confirm screen the spinner is restored from saved positions, so
        // no new request starts.
        if (!this.fragment.returningFromConfirm) {
            this.fragment.selectedCountry = position;
            this.fragment.selectedServiceId = ((MoneyTransferActivity) this.fragment.getActivity()).countries.get(position).getId();
            new AmountRequestTask(this.fragment).execute();
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }

}
