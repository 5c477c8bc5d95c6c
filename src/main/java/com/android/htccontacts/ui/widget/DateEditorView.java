/*
 * Edits one date value of a contact data row. setValues reads the first field of the DataKind,
 * parses it into mCalendar and shows it as readable text on the data button, or shows a pick hint
 * when it is empty. Tapping the button runs dataAction, which opens an HtcDatePickerDialog seeded
 * from mDate or from mHtcEventData. The picked date returns through a weakly held listener into
 * setDate, which writes an RFC 3339 string into the entry and redraws through setValues.
 * onFinishInflate must run before setValues, because it binds the child views.
 */
package com.android.htccontacts.ui.widget;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.htccontacts.R;
import com.android.htccontacts.model.ContactsSource;
import com.android.htccontacts.model.ContactsSource.DataKind;
import com.android.htccontacts.model.ContactsSource.EditField;
import com.android.htccontacts.model.ContactsSource.EditType;
import com.android.htccontacts.model.Editor;
import com.android.htccontacts.model.EntityDelta;
import com.android.htccontacts.model.EntityDelta.ValuesDelta;
import com.android.htccontacts.model.EntityModifier;
import com.android.htccontacts.ui.datewidget.HtcDatePicker;
import com.android.htccontacts.ui.datewidget.HtcDatePickerDialog;
import com.android.htccontacts.util.ContactsUtils;
import com.htc.util.contacts.ContactsUtility;
import com.htc.widget.HtcAlertDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Simple editor view for a date field.
 */
