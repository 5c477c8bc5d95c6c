/*
 * Guards the blacklist screens with a password stored through a content provider. onCreate picks
 * one of three modes, from the modify_password extra and from whether a stored password exists. It
 * then builds hint and field views into mInputLayout in code. The check methods read those fields
 * back by child index, so layout order and the indices must stay in step. The save button verifies
 * and stores the password for the current mode, then returns RESULT_OK or opens
 * HtcBlackListActivity. Cancel, and back in enter mode, send the user to the home screen unless
 * the keyguard is locked, then finish. Passwords are stored via encodePassword and read via
 * decodePassword.
 */
package com.android.htccontacts.blacklist;

import android.app.Activity;
import android.app.ActivityManagerNative;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.HtcContactsContract;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.IWindowManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.htccontacts.R;
import com.android.htccontacts.widget.HtcButtonFrameLayout;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.Title1;

import org.apache.commons.codec.binary.Base64;

public class HtcEnterBlacklistPwActivity extends Activity {

    protected static final boolean DEBUG = true;
    /**
     * Mode values decide both which fields are built and which checks doSaveAction runs.
     */
    static final int MODE_ENTER_PASSWORD = 1;
    static final int MODE_CREATE_PASSWORD = 2;
    static final int MODE_MODIFY_PASSWORD = 3;
    /**
     * Taken from the go_back extra; when true, a correct entry returns RESULT_OK to the caller
     * instead of opening the blacklist screen.
     */
    Boolean mGoBack = false;
    private int mMode;
    private LinearLayout mInputLayout;
    static final String TAG = "HtcEnterBlacklistPwActivity";
    /**
     * Window manager binder, used here only to ask whether the keyguard is locked.
     */
    private IWindowManager mWM;

