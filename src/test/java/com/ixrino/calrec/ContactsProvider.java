/*
 * Serves fake contacts from a static list of (id, name, number) rows. query picks its answer by
 * URI path. A phone lookup returns the first row whose number equals the last path segment. The
 * phones path returns every number of the contact id given as the first selection argument. Any
 * other URI returns one contact row for the id in its last segment. The static list outlives each
 * test, so tests must clear it.
 */
package com.ixrino.calrec;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: Robolectric has no contacts provider. This one answers the contact picker's
 * contact, its phone numbers and the phone lookup, from the rows a test adds.
 */
public class ContactsProvider extends ContentProvider {

	private static final List<String[]> PHONES = new ArrayList<>();

	/** A contact with id, name and numbers. */
	public static void add(String id, String name, String... numbers) {
		for (String number : numbers) {
			// One row per number; a contact added with a single null number still gets a row,
			// which marks it as having no number.
			PHONES.add(new String[] { id, name, number });
		}
	}

	public static void clear() {
		PHONES.clear();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String path = uri.getPath();
		if (path.startsWith("/phone_lookup/")) {
			MatrixCursor lookup = new MatrixCursor(new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID });
			for (String[] phone : PHONES) {
				if (phone[2].equals(uri.getLastPathSegment())) {
					lookup.addRow(new Object[] { phone[1], phone[0] });
					// Only the first match is returned, giving one name per lookup.
					break;
				}
			}
			return lookup;
		}
		if (path.startsWith("/data/phones")) {
			MatrixCursor numbers = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
					ContactsContract.CommonDataKinds.Phone.NUMBER, "_id" });
			for (String[] phone : PHONES) {
				if (phone[0].equals(selectionArgs[0])) {
					// The row's position serves as its _id, so ids run 0, 1 and so on within one
					// answer.
					numbers.addRow(new Object[] { phone[0], phone[2], numbers.getCount() });
				}
			}
			return numbers;
		}
		MatrixCursor contact = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.HAS_PHONE_NUMBER });
		String id = uri.getLastPathSegment();
		boolean hasNumber = false;
		// An id with no rows still gets a row, with an empty name and no number.
		String name = "";
		for (String[] phone : PHONES) {
			if (phone[0].equals(id)) {
				name = phone[1];
				// The last row of the id decides the flag, so a contact whose only number is null
				// gets "0".
				hasNumber = phone[2] != null;
			}
		}
		contact.addRow(new Object[] { id, name, hasNumber ? "1" : "0" });
		return contact;
	}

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
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
