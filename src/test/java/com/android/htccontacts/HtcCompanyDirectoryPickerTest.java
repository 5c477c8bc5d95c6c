/*
 * Registers an Exchange account, fills an EASDirectory with colleague entries, and drives
 * HtcCompanyDirectoryPicker by typing into its search box and pressing its go button, then waiting
 * for the search thread with letBackgroundWorkRun. Results are read from the picker's list
 * adapter. Tapping the first row makes the picker start a card activity, which is built from that
 * started intent. Tapping the card's first row saves the colleague, which is checked by querying
 * the contacts provider.
 */
package com.android.htccontacts;

import static com.android.htccontacts.ProviderTestData.addAccount;
import static com.android.htccontacts.ProviderTestData.count;
import static com.android.htccontacts.ScreenSteps.letBackgroundWorkRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.android.mail.eassvc.EASDirectory;
import com.htc.android.pim.eas.EASGalElement;
import com.htc.widget.SearchBoxView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class HtcCompanyDirectoryPickerTest {

    /**
     * Fills one directory entry; the display name is "first last", and that joined name is the
     * text a result row shows.
     */
    private static void colleague(EASDirectory directory, String first, String last, String mail) {
        EASGalElement e = new EASGalElement();
        e.FirstName = first;
        e.LastName = last;
        e.DisplayName = first + " " + last;
        e.EmailAddress = mail;
        directory.insert(e);
    }

    /** The Exchange account, with the colleague Anna Smith in its company directory. */
    private static void annaInTheDirectory() {
        addAccount(new Account("me@corp.example", "com.htc.android.mail.eas"));
        EASDirectory directory = new EASDirectory(RuntimeEnvironment.getApplication());
        colleague(directory, "Anna", "Smith", "anna@corp.example");
        directory.close();
    }

    /** The card of the picker's first result, opened by tapping its row. */
    private static HtcViewCompanyContactActivity openFirstCard(HtcCompanyDirectoryPicker picker) {
        ListView list = picker.findViewById(android.R.id.list);
        // Clicks position 0 with id 0; Robolectric only records the activity the picker starts, so
        // the card is built by hand from that recorded intent.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return Robolectric.buildActivity(HtcViewCompanyContactActivity.class,
                shadowOf(picker).getNextStartedActivity()).setup().get();
    }

    /** The picker with its results for key, after a search through the Exchange service. */
    private static HtcCompanyDirectoryPicker search(String key) throws Exception {
        HtcCompanyDirectoryPicker picker = Robolectric.buildActivity(HtcCompanyDirectoryPicker.class).setup().get();
        // Lets work that setup posted to the main thread finish before the search key is typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((SearchBoxView) picker.findViewById(com.htc.R.id.title_15_searchboxview_1x1)).getTextField().setText(key);
        // The go button starts the search; typing alone does not.
        picker.findViewById(com.htc.R.id.search_go_btn).performClick();
        letBackgroundWorkRun(); // the search runs on a thread of its own
        return picker;
    }

    @Test
    public void searchListsTheColleaguesWhoseNameStartsWithTheKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        addAccount(new Account("me@corp.example", "com.htc.android.mail.eas"));
        EASDirectory directory = new EASDirectory(app);
        colleague(directory, "Anna", "Smith", "anna@corp.example");
        colleague(directory, "Bob", "Jones", "bob@corp.example");
        directory.close();

        // "smi" matches the start of Smith only, so Bob Jones is left out and a single row
        // remains.
        HtcCompanyDirectoryPicker picker = search("smi");

        ListView list = picker.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Anna Smith", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
    }

    @Test
    public void searchWorksOnADeviceWithOnlyWifi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        annaInTheDirectory();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The mobile network is removed and a connected Wi-Fi network is set, so the search must
        // accept Wi-Fi as its only connection.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        HtcCompanyDirectoryPicker picker = search("anna");

        ListView list = picker.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Anna Smith", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
    }

    @Test
    public void theColleagueFoundIsSavedAsAnExchangeContact() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        annaInTheDirectory();

        HtcCompanyDirectoryPicker picker = search("anna");
        HtcViewCompanyContactActivity card = openFirstCard(picker);
        // the card's first row saves the colleague
        ListView rows = card.getListView();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        letBackgroundWorkRun(); // the save runs on a thread of its own

        // Finds the email row with Anna's address in the Exchange account; the contact id from it
        // then leads to the saved contact's display name.
        Cursor c = app.getContentResolver().query(Data.CONTENT_URI, new String[] {Data.CONTACT_ID},
                Email.DATA + "=? AND " + RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?",
                new String[] {"anna@corp.example", "me@corp.example", "com.htc.android.mail.eas"}, null);
        assertTrue(c.moveToFirst());
        long id = c.getLong(0);
        c.close();
        c = app.getContentResolver().query(Contacts.CONTENT_URI, new String[] {Contacts.DISPLAY_NAME},
                Contacts._ID + "=" + id, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Anna Smith", c.getString(0));
        c.close();
        // and the new contact is shown
        assertEquals(Intent.ACTION_VIEW, shadowOf(card).getNextStartedActivity().getAction());
    }

    @Test
    public void savingAgainAfterCancellingTheProgressSavesTheColleagueOnce() throws Exception {
        annaInTheDirectory();

        HtcCompanyDirectoryPicker picker = search("anna");
        HtcViewCompanyContactActivity card = openFirstCard(picker);
        ListView rows = card.getListView();
        // The first tap starts a save and shows a progress dialog; cancelling that dialog and
        // tapping again must still leave exactly one email row, and the card finishes.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ShadowDialog.getLatestDialog().cancel();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        letBackgroundWorkRun();

        assertEquals(1, count(Data.CONTENT_URI, Email.DATA + "='anna@corp.example'"));
        assertTrue(card.isFinishing());
    }
}
