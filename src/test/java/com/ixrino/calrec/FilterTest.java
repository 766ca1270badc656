/*
 * Tests the always-record contact list screen against the fake ContactsProvider. Five contacts are
 * set up: Ben has two numbers and Eve has none. pick presses add, checks the picker intent and
 * returns a contact URI. chooseNumber picks an entry from the numbers dialog that a contact with
 * several numbers opens. The tests cover saving on done and on back, the stored filter size,
 * refusing duplicates and numberless contacts, and the limit of three contacts for free users.
 */
package com.ixrino.calrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.ixrino.calrec.activity.FilterActivity;
import com.ixrino.calrec.activity.Settings;
import com.ixrino.calrec.bo.SavedContacts;
import com.ixrino.calrec.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FilterTest extends AppTest {

	private FilterActivity filter;
	private ListView list;

	@Before
	public void contacts() {
		ContactsProvider.clear();
		ContactsProvider.add("1", "Anna", "+111");
		ContactsProvider.add("2", "Ben", "+222", "+223");
		ContactsProvider.add("3", "Cleo", "+333");
		ContactsProvider.add("4", "Dan", "+444");
		ContactsProvider.add("5", "Eve", (String) null);
		// Registered under the contacts authority so that the activity's contact queries reach it.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		filter = Robolectric.buildActivity(FilterActivity.class).setup().get();
		list = filter.findViewById(R.id.filterListView);
	}

	private void pick(String id) {
		filter.findViewById(R.id.buttonAdd).performClick();
		Intent picker = shadowOf(filter).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		shadowOf(filter).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id)));
	}

	private void chooseNumber(int index) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		// Runs the work posted by the dialog click before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void picksContactsAndSavesTheList() {
		assertFalse(Utils.loadFilteredNumbers(app).hasContacts());
		pick("1");
		pick("2");
		// Picks Ben's second number, +223, which the saved list must hold.
		chooseNumber(1);
		assertEquals(2, list.getAdapter().getCount());

		filter.findViewById(R.id.buttonDone).performClick();
		assertTrue(filter.isFinishing());
		SavedContacts saved = Utils.loadFilteredNumbers(app);
		assertEquals(2, saved.getContacts().size());
		assertEquals("+223", saved.getContacts().get(1).getNumber());
		assertEquals(2, Settings.getIntPref("STATS_FILTER_SIZE", 0, app));
	}

	@Test
	public void refusesDuplicatesNumberlessContactsAndAFourthForFree() {
		pick("2");
		chooseNumber(0);
		// Choosing the same number again shows a toast and keeps the dialog open, so another
		// number can be chosen.
		pick("2");
		chooseNumber(0);
		assertEquals(app.getString(R.string.text_toast_number_already_added), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		chooseNumber(1);

		// Eve has no number and gets an alert instead of a row.
		pick("5");
		assertEquals(app.getString(R.string.text_filter_contact_has_no_number),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		pick("3");
		assertEquals(3, list.getAdapter().getCount());

		// With three rows, add shows the limit alert instead of adding a fourth.
		filter.findViewById(R.id.buttonAdd).performClick();
		assertEquals(app.getString(R.string.text_filter_max_items),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void removesTheSelectedRowAndSavesOnBack() {
		pick("1");
		pick("3");
		// Selects Anna's row, so remove deletes her and Cleo remains.
		shadowOf(list).performItemClick(0);
		filter.findViewById(R.id.buttonRemove).performClick();
		assertEquals(1, list.getAdapter().getCount());
		filter.onBackPressed();
		assertEquals("Cleo", Utils.loadFilteredNumbers(app).getContacts().get(0).getName());
	}
}