    /**
     * Last decoded password read from the provider; it keeps its previous value when a query does
     * not return exactly one row.
     */
    private String mBlackListPw;
    private boolean mIsBlackListPwSet = false;
    private Uri mBlacklistPasswordUri = HtcContactsContract.BLACKLIST_PASSWORD.CONTENT_URI;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.htc_enter_blacklist_pw);

        Title1 title = (Title1)findViewById(com.htc.R.id.title_1);
        if (title != null) {
            title.setTitle1(R.string.htc_title_black_list);
        }
        // Set up the widgets
        mInputLayout = (LinearLayout)findViewById(R.id.input_layout);

        Intent intent = getIntent();

        // A modify request wins even when a password exists; otherwise a non-empty stored password
        // selects enter mode and anything else selects create mode.
        Boolean isModify = intent.getBooleanExtra("modify_password", false);
        mGoBack = intent.getBooleanExtra("go_back", false);

        if (isModify) {
            mMode = MODE_MODIFY_PASSWORD;
            createModifyPwLayout();
        }
        else if (!TextUtils.isEmpty(getBlackListPw())) {
            mMode = MODE_ENTER_PASSWORD;
            createEnterPwLayout();
        }
        else {
            mMode = MODE_CREATE_PASSWORD;
            createNewPwLayout();
        }

        HtcButtonFrameLayout buttonLayout = (HtcButtonFrameLayout)findViewById(R.id.ButtonLayout);

        // Button 1 saves or verifies for the current mode, and button 2 leaves the screen.
        buttonLayout.getButton1View().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSaveAction();

            }
        });
        buttonLayout.getButton2View().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doRevertAction();
            }
        });

        mWM = IWindowManager.Stub.asInterface(ServiceManager.getService("window"));

    }

    /**
     * Each case advances only when its checks pass; on failure the check method has already shown
     * an alert, and the screen stays open for another try.
     */
    private void doSaveAction() {
        switch (mMode) {
            case MODE_ENTER_PASSWORD: {
                if (checkEnterPassword()) {
                    if (mGoBack) {
                        setResult(RESULT_OK);
                        finish();
                    }
                    else {
                        Intent intent = new Intent(this, HtcBlackListActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }
                break;
            case MODE_CREATE_PASSWORD: {
                if (checkCreatePassword(true)) {

                    Intent intent = new Intent(this, HtcBlackListActivity.class);
                    startActivity(intent);
                    finish();

                }

            }
                break;
            case MODE_MODIFY_PASSWORD: {
                // The && short-circuits, so the new pair is checked and stored only after the
                // current password matches.
                if (checkEnterPassword() && checkCreatePassword(false)) {
                    Intent intent = new Intent(this, HtcBlackListActivity.class);
                    startActivity(intent);

                    finish();
                }
                break;
            }
        }

    }

    /**
     * A RemoteException leaves isLocked false, so the home screen is still launched; when the
     * keyguard is locked only finish runs.
     */
    private void doRevertAction() {
        boolean isLocked = false;
        try {
            isLocked = mWM.isKeyguardLocked();
        } catch (RemoteException ex) {
            // system process is dead
            // keep the "isLocked" as false if we can't get it from framework
            Log.e(TAG, "RemoteException: " + ex.getMessage());
        }
        if (!isLocked) {
            Intent mHomeIntent = new Intent(Intent.ACTION_MAIN, null);
            mHomeIntent.addCategory(Intent.CATEGORY_HOME);
            mHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(mHomeIntent);
            // The close-system-dialogs broadcast is sent only once the system reports ready.
            if (ActivityManagerNative.isSystemReady()) {
                Intent intent2 = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(intent2);
            }
        }

        finish();
    }

    /**
     * Adds a hint and then a field, so the field sits at child index 1 when this layout is built
     * alone or built first.
     */
    private void createEnterPwLayout() {
        TextView inputHint = new TextView(this);
        inputHint.setText(R.string.htc_enter_password_hint);
        EditText inputField = new EditText(this);
        inputField.setSingleLine();
        inputField.setTransformationMethod(new PasswordTransformationMethod());
        mInputLayout.addView(inputHint);
        mInputLayout.addView(inputField);
    }

    /**
     * Adds hint, field, hint, field; when built alone the two fields are children 1 and 3.
     */
    private void createNewPwLayout() {

        TextView newHint = new TextView(this);
        newHint.setText(R.string.htc_new_password_hint);
        EditText newField = new EditText(this);
        newField.setSingleLine();
        newField.setTransformationMethod(new PasswordTransformationMethod());

        TextView newAgainHint = new TextView(this);
        newAgainHint.setText(R.string.htc_new_again_password_hint);

        EditText newAgainField = new EditText(this);
        newAgainField.setSingleLine();
        newAgainField.setTransformationMethod(new PasswordTransformationMethod());

        mInputLayout.addView(newHint);
        mInputLayout.addView(newField);
        mInputLayout.addView(newAgainHint);
        mInputLayout.addView(newAgainField);

    }

    /**
     * Enter views come first (children 0 and 1), then the new-password views (children 2 to 5),
     * which is the offset checkCreatePassword expects.
     */
    private void createModifyPwLayout() {
        createEnterPwLayout();
        createNewPwLayout();
    }

    private boolean checkEnterPassword() {
        boolean checkResult = false;

        // Child 1 is the current-password field in both enter and modify layouts.
        EditText inputField = (EditText)mInputLayout.getChildAt(1);
        String inputString = inputField.getText().toString();

        // A null stored password, from a failed query, never equals the input, so the check fails.
        if (TextUtils.isEmpty(inputString) || !inputString.equals(getBlackListPw())) {
            if (DEBUG) {
                Log.d(TAG, "MODE_ENTER_PASSWORD:  TAOST");
            }

            HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.htc_title_black_list);
            builder.setMessage(getResources().getString(R.string.htc_toast_enter_wrong_password));
            builder.setPositiveButton(R.string.ok, null);
            builder.show();

            return false;
        }
        return true;
    }

    private boolean checkCreatePassword(boolean isCreateOnly) {

        // In create mode the fields are children 1 and 3; in modify mode the offset of 2 makes
        // them 5 and 3, that is 2+1 and 2+3, after the enter pair.
        int mIndex = 0;
        if (!isCreateOnly) {
            mIndex += 2;
        }
        EditText firstInputField = (EditText)mInputLayout.getChildAt(mIndex + 1);
        String firstInputString = firstInputField.getText().toString();
        EditText secondInputField = (EditText)mInputLayout.getChildAt(mIndex + 3);
        String secondInputString = secondInputField.getText().toString();

        if (TextUtils.isEmpty(firstInputString) || TextUtils.isEmpty(secondInputString)
                || !firstInputString.equals(secondInputString)) {
            if (DEBUG) {
                Log.d(TAG, "MODE_CREATE_PASSWORD:  TAOST");
            }

            HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.htc_title_black_list);
            builder.setMessage(getResources().getString(R.string.htc_toast_password_not_match));
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
            return false;
        }
        else {

            // Stores the password only when both entries are non-empty and equal.
            setBlackListPw(firstInputString);

        }
        return true;
    }

    // activity life cycle
    @Override
    public void onResume() {
        super.onResume();
        // If the keyguard is locked when modify mode resumes, the screen drops to a plain
        // enter-password check, so a locked device cannot change the password without passing it.
        if (mMode == MODE_MODIFY_PASSWORD) {
            boolean NeedProtection = false;
            try {
                NeedProtection = mWM.isKeyguardLocked();
            } catch (RemoteException ex) {
                // system process is dead
                // keep the "NeedProtection" as false if we can't get it from
                // framework
                Log.e(TAG, "RemoteException: " + ex.getMessage());
            }
            if (NeedProtection) {
                // Old views are removed first so the rebuilt field lands at child index 1 again.
                mInputLayout.removeAllViews();
                createEnterPwLayout();
                mMode = MODE_ENTER_PASSWORD;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // In enter mode, back leaves for home like the cancel button; the event still goes
                // on to super.
                if (mMode == MODE_ENTER_PASSWORD) {

                    doRevertAction();
                }
                break;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Re-queries the provider on every call, including each password check; the result is null
     * when the cursor is null.
     */
    public String getBlackListPw() {
        Cursor c = getContentResolver().query(mBlacklistPasswordUri, new String[] {
            "password"
        }, null, null, null);

        if (c != null) {
            // Only a single-row result is decoded, and any other count returns the cached value.
            if (c.getCount() == 1) {
                c.moveToNext();
                mBlackListPw = decodePassword(c.getString(0));
                mIsBlackListPwSet = true;
            }
            c.close();
            return mBlackListPw;
        }
        else {
            return null;
        }

    }

    /**
     * Inserts the encoded form into the password column through the provider.
     */
    public void setBlackListPw(String p) {
        mIsBlackListPwSet = true;

        ContentValues cv = new ContentValues();
        cv.put("password", encodePassword(p));
        getContentResolver().insert(mBlacklistPasswordUri, cv);
    }

    /**
     * Swaps each adjacent pair of characters, with an odd last character left in place ("abcde"
     * gives "badce"). It then applies Base64 twice and cuts at the first '='. Base64 emits '='
     * only as trailing padding, so only padding is removed; a 5-byte input gives 8 chars, then 12
     * chars with one '=', stored as 11.
     */
    public static String encodePassword(String src) {
        // swap 1st and 2nd, 3rd and 4th, 5th and 6th char etc.
        char[] srcArray = src.toCharArray();
        for (int i = 0; i < srcArray.length - 1; i = i + 2) {
            char tmpChar = srcArray[i];
            srcArray[i] = srcArray[i + 1];
            srcArray[i + 1] = tmpChar;
        }

        String encodeStr = new String(srcArray);

        // use Base64 module in commons-codec
        encodeStr = new String(Base64.encodeBase64(encodeStr.getBytes()));
        // encode a second time
        encodeStr = new String(Base64.encodeBase64(encodeStr.getBytes()));
        // drop the trailing '=' padding
        int index;
        if ((index = encodeStr.indexOf('=')) != -1) {
            return encodeStr.substring(0, index);
        }
        else {
            return encodeStr;
        }
    }

    /**
     * Reverses encodePassword. First it pads back to a multiple of 4: an 11-char input gets 4 - 11
     * % 4 = 1 '=', while a length already divisible by 4 gives 4 and adds none. Then it decodes
     * twice and swaps the pairs back.
     */
    public static String decodePassword(String src) {
        // restore the '=' padding to a multiple of 4
        int appendingLen = 4 - (src.length() % 4);
        if (appendingLen < 4) {
            for (int ii = 0; ii < appendingLen; ii++) {
                src += '=';
            }
        }

        // decode twice, reversing encodePassword
        String encodeStr = new String(Base64.decodeBase64(src.getBytes()));

        encodeStr = new String(Base64.decodeBase64(encodeStr.getBytes()));

        // swap 1st and 2nd, 3rd and 4th, 5th and 6th char etc. back
        char[] srcArray = encodeStr.toCharArray();
        // The pair swap is its own inverse, so the same loop restores the original order.
        for (int i = 0; i < srcArray.length - 1; i = i + 2) {
            char tmpChar = srcArray[i];
            srcArray[i] = srcArray[i + 1];
            srcArray[i + 1] = tmpChar;
        }
        return new String(srcArray);

    }
}
