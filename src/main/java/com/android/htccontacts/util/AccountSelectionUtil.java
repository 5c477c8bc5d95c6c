/*
 * Starts the app's SIM import, SD card vCard import or SD card export screen, with the target
 * account in the intent extras, and builds the account chooser dialog for these actions. The
 * chooser lists accounts from Sources and labels each row with its source's display label and the
 * account name. On a pick it dismisses itself and calls doImport or doExport with the same string
 * id, so that one id decides both the dialog title and which screen starts. An id with no matching
 * action throws IllegalArgumentException.
 */
package com.android.htccontacts.util;

import android.accounts.Account;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.htccontacts.R;
import com.android.htccontacts.model.ContactsSource;
import com.android.htccontacts.model.PCAccount;
import com.android.htccontacts.model.Sources;
import com.htc.widget.HtcAlertDialog;

import java.util.List;

/**
 * Import from the SIM card, and import or export of vCards on the SD card, into or out of an
 * account: the account is asked for with a chooser when the phone has several.
 */
public final class AccountSelectionUtil {
    /**
     * Only class names are stored; setClassName(context, ...) pairs them with the caller's own
     * package name.
     */
    private static final String PACKAGE = "com.android.htccontacts";
    static final String CLASS_IMPORT_SIM = PACKAGE + ".ImportSIMActivity";
    static final String CLASS_IMPORT_VCARD = PACKAGE + ".ImportVCardActivity";
    static final String CLASS_EXPORT_VCARD = PACKAGE + ".ExportVCardActivity";

    private AccountSelectionUtil() {
    }

    /**
     * Starts the import the string id names (R.string.import_from_sim or import_from_sdcard) into
     * the account, or into the phone's own when the account is null.
     */
    public static void doImport(Context context, int resId, Object account) {
        // The string id picks the target screen; any id other than the two handled ones throws
        // before an intent is started.
        Intent intent = new Intent();
        if (resId == R.string.import_from_sim) {
            intent.setClassName(context, CLASS_IMPORT_SIM);
        } else if (resId == R.string.import_from_sdcard) {
            intent.setClassName(context, CLASS_IMPORT_VCARD);
        } else {
            throw new IllegalArgumentException("no import for " + resId);
        }
        // A null account is replaced by the PC account from PCAccount; putAccount still adds
        // extras only if that value is an Account.
        putAccount(intent, account != null ? account : PCAccount.getInstance(context).getPCAccount());
        context.startActivity(intent);
    }

    /**
     * Starts the export to the SD card of the account's contacts, or of all when the account is
     * null.
     */
    public static void doExport(Context context, int resId, Object account) {
        // Only export_to_sdcard is accepted, and it is checked before the intent is built.
        if (resId != R.string.export_to_sdcard) {
            throw new IllegalArgumentException("no export for " + resId);
        }
        Intent intent = new Intent();
        intent.setClassName(context, CLASS_EXPORT_VCARD);
        // Unlike import, a null account is passed through unchanged, so the export intent then
        // carries no account extras.
        putAccount(intent, account);
        context.startActivity(intent);
    }

    /**
     * Only an Account adds the two extras; null or any other object leaves the intent without
     * account_name and account_type.
     */
    private static void putAccount(Intent intent, Object account) {
        if (account instanceof Account) {
            intent.putExtra("account_name", ((Account) account).name);
            intent.putExtra("account_type", ((Account) account).type);
        }
    }

    /** The chooser among every writable account, SIM card included (export). */
    public static Dialog getSelectAccountDialog(Context context, int resId) {
        return createSelectAccountDialog(context, resId,
                Sources.getInstance(context).getAccounts(true));
    }

    /** The chooser among the writable accounts but the SIM card's (import). */
    public static Dialog getSelectAccountDialogWithoutSim(Context context, int resId) {
        return createSelectAccountDialog(context, resId,
                Sources.getInstance(context).getAccountsWithoutSim(true));
    }

    private static Dialog createSelectAccountDialog(final Context context, final int resId,
            List<Account> accounts) {
        final Sources sources = Sources.getInstance(context);
        // Rows are inflated through a Theme_Light wrapper rather than with the caller's own theme.
        final LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(context,
                android.R.style.Theme_Light));
        final ArrayAdapter<Account> adapter = new ArrayAdapter<Account>(context,
                android.R.layout.simple_list_item_2, accounts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused, and a new one is inflated only when none is offered.
                if (convertView == null) {
                    convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent,
                            false);
                }
                final Account account = getItem(position);
                // The first line of a row is the account type's label, read from its source at
                // summary level; the second line is the account name.
                final ContactsSource source = sources.getInflatedSource(account.type,
                        ContactsSource.LEVEL_SUMMARY);
                ((TextView) convertView.findViewById(android.R.id.text1))
                        .setText(source.getDisplayLabel(context));
                ((TextView) convertView.findViewById(android.R.id.text2)).setText(account.name);
                return convertView;
            }
        };
        // Computed once, this flag sets the title and the action run on a pick: with
        // import_from_sim the title is dialog_new_contact_account, and a pick calls doImport,
        // which starts ImportSIMActivity.
        final boolean export = resId == R.string.export_to_sdcard;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The chooser closes before the import or export screen starts.
                dialog.dismiss();
                // which is the position in the adapter, so it indexes the accounts list in its
                // given order.
                final Account account = adapter.getItem(which);
                if (export) {
                    doExport(context, resId, account);
                } else {
                    doImport(context, resId, account);
                }
            }
        };
        // The -1 leaves no row checked at first, and Cancel has no listener, so it only closes the
        // dialog.
        return new HtcAlertDialog.Builder(context)
                .setTitle(export ? R.string.dialog_export_which_account_to_SD
                        : R.string.dialog_new_contact_account)
                .setSingleChoiceItems(adapter, -1, listener)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
