/* Stand-in for the phone's SMS store (content://sms) and contacts store (content://com.android.contacts),
 * which Robolectric lacks: one ContentProvider on SQLite with the columns the app reads and writes.
 * An SMS inserted without a thread_id joins the thread of its address, or a new one. Insert and update
 * notify their URI, so the app's content observers reload. */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.robolectric.Robolectric;

public class PhoneProvider extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers the stores for the authorities the app asks for. */
    public static void register() {
        Robolectric.setupContentProvider(PhoneProvider.class, "sms");
        Robolectric.setupContentProvider(PhoneProvider.class, "com.android.contacts");
    }

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                        + " address TEXT, person INTEGER DEFAULT 0, date INTEGER, read INTEGER DEFAULT 0,"
                        + " status INTEGER DEFAULT -1, type INTEGER DEFAULT 1, body TEXT)");
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " display_name TEXT, has_phone_number INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER, data1 TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        }.getWritableDatabase();
        return true;
    }

    /** content://sms, content://com.android.contacts/contacts and .../data/phones. */
    private static String table(Uri uri) {
        if ("sms".equals(uri.getAuthority())) {
            return "sms";
        }
        return uri.getPath().endsWith("phones") ? "phones" : "contacts";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if (table.equals("sms") && !values.containsKey("thread_id")) {
            long thread = DatabaseUtils.longForQuery(db,
                    "SELECT IFNULL((SELECT thread_id FROM sms WHERE address = ? LIMIT 1),"
                            + " (SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms))",
                    new String[] {values.getAsString("address")});
            values.put("thread_id", thread);
        }
        Uri row = ContentUris.withAppendedId(uri, db.insert(table, null, values));
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(table(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and returns zero whatever the selection, unlike Android's SMS and
        // contacts providers, which remove the matching rows and return their count.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Returns no MIME type for any URI, unlike Android's SMS and contacts providers, which
        // return one.
        return null;
    }
}
