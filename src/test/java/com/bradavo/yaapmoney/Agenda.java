/*
 * Serves contacts to the app from static data. install registers this provider under the contacts
 * authority and empties the rows and owner. add appends {name, phone, e-mail} rows, and query
 * answers in whatever projection is asked for. The state is static and shared between tests, so
 * install must come before add or before setting owner. Selection, arguments and order are
 * ignored.
 */
package com.bradavo.yaapmoney;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The phone's agenda, which Robolectric lacks: {name, phone, e-mail} a contact, served as the contacts provider does. */
public class Agenda extends ContentProvider {
    static final List<String[]> ROWS = new ArrayList<>();
    /** The name on the owner's own card; none when null. */
    static String owner;

    /** An empty agenda in place of the phone's. */
    public static void install() {
        ROWS.clear();
        owner = null;
        // Robolectric creates the registered instance itself; the data is static so tests reach it
        // without that instance.
        Robolectric.setupContentProvider(Agenda.class, ContactsContract.AUTHORITY);
    }

    public static void add(String name, String phone, String email) {
        ROWS.add(new String[] {name, phone, email});
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

    @Override
    public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
        String path = uri.getPath();
        // The path ending picks the row index served as data1: "phones" gives 1, "emails" gives 2,
        // and anything else gives 0, the name.
        int field = path.endsWith("phones") ? 1 : path.endsWith("emails") ? 2 : 0;
        MatrixCursor c = new MatrixCursor(projection);
        // A profile query gets one row, with only display_name set to owner and the other columns
        // null; with no owner it gets no rows.
        if (path.startsWith("/profile") && owner != null) {
            Object[] values = new Object[projection.length];
            for (int k = 0; k < projection.length; k++) {
                values[k] = projection[k].equals("display_name") ? owner : null;
            }
            c.addRow(values);
        }
        for (int i = 0; i < ROWS.size() && !path.startsWith("/profile"); i++) { // the owner's own card: none
            String[] row = ROWS.get(i);
            // Phone and e-mail queries skip contacts lacking that value, while a plain contact
            // query lists all. _id and contact_id are the list position plus one, so the first
            // contact is 1.
            if (field == 0 || row[field] != null) {
                Object[] values = new Object[projection.length];
                for (int k = 0; k < projection.length; k++) {
                    String col = projection[k];
                    values[k] = col.equals("_id") || col.equals("contact_id") ? (Object) (i + 1)
                            : col.equals("display_name") ? row[0] : col.equals("data1") ? row[field] : null;
                }
                c.addRow(values);
            }
        }
        return c;
    }
}
