// Stand-in for the phone's APN table (its telephony provider), which tests register in Robolectric
// under the authority "telephony": content://telephony/carriers holds the APN rows and takes updates
// by _id; content://telephony/carriers/preferapn answers with the preferred row, the one that was
// last inserted there.
package it.miverix.webready;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ApnTable extends ContentProvider {
	private SQLiteDatabase db;
	private long preferred = -1;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY AUTOINCREMENT, apn TEXT, type TEXT)");
		return true;
	}

	private boolean preferapn(Uri uri) {
		return "preferapn".equals(uri.getLastPathSegment());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		if (preferapn(uri)) {
			selection = "_id=?";
			args = new String[] {Long.toString(preferred)};
		}
		return db.query("carriers", projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert("carriers", null, values);
		if (preferapn(uri))
			preferred = id;
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update("carriers", values, selection, args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete("carriers", selection, args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
