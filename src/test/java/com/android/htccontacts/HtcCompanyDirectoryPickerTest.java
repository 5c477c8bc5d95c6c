package com.android.htccontacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Looper;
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

@RunWith(RobolectricTestRunner.class)
public class HtcCompanyDirectoryPickerTest {

    private static void colleague(EASDirectory directory, String first, String last, String mail) {
        EASGalElement e = new EASGalElement();
        e.FirstName = first;
        e.LastName = last;
        e.DisplayName = first + " " + last;
        e.EmailAddress = mail;
        directory.insert(e);
    }

    @Test
    public void searchListsTheColleaguesWhoseNameStartsWithTheKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@corp.example", "com.htc.android.mail.eas"));
        EASDirectory directory = new EASDirectory(app);
        colleague(directory, "Anna", "Smith", "anna@corp.example");
        colleague(directory, "Bob", "Jones", "bob@corp.example");
        directory.close();

        HtcCompanyDirectoryPicker picker = Robolectric.buildActivity(HtcCompanyDirectoryPicker.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((SearchBoxView) picker.findViewById(com.htc.R.id.title_15_searchboxview_1x1)).getTextField().setText("smi");
        picker.findViewById(com.htc.R.id.search_go_btn).performClick();
        // the search runs on a thread of its own
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        ListView list = picker.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Anna Smith", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
    }
}
