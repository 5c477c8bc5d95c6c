/*
 * Lets the user edit a contact's given and family names and pick the display name built from them,
 * returning all three to the caller as result extras. onCreate reads the names and display name
 * from the launching intent and lays out the fields in locale order. A text watcher rebuilds the
 * display name on each edit, and a selection dialog picks between two orders. Shared fields such
 * as mType, mIsInsert and mHasReSet decide how the name is rebuilt. On devices without a hardware
 * keypad it keeps asking for the soft keyboard, retrying a few times.
 */
package com.android.htccontacts.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.htccontacts.R;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.util.NameUtil;
import com.android.htccontacts.widget.HtcButtonFrameLayout;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.Title1;

import java.util.Locale;

/**
 * The activity for editing name info for Exchange.
 */
public class EditExchangeNameActivity extends Activity implements View.OnClickListener {

	private EditText mFNEditText ;
	private EditText mLNEditText ;
	private EditText mYFNEditText ;
	private EditText mYLNEditText ;
	private Button mDisplayButton;

	private String mFirstName ;
	private String mLastName ;
	private String mYomiganaFirstName ;
	private String mYomiganaLastName ;
	private String mResultDisplayName;
	private LaunchIMEReceiver mResultReceiver;
	private InputMethodManager mInputManager;

	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private final int DIAPLY_NAME_SELECTION = 0x1110;

	/**
	 * Not constants: onCreate swaps these two values by locale. DISPLAY_TYPE_FN_FIRST always names
	 * the given-then-family order, and its value equals that order's index in the selection
	 * dialog.
	 */
	int DISPLAY_TYPE_FN_FIRST = 0;
	int DISPLAY_TYPE_LN_FIRST = 1;
	int mType = DISPLAY_TYPE_FN_FIRST;

	/**
	 * Set by checkDroppable; false only when both name fields are empty, which blocks accept.
	 */
	boolean bAccept;
	/**
	 * True when the caller passed no display name; the display name is then guessed from the text
	 * until the user picks an order.
	 */
	boolean mIsInsert;
	/**
	 * True once the user has chosen an order in the dialog; the choice survives recreation.
	 */
	boolean mHasReSet;

	@Override
	protected void onCreate (Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.htc_edit_name_activity);

		// when Family Name before Personal Name
		int firstline = R.id.firstname_text;
		int secondline = R.id.lastname_text;
		Locale locale = Locale.getDefault();
                        // In family-first locales the top field holds the family name, so the
                        // given and family views and the type values are swapped. Given "1" and
                        // family "0", dialog index 1 is the given-first entry.
                        if (ContactsUtils.isFamilyNamePersonaltNameOrder(locale)) {
			DISPLAY_TYPE_FN_FIRST = 1;
			DISPLAY_TYPE_LN_FIRST = 0;
			mFNEditText = (EditText)findViewById(secondline);
			mLNEditText = (EditText)findViewById(firstline);
			TextView firstlineLabel = (TextView) findViewById(R.id.firstname_label);
	                TextView secondlineLabel = (TextView) findViewById(R.id.lastname_label);
	                firstlineLabel.setText(R.string.lastNamePromp);
	                secondlineLabel.setText(R.string.firstNamePromp);
		}else{
			DISPLAY_TYPE_FN_FIRST = 0;
			DISPLAY_TYPE_LN_FIRST = 1;
			mFNEditText = (EditText)findViewById(firstline);
			mLNEditText = (EditText)findViewById(secondline);
		}
		mDisplayButton = (Button)findViewById(R.id.display_button);

		Title1 title1 = (Title1) (Object) findViewById(com.htc.R.id.title_1);
		if (title1 != null) {
			title1.setTitle1(R.string.htc_edit_name_title);
		}

		final int inp = 8369;
		mFNEditText.setInputType(inp);
		mLNEditText.setInputType(inp);

		mFNEditText.addTextChangedListener(mActionTextWatcher);
		mLNEditText.addTextChangedListener(mActionTextWatcher);

		final Intent intent = getIntent();
		HtcButtonFrameLayout buttonlayout = (HtcButtonFrameLayout)findViewById(R.id.ButtonLayout);
		if (buttonlayout != null) {
			final Button saveButton = (Button) buttonlayout.getButton1View();
			saveButton.setOnClickListener(new View.OnClickListener(){
				@Override
                public void onClick(View v) {
					accept();
				}
			});
			final Button cancelButton = (Button) buttonlayout.getButton2View();
			cancelButton.setOnClickListener(new View.OnClickListener(){
				@Override
                public void onClick(View v) {
					discard();
				}
			});
		}

		mDisplayButton.setOnClickListener(this);

