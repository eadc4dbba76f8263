/*
 * Stands in for the phone's contacts provider. onCreate builds an in-memory SQLite table with the
 * contacts' column names and two rows, and query hands the caller's projection, selection,
 * arguments and order straight to that table whatever the URI. The caller's columns must therefore
 * be among those created. The writing methods all throw.
 */
package qualerex.emailpro.com;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The phone's contacts with e-mail addresses. Robolectric has no contacts provider, so the host
 * registers this one for the contacts authority: two people, answered from an in-memory table with
 * the contacts' column names.
 */
public final class PhoneContacts extends ContentProvider {

	private SQLiteDatabase rows;

	@Override
	public boolean onCreate() {
		// A null path makes an in-memory database, which starts empty each time the provider is
		// created.
		rows = SQLiteDatabase.create(null);
		rows.execSQL("CREATE TABLE emails (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT,"
				+ " data1 TEXT, lookup TEXT, photo_thumb_uri TEXT)");
		rows.execSQL("INSERT INTO emails (contact_id, display_name, data1) VALUES"
				+ " (1, 'Ann Lee', 'ann@y.org'), (2, 'Bob Ray', 'bob@y.org')");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// The URI is ignored, so every contacts URI returns rows from this one table.
		return rows.query("emails", projection, selection, args, null, null, order);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}
}
