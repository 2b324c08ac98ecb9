/*
 * Two static lists act as the rows of fake providers that are registered under the platform's
 * contacts and call-log authorities. install empties both lists and registers the providers, so a
 * test calls it before adding rows. Contacts serves both a full listing and phone_lookup queries;
 * Calls lists rows and deletes by number; Base answers the remaining provider calls with nothing.
 */
package vn.tb.th.call;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts and call-log providers belong to the device; tests register these small
 * ones in their place. Rows are {name, number}, kept in the order they are added.
 */
public class TestProviders {
    /**
     * Static, so tests add rows here and the registered providers read the same list.
     */
    public static final List<String[]> contacts = new ArrayList<>();
    public static final List<String[]> callLog = new ArrayList<>();

    public static void install() {
        contacts.clear();
        callLog.clear();
        // Registers each provider under its real authority, so the app's queries reach these
        // classes.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(Calls.class, CallLog.AUTHORITY);
    }

    public static class Contacts extends Base {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A phone_lookup URI carries the number to match as its last segment; any other URI
            // lists every contact.
            boolean lookup = uri.getPathSegments().get(0).equals("phone_lookup");
            // The column set is fixed; the projection, selection and sort are ignored.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "number", "display_name", "data1"});
            for (int i = 0; i < contacts.size(); i++) {
                String[] c = contacts.get(i);
                // PhoneNumberUtils.compare matches loosely, so differently formatted forms of one
                // number can match.
                if (!lookup || PhoneNumberUtils.compare(c[1], uri.getLastPathSegment())) {
                    // _id is the 1-based list position, and the number fills both "number" and
                    // "data1".
                    cursor.addRow(new Object[]{i + 1, c[1], c[0], c[1]});
                }
            }
            return cursor;
        }
    }

    /** Newest call first; a delete removes every row of the number given. */
    public static class Calls extends Base {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Ignores projection, selection and sort, so rows come back in the order added; tests
            // add the newest call first.
            MatrixCursor cursor = new MatrixCursor(new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER});
            for (String[] call : callLog) {
                cursor.addRow(call);
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = callLog.size();
            // Matches args[0] by exact string equality and returns how many rows went.
            callLog.removeIf(call -> call[1].equals(args[0]));
            return before - callLog.size();
        }
    }

    /**
     * Shared no-op base: onCreate returns true so registration succeeds, and the other calls
     * change nothing.
     */
    abstract static class Base extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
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
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