		TextView yomigana_firstname_label = (TextView)findViewById(R.id.yomigana_firstname_label);
		TextView yomigana_lastname_label = (TextView)findViewById(R.id.yomigana_lastname_label);
		mYFNEditText = (EditText)findViewById(R.id.yomigana_firstname_text);
		mYLNEditText = (EditText)findViewById(R.id.yomigana_lastname_text);

		yomigana_firstname_label.setVisibility(View.GONE);
		yomigana_lastname_label.setVisibility(View.GONE);
		mYFNEditText.setVisibility(View.GONE);
		mYLNEditText.setVisibility(View.GONE);

		mFirstName = intent.getStringExtra(StructuredName.GIVEN_NAME) ;
		mFNEditText.setText(mFirstName);
		mLastName = intent.getStringExtra(StructuredName.FAMILY_NAME) ;
		mLNEditText.setText(mLastName);
		mResultDisplayName = intent.getStringExtra(StructuredName.DISPLAY_NAME);

		// guessOrder runs first, but with no incoming display name selectDiaplayType(0) overwrites
		// mType with the first dialog entry's order and builds the display name from it.
		mType = guessOrder(mFirstName, mLastName);
		if (TextUtils.isEmpty(mResultDisplayName)) {
			selectDiaplayType(0);
		}
		mDisplayButton.setText(mResultDisplayName);

		// The receiver must exist before launchIME, because a failed show sends to it at once.
		mResultReceiver = new LaunchIMEReceiver();
		launchIME();

