/*
 * Gives the code under test a fake address book. install fills a static list from name and number
 * pairs and registers this provider under the contacts authority through Robolectric. After that,
 * any query whose path ends in "phones" returns one row per person with number, contact id and
 * display name. Every write call does nothing.
 */
package com.renvaria.android.titanwe;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The phone's address book for a test: the people's phone numbers, contact ids 1, 2, ... */
public class PhoneContacts extends ContentProvider {

    /**
     * Static, so it is shared by the provider instance Robolectric creates and by every install
     * call; install clears it first so earlier people are dropped.
     */
    private static final List<String[]> people = new ArrayList<>();

    /** Installs the address book with the given name, number pairs. */
    public static void install(String... nameNumberPairs) {
        people.clear();
        // Reads in pairs: ("A","1","B","2") gives two people. An odd count makes nameNumberPairs[i
        // + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameNumberPairs.length; i += 2) {
            people.add(new String[]{nameNumberPairs[i], nameNumberPairs[i + 1]});
        }
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(new String[]{Phone.NUMBER, Phone.CONTACT_ID, Phone.DISPLAY_NAME});
        // Projection, selection, args and sort are ignored; only the path suffix matters. Any
        // other path gets the same three columns but no rows.
        if (uri.getPath().endsWith("phones")) {
            for (int i = 0; i < people.size(); i++) {
                // The contact id is the list position plus one, as a string, so the first person
                // is "1". The number comes from index 1 of the pair and the name from index 0.
                cursor.addRow(new Object[]{people.get(i)[1], String.valueOf(i + 1), people.get(i)[0]});
            }
        }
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
