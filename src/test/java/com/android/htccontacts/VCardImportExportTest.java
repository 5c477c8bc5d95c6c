/*
 * Drives the vCard export and import screens against the external storage directory and checks
 * what ends up on disk or in the contacts provider. The export test inserts the shared contact
 * set, confirms the dialog, waits for the screen to finish, then counts the cards in the written
 * file. The import test first writes a one-contact file, lets the importer run, and then queries
 * the Phone rows by display name. The last test unmounts the card, so the importer shows its
 * message and ends.
 */
package com.android.htccontacts;

import static com.android.htccontacts.ScreenSteps.pressDialogButton;
import static com.android.htccontacts.ScreenSteps.pressLatestDialogButton;
import static com.android.htccontacts.ScreenSteps.waitUntilFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** vCards to and from the SD card, as All People's Import/Export starts them. */
@RunWith(RobolectricTestRunner.class)
public class VCardImportExportTest {

    /**
     * The running test application, whose content resolver both writes the seed contacts and reads
     * back the imported rows.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void exportWritesTheContactsToANewFileOnTheCard() throws Exception {
        // The assertions below expect this set to give exactly three cards, one of them Bob Brown
        // with +1 555 0102.
        AppStart.insertContacts(mApp, AppStart.CONTACTS);
        Activity export = Robolectric.buildActivity(ExportVCardActivity.class).setup().get();

        // Export does not start writing until the dialog shown at setup is confirmed, and the file
        // is only read once the screen has finished.
        pressLatestDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntilFinished(export);

        // The test expects the first export onto an empty card to be named PCC00001.vcf.
        String written = new String(Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "PCC00001.vcf").toPath()), StandardCharsets.UTF_8);
        // Splitting on the marker keeps the empty text before the first card, so three cards give
        // four pieces: "", card1, card2, card3, and 4 - 1 = 3.
        assertEquals(3, written.split("BEGIN:VCARD").length - 1);
        // The whole file is passed as the failure message so a mismatch shows what was written.
        assertTrue(written, written.contains("FN:Bob Brown") && written.contains("+1 555 0102"));
    }

    @Test
    public void importAddsTheFilesContacts() throws Exception {
        File card = Environment.getExternalStorageDirectory();
        // Files.write does not create missing parent folders, so the card directory must exist
        // first.
        card.mkdirs();
        // TEL;CELL is the part that should come back as Phone.TYPE_MOBILE, and FN gives the
        // display name queried below.
        Files.write(new File(card, "friends.vcf").toPath(), ("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Zulu;Zed\r\nFN:Zed Zulu\r\n"
                + "TEL;CELL:+1 555 0199\r\nEND:VCARD\r\n").getBytes(StandardCharsets.UTF_8));
        Activity importer = Robolectric.buildActivity(ImportVCardActivity.class).setup().get();

        // Unlike export, import needs no dialog press; the file is picked up on its own.
        waitUntilFinished(importer);

        Cursor c = mApp.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER, Phone.TYPE },
                Phone.DISPLAY_NAME + "=?", new String[] { "Zed Zulu" }, null);
        assertTrue(c.moveToFirst());
        assertEquals("+1 555 0199", c.getString(0));
        assertEquals(Phone.TYPE_MOBILE, c.getInt(1));
        c.close();
    }

    @Test
    public void withoutACardImportSaysSoAndEnds() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Activity importer = Robolectric.buildActivity(ImportVCardActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.no_sdcard_message), shadowOf(dialog).getMessage().toString());
        pressDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(importer.isFinishing());
    }
}