		if (TextUtils.isEmpty(mResultDisplayName)) {
			mIsInsert = true;
		} else {
			mIsInsert = false;
		}
	} // end onCreate

	/**
	 * Runs only without a hardware keypad. showSoftInput gets no receiver, so a false return is
	 * reported by hand as RESULT_HIDDEN, which starts the delayed retries in LaunchIMEReceiver.
	 */
	public void launchIME(){
		if (!ContactsUtils.isHardwareKeypadSupport()){
			if (mInputManager == null) {
				mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			}
			boolean result = mInputManager.showSoftInput(mFNEditText, 0, null);
			if (!result){
				mResultReceiver.send(InputMethodManager.RESULT_HIDDEN, null);
			}
		}
	}

	// restore the view contents when the activity is recreated, e.g. after a rotation
	 @SuppressWarnings("deprecation")
	@Override
	 protected void onRestoreInstanceState(Bundle savedInstanceState){
		 // mResultDisplayName is not read from the bundle, so the button gets whatever value
		 // onCreate set.
		 mHasReSet = savedInstanceState.getBoolean("hasreset");
		 super.onRestoreInstanceState(savedInstanceState);
		 mFirstName = savedInstanceState.getString("firstname");
		 mLastName = savedInstanceState.getString("lastname");
		 mType = savedInstanceState.getInt("type");

		 mFNEditText.setText(mFirstName);
		 mLNEditText.setText(mLastName);
		 mDisplayButton.setText(mResultDisplayName);
	 }

	@Override
        protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the names, the order type and the user-picked flag are saved. The display name shown
		// after restore comes from mResultDisplayName as onCreate left it.
		outState.putString("firstname", mFirstName);
		outState.putString("lastname", mLastName);
		outState.putInt("type", mType);
		outState.putBoolean("hasreset", mHasReSet);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch ( id )
		{
			case R.id.DualButton1:
				accept();
				break;
			case R.id.DualButton2:
				discard();
				break;
			case R.id.display_button:
				// The dialog opens only when both fields are non-empty; with one or none filled
				// the click does nothing.
				if (checkDroppable()) {
					showDialog( DIAPLY_NAME_SELECTION );
				}
				break;
			default:
				break;
		}
	}

	private void accept()
	{
		// Called for its side effect on bAccept: a save goes through when at least one name has
		// text, even if the other is empty.
		checkDroppable();

		if (bAccept) {
			Intent intent = new Intent();
			mFirstName = mFNEditText.getText().toString() ;
			mLastName = mLNEditText.getText().toString();

			{
				if(mFirstName==null) mFirstName = "";
			}
			{
				if(mLastName==null) mLastName = "";
			}
			// The result display name is the button text, not rebuilt here, so it carries the last
			// value set by the watcher or the dialog.
			mResultDisplayName = mDisplayButton.getText().toString();

			intent.putExtra(StructuredName.GIVEN_NAME, mFirstName);
			intent.putExtra(StructuredName.FAMILY_NAME , mLastName);
			intent.putExtra(StructuredName.DISPLAY_NAME, mResultDisplayName);

			setResult(RESULT_OK, intent);

			finish();
		}
	}

	private void discard() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
	    Dialog trgDialog = null;

	    switch( id )
	        {
	        case DIAPLY_NAME_SELECTION:
	            trgDialog = createSelectionDialog();
	            break;

	        default:
	            trgDialog = super.onCreateDialog( id );
	            break;
	        }

	    return trgDialog;
	}

	private Dialog createSelectionDialog()
	{
		String fnString = mFNEditText.getText().toString();
		String lnString = mLNEditText.getText().toString();
		String [] itemList;

		Locale locale = Locale.getDefault();
                        if (ContactsUtils.isFamilyNamePersonaltNameOrder(locale)) {
			// Entry order follows the locale, so index 0 is the locale's usual order. The index
			// the listener gets matches the DISPLAY_TYPE values set in onCreate.
			itemList = new String[] { generateFNGN(fnString, lnString), generateGNFN(fnString, lnString) };
		} else {
			itemList = new String[] { generateGNFN(fnString, lnString), generateFNGN(fnString, lnString) };
		}

		DiaplayNameSelectionListener m_diaplayNameSelectionListener = new DiaplayNameSelectionListener();
		HtcAlertDialog.Builder dialog = new HtcAlertDialog.Builder( this )
			.setItems( itemList, m_diaplayNameSelectionListener )
			.setTitle( R.string.htc_dispalyName );
		HtcAlertDialog had = dialog.create();
		had.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
            public void onDismiss (DialogInterface dialog ){
				// Removing the dialog on dismiss makes the next showDialog call onCreateDialog
				// again, so the entries reflect the current field text.
				removeDialog( DIAPLY_NAME_SELECTION );
			}
		});
		return had;
	}

	private final class DiaplayNameSelectionListener implements DialogInterface.OnClickListener
	{
		@Override
        public void onClick(DialogInterface dialog, int which) {
			// Marks the order as user-chosen, so later edits keep this order through
			// actionNameData instead of re-guessing it.
			mHasReSet = true;
			selectDiaplayType(which);
			mDisplayButton.setText(mResultDisplayName);
		}
	}

	private String generateGNFN( String givenName, String familyName )
	{
	    return( ContactsUtils.conjectFirstLastName(givenName, familyName, true) );
	}

	private String generateFNGN( String givenName, String familyName )
	{
	    return( ContactsUtils.conjectFirstLastName(givenName, familyName, false) );
	}

	 /**
	  * Reads both fields into the name fields and builds the display name in the forced order. The
	  * order is given-first only when which equals DISPLAY_TYPE_FN_FIRST, and which becomes the
	  * new mType.
	  */
	 private void selectDiaplayType( int which )
	 {
		Editable fn = mFNEditText.getText();
		Editable ln = mLNEditText.getText();

		mFirstName = ( fn != null ? fn.toString() : "" ) ;
		mLastName  = ( ln != null ? ln.toString() : "" ) ;

		{
			if(mFirstName==null) mFirstName = "";
		}
		{
			if(mLastName==null) mLastName = "";
		}
		boolean isGivenFamilyOrder = (which==DISPLAY_TYPE_FN_FIRST)?true:false;
		mResultDisplayName = NameUtil.conjectFirstLastNameForceOrder(mFirstName, mLastName, isGivenFamilyOrder);
		mType = which;
	}

	/**
	 * Rebuilds the display name from the current text in the order already held by mType, without
	 * guessing.
	 */
	private void actionNameData()
	{
		Editable fn = mFNEditText.getText();
		Editable ln = mLNEditText.getText();

		mFirstName = ( fn != null ? fn.toString() : "" ) ;
		mLastName  = ( ln != null ? ln.toString() : "" ) ;

		boolean isGivenFamilyOrder = (mType==DISPLAY_TYPE_FN_FIRST)?true:false;
		mResultDisplayName = NameUtil.conjectFirstLastNameForceOrder(mFirstName, mLastName, isGivenFamilyOrder);

	}

	/**
	 * Returns true only when both fields have text. bAccept becomes false only when both are
	 * empty. Example: given "Ann", family empty returns false but leaves bAccept true.
	 */
	private boolean checkDroppable() {
		Editable fnEditable = mFNEditText.getText();
		Editable lnEditable = mLNEditText.getText();

		bAccept = true;


		if (TextUtils.isEmpty(fnEditable) && TextUtils.isEmpty(lnEditable)){
			bAccept = false;
			return false;
		}else if ((TextUtils.isEmpty(fnEditable) || TextUtils.isEmpty(lnEditable) )) {
			return false;
		}

		return true;
	}

	/**
	 * Starts from the locale default and keeps it when both names are empty. Otherwise it maps the
	 * style code: 1 gives given-first, 2 to 5 give family-first, and any other code falls back to
	 * the locale.
	 */
	private int guessOrder(String givenName, String familyName){
		int type = DISPLAY_TYPE_FN_FIRST;
		Locale locale = Locale.getDefault();

                if (ContactsUtils.isFamilyNamePersonaltNameOrder(locale)) {
			type = DISPLAY_TYPE_LN_FIRST;
		}
		if(!TextUtils.isEmpty(givenName) || !TextUtils.isEmpty(familyName)){
			// name style codes as returned by NameUtil.guessFullNameStyle
			type = gueessNameStype(givenName, familyName);
			switch(type){
				case 1: {
					type = DISPLAY_TYPE_FN_FIRST;
					break;
				}
				case 2:
				case 3:
				case 4:
				case 5: {
					type = DISPLAY_TYPE_LN_FIRST;
					break;
				}
				default : {
					if (ContactsUtils.isFamilyNamePersonaltNameOrder(locale)) {
						type = DISPLAY_TYPE_LN_FIRST;
					} else {
						type = DISPLAY_TYPE_FN_FIRST;
					}
					break;
				}
			}
		}
		return type;
	}

	private int gueessNameStype(String givenName, String familyName){
		return NameUtil.guessFullNameStyle(givenName,familyName,null);
	}

	/**
	 * One watcher instance is shared by both name fields, so an edit in either one refreshes the
	 * display button.
	 */
	private TextWatcher mActionTextWatcher = new ActionTextWatcher();
	public class ActionTextWatcher implements TextWatcher {

		CharSequence mPreviousString;
		CharSequence mCurrentString;

		/**
		 * Rebuilds the display name in one of two ways. A new contact the user has not yet ordered
		 * re-guesses the style; otherwise the current mType is kept. The button is updated after
		 * either path.
		 */
		public void afterTextChanged (Editable s )	{
			mCurrentString = s.toString();

			if(!(mCurrentString.equals(mPreviousString))){
				if(mIsInsert && !mHasReSet){
					guessNameStyleAndGenerateDisplayName();
				}else{
					actionNameData();
				}
			}
			mDisplayButton.setText(mResultDisplayName);
		}

		public void beforeTextChanged (CharSequence s, int start, int count, int after ) {
			mPreviousString = s;
		}

		public void onTextChanged (CharSequence s, int start, int before, int count )
		{

		}
	}

	private void guessNameStyleAndGenerateDisplayName(){
		Editable fn = mFNEditText.getText();
		Editable ln = mLNEditText.getText();

		mFirstName = ( fn != null ? fn.toString() : "" ) ;
		mLastName  = ( ln != null ? ln.toString() : "" ) ;

		mType = guessOrder(mFirstName, mLastName);
		boolean isGivenFamilyOrder = (mType==DISPLAY_TYPE_FN_FIRST)?true:false;
		// Unlike the other two builders, this calls the non-forced conjectFirstLastName with the
		// guessed order.
		mResultDisplayName = NameUtil.conjectFirstLastName(mFirstName, mLastName, isGivenFamilyOrder);
	}

	  /**
	   * Built with a null handler, so send runs onReceiveResult directly on the sending thread.
	   */
	  class LaunchIMEReceiver extends ResultReceiver {
		private Handler mMyHandler = new Handler();
		public int retryCount = 0;
	        LaunchIMEReceiver() {

	            super(null);
	        }

	        protected void onReceiveResult(int resultCode, Bundle resultData) {
			 switch ( resultCode )
	         {
	             case InputMethodManager.RESULT_UNCHANGED_SHOWN:
	                 break;
	             case InputMethodManager.RESULT_SHOWN:
	                 break;
	             case InputMethodManager.RESULT_HIDDEN:
	    		 {
	    			 // retryCount rises only inside the delayed runnable. One first failure plus
	    			 // four retries gives five show attempts in all; after the fourth retry fails,
	    			 // the count is 4 and the chain stops.
	    			 if (retryCount < 4) {
	    				 relaunchIME();
					}
	    		 }
	                 break;
	             case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
	    		 {
					 if (retryCount < 4) {
		    			 relaunchIME();
					}
	    		 }
	                 break;
	         }
	        }

	        private void relaunchIME(){
				// Each retry waits 300 ms before asking again; a retry that fails re-sends
				// RESULT_HIDDEN to continue the chain.
				new Handler().postDelayed(new Runnable(){
				    public void run() {
						retryCount++;
						if(mInputManager == null){
							mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						}
						boolean result = mInputManager.showSoftInput(mFNEditText, 0, null);
						if (!result){
							mResultReceiver.send(InputMethodManager.RESULT_HIDDEN, null);
						}
				    }
				}, 300);
	        }
	    }
}
