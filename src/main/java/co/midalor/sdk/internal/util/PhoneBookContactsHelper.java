package co.midalor.sdk.internal.util;

import android.content.AsyncQueryHandler;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;

/**
 * Reads the e-mail addresses of the phone book, by which phone contacts are matched to users.
 */
public class PhoneBookContactsHelper {

    private static final String[] PROJECTION = {ContactsContract.CommonDataKinds.Email.ADDRESS};

    /**
     * Starts the query of every contact e-mail address; the handler receives the cursor in
     * onQueryComplete.
     */
    public static void queryPhoneBookContacts(AsyncQueryHandler handler) {
        // The token is 0 and the cookie null, so onQueryComplete cannot tell this query apart from
        // others on the handler. With no selection, every address comes back, duplicates included.
        handler.startQuery(0, null, ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, null, null, null);
    }

    /**
     * Returns the non-empty addresses in the cursor and closes it. A failed query gives a
     * null cursor, and so an empty list.
     */
    public static ArrayList<String> parseContactsCursor(Cursor cursor) {
        ArrayList<String> addresses = new ArrayList<String>();
        if (cursor == null) {
            return addresses;
        }
        try {
            // The column is in PROJECTION, so the index is found.
            int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
            while (cursor.moveToNext()) {
                String address = cursor.getString(column);
                // Null and empty addresses are skipped. Duplicates are kept, so an address on two
                // contacts appears twice.
                if (address != null && address.length() > 0) {
                    addresses.add(address);
                }
            }
        } finally {
            cursor.close();
        }
        return addresses;
    }
}