public class DateEditorView extends RelativeLayout implements Editor,
        View.OnClickListener, EditorElement {
    private final boolean DEBUG = true;
    protected static String TAG = "DateEditorView";
    /**
     * Plain text input that capitalizes each word, used for the custom label typed in
     * createCustomDialog.
     */
    final protected static int INPUT_TYPE_CUSTOM = InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_CAP_WORDS;

    final protected static int RES_FIELD = R.layout.item_editor_field;
    /**
     * Row layout inflated for each entry of the label picker list.
     */
    final protected static int RES_LABEL_ITEM = com.htc.R.layout.select_dialog_item;

    protected boolean mHideOptional = true;

    protected LayoutInflater mInflater;

    protected TextView mLabel;
    protected View mDelete;
    protected View mMore;
    protected TextView mButton;
    /**
     * Reused date picker, created lazily by dataAction and dismissed when the view detaches.
     */
    private HtcDatePickerDialog mDateDialog;

    /**
     * Currently selected label type; null makes rebuildLabel show the unknown label.
     */
    protected ContactsSource.EditType mType;
    protected EntityDelta.ValuesDelta mEntry;
    protected ContactsSource.DataKind mKind;
    protected EntityDelta mState;
    
	/**
	 * String resource shown on the data button when the entry holds no date.
	 */
	private int DATA_PICK_HINT = R.string.ContactEntryDatePickHint;

    /**
     * Raw stored string of the first field as last loaded by setValues; dataAction reparses it to
     * seed the picker.
     */
    protected String mDate;

    protected Editor.EditorListener mListener;

    /**
     * Type picked from the label list that has a custom column, held until the custom text dialog
     * confirms non-blank text.
     */
    private ContactsSource.EditType mPendingType;

    /**
     * Date taken from a linked event row or from the last picker result; when non-null it
     * overrides mDate as the picker's starting date.
     */
    private HtcEventData mHtcEventData;
    
    public DateEditorView(Context context) {
        super(context);
    }

    public DateEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // Binds the four child views and routes all their clicks to onClick, which dispatches by
        // view id; these fields stay null until inflation finishes.
        mInflater = (LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        mLabel = (TextView) findViewById(R.id.edit_label);
        mLabel.setOnClickListener(this);

        mDelete = findViewById(R.id.edit_delete);
        mDelete.setOnClickListener(this);

        mMore = findViewById(R.id.edit_more);
        mMore.setOnClickListener(this);

        mButton = (TextView) findViewById(R.id.data);
        mButton.setOnClickListener(this);
    }

    public void setEditorListener(EditorListener listener) {
        mListener = listener;
    }

    public void setDeletable(boolean deletable) {
        // INVISIBLE rather than GONE keeps the delete button's space, so the row layout does not
        // shift.
        mDelete.setVisibility(deletable ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A non-null value in the type's custom column wins over the type's label resource; if that
     * column holds null, labelRes is shown instead.
     */
    private void rebuildLabel() {
        // Handle undefined type for when reading old data
        if (mType == null) {
            mLabel.setText(R.string.unknown);

        } else {
            // Try finding user-defined label during first pass
            if (mType.customColumn != null) {
                final String customText = mEntry.getAsString(mType.customColumn);
                if (customText != null) {
                    mLabel.setText(customText);
                    return;
                }
            }

            // User hasn't provided label, so try using system default
            mLabel.setText(mType.labelRes);
        }
    }

    /**
     * Writes straight into the ValuesDelta without redrawing; setDate calls rebuildValues
     * afterwards to refresh the display.
     */
    public void onFieldChanged(String column, String value) {
        mEntry.put(column, value);
    }

    /**
     * Reruns setValues with the stored kind, entry and state, so it needs a prior setValues call.
     */
    private void rebuildValues() {
        setValues(mKind, mEntry, mState);
    }

    /**
     * Stores the model objects, then either hides the view for an invisible entry or refreshes
     * label visibility, the type label and the date text; only the first EditField of the kind is
     * read.
     */
    public void setValues(DataKind kind, ValuesDelta entry, EntityDelta state) {
        mKind = kind;
        mEntry = entry;
        mState = state;

        if (!entry.isVisible()) {
            // Hide views for entries not visible
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);

            // The label view only appears when the kind defines edit types; otherwise mType keeps
            // whatever value it had before.
            boolean hasType = EntityModifier.hasEditTypes(kind);
            mLabel.setVisibility(hasType ? View.VISIBLE : View.GONE);
            if (hasType) {
                mType = EntityModifier.getCurrentType(entry, kind);
                rebuildLabel();
            }
            
            // Display date in user-readable format
            // Only the first field is used.
            Iterator<EditField> fieldIterator = kind.fieldList.iterator();
            if (fieldIterator.hasNext()) {
                EditField field = fieldIterator.next();
                String column = field.column;
                String value = entry.getAsString(column);
                mCalendar = parseData(value);
                if(DEBUG)Log.v(TAG, "mCalendar: " + mCalendar);
                // A non-null calendar means a stored value exists; it is shown in the app's
                // complete date format.
                if(mCalendar != null) {
                    String dispaly = getShowDateString(mCalendar);
                    mButton.setText(dispaly);
                }else {
                    // Without pending changes, pick up the separately stored event date.
                    final ContentValues cv = entry.getAfter();
                    final boolean hasAfter = (cv != null && cv.size() > 0);
                    if(value != null){
                        if(!hasAfter){
                            mHtcEventData = obtainHtcEventData(entry, state);
                        }
                        mCalendar = parseData(value);
                        String dispaly = getShowDateString(mCalendar);
                        mButton.setText(dispaly);
                    }else {
                        // With no stored value the button shows the pick hint instead of a date.
                        mButton.setText(DATA_PICK_HINT);
                    }
                }
                // mDate keeps the raw string, possibly null, so that dataAction can reparse it
                // later.
                mDate = value;
                if(DEBUG)Log.v(TAG, "setValue: " +  mDate );
            }

            // A read-only state disables the data button, which blocks the date picker from
            // opening.
            if (state.isReadyOnly()) {
                mButton.setEnabled(false);
            }
        }
    }


    /**
     * Builds the free-text dialog for a custom label. Only OK with non-blank trimmed text promotes
     * mPendingType to mType and writes both the type column and the custom column. Cancel or blank
     * text leaves the entry and mType unchanged, and mPendingType stays set.
     */
    private Dialog createCustomDialog() {
        final EditText customType = new EditText(mContext);
        customType.setInputType(INPUT_TYPE_CUSTOM);
        customType.requestFocus();

        final HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(mContext);
        builder.setTitle(R.string.customLabelPickerTitle);
        builder.setView(customType);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String customText = customType.getText().toString().trim();
                if (!TextUtils.isEmpty(customText)) {
                    mType = mPendingType;
                    mPendingType = null;

                    // User picked custom label, so assign custom text and label
                    mEntry.put(mKind.typeColumn, mType.rawValue);
                    mEntry.put(mType.customColumn, customText);
                    rebuildLabel();
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    /**
     * Lists the types EntityModifier returns for this state, kind and current type in a
     * single-choice dialog with item 0 checked.
     */
    public Dialog createLabelDialog() {
        final List<EditType> labels = EntityModifier.getValidTypes(mState, mKind, mType);
        // Rows are inflated from a Light-themed clone of the inflater, so the list items use that
        // theme while the adapter itself is built on mContext.
        final Context dialogContext = new ContextThemeWrapper(mContext, android.R.style.Theme_Light);
        final LayoutInflater dialogInflater = mInflater.cloneInContext(dialogContext);
        ListAdapter adapter = new ArrayAdapter<EditType>(
                mContext, RES_LABEL_ITEM, labels) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (convertView == null) {
                    view = dialogInflater.inflate(RES_LABEL_ITEM, parent, false);
                }

                EditType item = this.getItem(position);
                TextView textView = (TextView)view;
                // Each row shows the type's label resource rather than the adapter's default
                // toString text.
                textView.setText(item.labelRes);

                return textView;
            }
        };

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The branch is decided by the picked item. So a custom text dialog follows
                // whenever the picked type has a custom column.
                if (labels.get(which).customColumn != null) {
                    // Launch over to custom dialog
                    mPendingType = labels.get(which);
                    final Dialog dialog2 = createCustomDialog();
                    dialog2.show();

                } else {
                    // Stuff chosen label into place
                    mType = labels.get(which);
                    // A type without a custom column takes effect at once: its raw value goes into
                    // the kind's type column and the label is redrawn.
                    mEntry.put(mKind.typeColumn, mType.rawValue);
                    rebuildLabel();
                }
            }
        };

        final HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(mContext);
        builder.setTitle(R.string.selectLabel);
        builder.setSingleChoiceItems(adapter, 0, clickListener);
        return builder.create();
    };

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.edit_label: {
                final Dialog dialog = createLabelDialog();
                dialog.show();
                break;
            }

            case R.id.edit_delete: {
                // Keep around in model, but mark as deleted
                mEntry.markDeleted();

                // Remove editor from parent view
                final ViewGroup parent = (ViewGroup)this.getParent();
                parent.removeView(this);

                if (mListener != null) {
                    mListener.onDeleted(this);
                }
                break;
            }

            case R.id.edit_more: {
                mHideOptional = !mHideOptional;
                rebuildValues();
                break;
            }
            case R.id.data: {
            	dataAction();
                break;
           }
        }
    }
    
    /**
     * Returns null only for a null input; any other string yields a Calendar that starts at the
     * current instant and is then filled by ContactsUtility.
     */
    private Calendar parseData(String date) {
		Calendar cal = null;
		if (date != null) {
            cal = Calendar.getInstance();
            ContactsUtility.parseEventUsingCalendar(date, cal);
        }
		return cal;
    }

    /**
     * Formats the calendar's epoch millis with the app's complete date format for display.
     */
    private String getShowDateString(Calendar cal){
    	String str = ContactsUtils.getDateCompleteString(getContext(), cal.getTimeInMillis());
    	return str;
    }
    
    /**
     * Builds a calendar in the device's current time zone set to the given date; set(year, month,
     * day) leaves the hour, minute and second at the current time of day.
     */
    private Calendar obtainCalendar(final int year, final int month,
            final int monthday, EntityDelta state) {
        final TimeZone timezone = TimeZone.getTimeZone(
                Time.getCurrentTimezone());
        Calendar calendar = Calendar.getInstance(timezone);
        calendar.set(year, month, monthday);
        return calendar;
    }

    /**
     * Copies the calendar's day, month and year into an android.text.format.Time, sets the zone's
     * offset at that instant, and formats the result as RFC 3339. A false flag formats the Time as
     * all-day, which gives a date-only YYYY-MM-DD string; a true flag gives the full date-time
     * with offset.
     */
    private String generateFormat3339DateString(Calendar calendar, EntityDelta state,
            final boolean isIncludungTimezone){
        final TimeZone timezone = TimeZone.getTimeZone(
                Time.getCurrentTimezone());
        final long millonSecond = calendar.getTimeInMillis();
        final int timeOffset = timezone.getOffset(millonSecond);
        Time time = new Time(timezone.getID());
        int monthday = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        time.set(monthday, month, year);
        // getOffset returns milliseconds while gmtoff holds seconds, so 3,600,000 ms becomes 3600.
        time.gmtoff = timeOffset / 1000;//millisec to sec
        String resultString;
        if(isIncludungTimezone){
        	resultString = time.format3339(false);
        }else{
        	resultString = time.format3339(true);
        }
        return resultString;
    }
    
    private String bindData(final int year, final int month,
            final int monthday, EntityDelta state) {
        final String format = "%s-%s-%s";
        String[] values = null;
        String str;
        ValuesDelta values2 = state.getValues();
        String type = values2.getAsString("account_type");
        if(mCalendar == null){
            mCalendar = Calendar.getInstance();
        }
        if(type != null && type.equals("com.google")){
            values = new String[3];
            Integer item = new Integer(year);
            values[0] = item.toString();

            // Adding 100 and dropping the first digit zero-pads the 1-based month to two digits: a
            // month of 2 gives 103, which becomes "03".
            item = new Integer(month + 100 + 1);
            values[1] = item.toString().substring(1);

            // The same trick pads the day, so a day of 5 gives 105, which becomes "05".
            item = new Integer(monthday + 100);
            values[2] = item.toString().substring(1);

            str = String.format(format, (Object[])values);
            mCalendar.set(year, month, monthday);
        }else{
            final TimeZone timezoneUTC = TimeZone.getTimeZone("UTC");
            final TimeZone timezone = TimeZone.getTimeZone(
                    Time.getCurrentTimezone());
            Calendar calendar2 = Calendar.getInstance(timezone);
            calendar2.set(year, month, monthday);
            final long millonSecond = calendar2.getTimeInMillis();
            final int timeOffset = timezone.getOffset(millonSecond);
            Time time = new Time(timezone.getID());
            time.set(monthday, month, year);
            time.gmtoff = timeOffset / 1000;//millisec to sec
            
            str = time.format3339(false);
            mCalendar = calendar2;
        }
        return str;
    }

    /**
     * Last displayed or picked date; setValues replaces it with the parsed stored value, and
     * setDate resets it to the picked day in the default time zone.
     */
    private Calendar mCalendar = null;
    /**
     * Defaults are 1970, month 0 and day 1, where month is 0-based, so the picker opens on
     * January 1 when there is no date. A linked event date takes priority over the parsed value.
     */
    private void dataAction() {
       final Calendar cal = parseData(mDate);
       int year = 1970;
       int month = 0;
       int day = 1;
       if (cal != null){
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            day = cal.get(Calendar.DAY_OF_MONTH);
       }
       // Prefer the separately stored event date when present.
       if(mHtcEventData != null){
           year = mHtcEventData.year;
           month = mHtcEventData.month;
           day = mHtcEventData.day;
       }
       // A dialog that is already showing is dismissed first, then shown again: either newly
       // created, or reused with updateDate so it opens on the current date.
       if(mDateDialog != null && mDateDialog.isShowing()){
           mDateDialog.dismiss();
       }
       if(mDateDialog == null){
           // A failure during creation is swallowed, which leaves mDateDialog null, so nothing is
           // shown now and the next tap tries again.
           try {
               mDateDialog = createDatePickerDialog(year, month, day);
           }catch (Exception e) {
               mDateDialog = null;
           }
           if(mDateDialog != null) mDateDialog.show();
       }else{
           if(!mDateDialog.isShowing()){
               mDateDialog.show();
           }
           mDateDialog.updateDate(year, month, day);
       }
    }
    
    @Override
    public int getElementType() {
        return TYPE_GENERL;
    }
 
    @Override
    public void setEditorDispaly(EditorItemDisplay display) {
        
    }

    private HtcDatePickerDialog createDatePickerDialog(
            int year, int month, int monthDay){
        HtcDatePickerDialog dialog = new HtcDatePickerDialog(getContext(),
                new EditorDateSetListener(this),
                year, month, monthDay);
        return dialog;
    }
    
    
	/**
	 * Holds the editor only through a WeakReference, so an open dialog does not keep the view
	 * reachable.
	 */
	private static class EditorDateSetListener implements HtcDatePickerDialog.OnDateSetListener{
        WeakReference<DateEditorView> ref;
        public EditorDateSetListener(DateEditorView view){
            ref = new WeakReference<DateEditorView>(view);
        }
        @Override
        public void onDateSet(HtcDatePicker view, int year, int month, int monthDay) {
            final DateEditorView _view = ref.get();
            // Does nothing once the view has been collected; otherwise it forwards the picked date
            // together with the view's current state.
            if(_view != null) _view.setDate(year, month, monthDay, _view.mState);
        }
    }
	
    /**
     * Records the picked date in mHtcEventData so the next picker opens on it, then writes a
     * date-only RFC 3339 string into the kind's first field and redraws through rebuildValues. For
     * the two account types checked below, it also stores mCalendar's epoch millis as a decimal
     * string in column data12.
     */
    void setDate(final int year, final int month,
            final int monthday, EntityDelta state){
    	if(mHtcEventData == null){
    		mHtcEventData = new HtcEventData();
    	}
        mHtcEventData.year = year;
        mHtcEventData.month = month;
        mHtcEventData.day = monthday;
    	boolean isPutMillon = false;
    	final Calendar calendar = obtainCalendar(year, month, monthday, state);
    	final ValuesDelta values = state.getValues();
    	if(mCalendar == null){
    		mCalendar = Calendar.getInstance();
    	}
    	// clear() zeroes the time of day, so the millis written below mark local midnight of the
    	// picked day rather than the moment of picking.
    	mCalendar.clear();
    	mCalendar.setTimeZone(TimeZone.getDefault());
    	mCalendar.set(year, month, monthday);
    	
        String value;
    	String type = values.getAsString("account_type");
    	if(type != null && (
    			type.equals("com.htc.android.mail.eas")
    			|| type.equals("com.htc.android.pcsc")
    			)){
    		// Both branches build the same date-only string; the branch only decides whether
    		// millis are stored as well.
    		value = generateFormat3339DateString(calendar, state, false);
    		
    		isPutMillon = true;
    	}else{
    		value = generateFormat3339DateString(calendar, state, false);
    	}
    	
    	Iterator<EditField> fieldIterator = mKind.fieldList.iterator();
        if (fieldIterator.hasNext()) {
            EditField field = fieldIterator.next();
            String column = field.column;
            // onFieldChanged only writes the ContentValues; the display refresh comes from
            // rebuildValues at the end.
            onFieldChanged(column, value);
        }
    	
    	if(isPutMillon){
            long millons = mCalendar.getTimeInMillis();
            String str = new Long(millons).toString();
            onFieldChanged("data12", str);
    	}
        if(DEBUG){
        Log.v(TAG, "setDate mHtcEventData: " +   mHtcEventData+ " value:  "+value);
        }
        if(DEBUG && isPutMillon)Log.v(TAG, "put million: " + mCalendar.getTimeInMillis());
        // rebuildValues reparses the newly stored string, so the button then shows the picked
        // date.
        rebuildValues();
    }
    
    /**
     * Holder of a year, a 0-based month, a day and an epoch-millis value; toString prints the
     * month 1-based, so a month of 2 shows as 3.
     */
    private static class HtcEventData {
    	public int year;
    	public int month;
    	public int day;
    	public long millonSecond;
    	public String toString(){
    		return "[(" + millonSecond + ") " + year + "/" + (month + 1) + "/" + day + "]";
    	}
    }

    /**
     * Searches the state's event rows for the first one whose data3 equals this entry's _id. It
     * copies that row's data12, data13 and data14 into year, month and day, and data4 into millis.
     * A missing date part becomes -1 and missing millis become 0. Returns null when the entry has
     * no _id, the list is absent or nothing matches.
     */
    private HtcEventData obtainHtcEventData(ValuesDelta entry, EntityDelta state) {
    	HtcEventData _data = null;
    	int id = entry.getAsInteger("_id", new Integer("-1"));
    	if(id != -1){
    		ArrayList<ValuesDelta> eventList = state.getMimeEntries("vnd.android.cursor.item/htc_event_v2");
    		if(eventList != null){
    			for(ValuesDelta v: eventList){
    				if(v != null){
    					Long ref_obj = v.getAsLong("data3");
    					if(ref_obj != null){
    						long ref_id = ref_obj;
    						if(ref_id == id){
    							_data = new HtcEventData();
    					    	_data.year = v.getAsInteger("data12", new Integer("-1"));
    					    	_data.month = v.getAsInteger("data13", new Integer("-1"));
    					    	_data.day = v.getAsInteger("data14", new Integer("-1"));
    					    	Long obj = v.getAsLong("data4");
    					    	_data.millonSecond = obj == null ? 0 : obj;
    					    	break;
    					    }
    					}
    				}
    			}
    		}
    	}
    	return _data;
    }
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Dismissing on detach keeps the picker from outliving the view's window.
		if(mDateDialog != null && mDateDialog.isShowing()){
		    mDateDialog.dismiss();
		}
	}

    @Override
    public void requestFocusEditableView() {
        // Focus goes to the data button, the only editable part of this editor.
        if(mButton != null) mButton.requestFocus();
    }

    @Override
    public void setEditorMonitor(EditorMonitor monitor) {
        
    }
}
