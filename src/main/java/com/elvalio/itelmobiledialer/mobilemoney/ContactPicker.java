/*
 * Shares one instance. getPhoneNumber asks the content resolver for only the NUMBER column of the
 * picked Uri and returns the first row's value as stored, or null when there is no cursor or no
 * row. It closes the cursor either way.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

// Reads the phone number of a contact that the system's phone-number picker handed back.
final class ContactPicker {
    private static final ContactPicker instance = new ContactPicker();

    private ContactPicker() {
    }

    static ContactPicker getInstance() {
        return instance;
    }

    final String getPhoneNumber(Context context, Uri contactUri) {
        Cursor cursor = context.getContentResolver().query(contactUri, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
