/*
 * Shows an editable list of event and update notification settings: how many days of events to
 * show, two on/off switches, and a row that opens the system sync settings. onCreate starts
 * ConfigLoadingTask, which reads the current values from Settings.System off the main thread and,
 * when done, wraps them in a ConfigListAdapter attached to the list. Row clicks and the day-picker
 * dialog change only that in-memory ConfigValues object. The left button writes it back through
 * saveSettings and closes, and the right button closes without writing. Which rows exist, and at
 * which positions, is fixed by the static initializer when the class loads.
 */
package com.android.htccontacts.app;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.htccontacts.R;
import com.android.htccontacts.util.SNUtils;
import com.android.htccontacts.widget.HtcButtonFrameLayout;
import com.htc.util.contacts.BuildUtils;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;
import com.htc.widget.Title1;

import java.lang.ref.WeakReference;

public class ConfigUpdatesAndEventsActivity extends BaseListActivity implements View.OnClickListener {
    private static final String TAG = "ConfigUpdatesAndEventsActivity";
    private ConfigListAdapter mListAdapter = null;

    private static final int DIALOG_PICK_DAYS = 1000;
    private static final int EVENT_QUERY_1_DAY = 1;
    private static final int EVENT_QUERY_3_DAYS = 3;
    private static final int EVENT_QUERY_7_DAYS = 7;
    private static final int EVENT_QUERY_30_DAYS = 30;
    private static final int ENABLE_STATUS_ON = 1;
    private static final int ENABLE_STATUS_OFF = 0;
    private static final int ENABLE_STATUS_UNKNOWN = -1;

    /**
     * Row count and positions shared by the adapter and the click handlers; set once in the static
     * block below and not reassigned in this class.
     */
    private static int ITEM_COUNT;
    public static int POS_EVENT_DAY_SELECT;
    public static int POS_EVENT_NOTIFY;
    public static int POS_UPDATE_NOTIFY;
    public static int POS_SETTINGS;
    
    static{
    	// When the BuildUtils customization check is true, only the day row and the sync-settings
    	// row exist. POS_EVENT_NOTIFY and POS_UPDATE_NOTIFY then keep the int default 0, equal to
    	// POS_EVENT_DAY_SELECT, but each position test checks the day row first, so position 0
    	// still resolves to it.
    	if(BuildUtils.Customization.isSense1_5_1()){
    		ITEM_COUNT = 2;
    		POS_EVENT_DAY_SELECT = 0;
            POS_SETTINGS = 1;
    	}else{
    		ITEM_COUNT = 4;
    		POS_EVENT_DAY_SELECT = 0;
            POS_EVENT_NOTIFY = 1;
            POS_UPDATE_NOTIFY = 2;
            POS_SETTINGS = 3;
    	}
    }
    
    public ConfigUpdatesAndEventsActivity() {
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.common_confirm_list);
        Title1 title2 = (Title1) findViewById(com.htc.R.id.title_1);
        if (null != title2) {
            title2.setTitle1(R.string.title_settings);
        }
        // Button 1 saves and closes, and button 2 just closes; nothing reaches Settings.System
        // until button 1 is pressed.
        HtcButtonFrameLayout buttons = (HtcButtonFrameLayout) findViewById(R.id.ButtonLayout);
        View btnLeft = buttons.getButton1View();
        btnLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // mListAdapter stays null until the loading task finishes, so pressing this button
                // before then closes without saving.
                if (null != mListAdapter) {
                    mListAdapter.saveSettings();
                }
                finish();
            }
        });
        View btnRight = buttons.getButton2View();
        btnRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        }); 
        // The list has no adapter until this task's onPostExecute runs on the main thread.
        ConfigLoadingTask task = new ConfigLoadingTask(this);
        task.execute();
    }
    
    @Override
    protected void onListItemClick(HtcListView l, View v, int position, long id) {
        // Always passes 0 as data. For the checkbox rows it is ignored and the value toggles, for
        // the settings row the sync settings open, and for the day row it selects the one-day
        // option.
        if (null != mListAdapter) {
            mListAdapter.doOnItemClicked(position, 0);
        }
    }

    /**
     * getView registers this listener on the day row's R.id.data button, so tapping that button
     * opens the day picker instead of going through onListItemClick.
     */
    public void onClick(View v) {
        if (R.id.data == v.getId()) {
            if (v instanceof Button) {
                // showDialog builds the dialog through onCreateDialog on first use and reuses that
                // instance on later calls.
                showDialog(DIALOG_PICK_DAYS);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret = null;
        if (DIALOG_PICK_DAYS == id) {
            HtcAlertDialog.Builder build = new HtcAlertDialog.Builder(this);
            build.setTitle(R.string.show_events_in_x_days);
            // The index passed to doOnItemClicked is the position in this array, so the order must
            // match the mapping there: 0 is 1 day, 1 is 3, 2 is 7, and 3 is 30.
            build.setItems(
                    new CharSequence[] { getString(R.string.event_within_1_day), getString(R.string.event_within_3_days), 
                    getString(R.string.event_within_7_days), getString(R.string.event_within_30_days),}, 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (null != mListAdapter) {
                                mListAdapter.doOnItemClicked(POS_EVENT_DAY_SELECT, which);
                            }
                        }
                    });
            // Both buttons have empty handlers, so they change no values. A choice from the list
            // has already been applied by then, so the negative button does not revert it.
            build.setPositiveButton(R.string.yesButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                   
                }
            });
            build.setNegativeButton(R.string.noButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                   
                }
            });
            ret = build.create();
        } else {
            ret = super.onCreateDialog(id);
        }
        return ret;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    /**
     * In-memory copy of the three stored settings. The loader fills it and the adapter edits it
     * until saveSettings writes it back; the field defaults remain only if the task never performs
     * its reads.
     */
    private static class ConfigValues {
        public int isEventEnabled = ENABLE_STATUS_UNKNOWN;
        public int isUpdateEnabled = ENABLE_STATUS_UNKNOWN;
        public int eventQueryDays = EVENT_QUERY_3_DAYS;

        public ConfigValues() {
        }
    }

    /**
     * Renders rows from the ConfigValues it is given and applies row and dialog clicks to that
     * same object, so the view and the pending edits always share one source.
     */
    private class ConfigListAdapter extends BaseAdapter {
        private static final int VIEW_TYPE_DROP_DOWN = 0;
        private static final int VIEW_TYPE_CHECK_BOX = 1;
        private static final int VIEW_TYPE_TEXT = 2;
        /**
         * Three row layouts are used (drop-down, checkbox, text), so the list hands getView only
         * recycled views of the same kind.
         */
        private static final int VIEW_COUNT = 3;
        private ConfigValues mConfigValues;
        private LayoutInflater mInflater = null;

        public ConfigListAdapter(ConfigValues config) {
            mConfigValues = config;
            mInflater = getLayoutInflater();
        }

        @Override
        public int getItemViewType(int position) {
            // Positions that match no known row fall back to the drop-down type.
            int  ret = VIEW_TYPE_DROP_DOWN;
            if(POS_EVENT_DAY_SELECT == position) {
                ret = VIEW_TYPE_DROP_DOWN;
            } else if (POS_EVENT_NOTIFY == position || POS_UPDATE_NOTIFY == position) {
                ret = VIEW_TYPE_CHECK_BOX;
            } else if (POS_SETTINGS == position) {
                ret = VIEW_TYPE_TEXT;
            }
            return ret;
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_COUNT;
        }

        public int getCount() {
            return ITEM_COUNT;
        }

        /**
         * Returns the boxed raw value for the three editable rows, and null for the settings row
         * or any other position.
         */
        public Object getItem(int position) {
            Object ret = null;
            if (POS_EVENT_DAY_SELECT == position) {
                ret = new Integer(mConfigValues.eventQueryDays);
            } else if (POS_EVENT_NOTIFY == position) {
                ret = new Integer(mConfigValues.isEventEnabled);
            } else if (POS_UPDATE_NOTIFY == position) {
                ret = new Integer(mConfigValues.isUpdateEnabled);
            }
            return ret;
        }

        public long getItemId(int position) {
            // All rows report id 0.
            return 0L;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View ret = convertView;
            if (POS_EVENT_DAY_SELECT == position) {
                Button btn = null;
                // The click listener is attached only when inflating. A recycled view of this type
                // already carries it, so only the button lookup is repeated below.
                if (null == ret) {
                    ret = mInflater.inflate(R.layout.htc_contact_entry_dropdown_box, parent, false);
                    btn = (Button) ret.findViewById(R.id.data);
                    btn.setOnClickListener(ConfigUpdatesAndEventsActivity.this);
                }

                TextView label = (TextView) ret.findViewById(R.id.label);
                if (null != label) {
                    label.setText(R.string.show_events_in_x_days);
                }
                if (null == btn) {
                    btn = (Button) ret.findViewById(R.id.data);
                }
                if (null != btn) {
                    // Stored values that match no case, such as 5, display the 3-day label, while
                    // mConfigValues keeps the stored number until the user picks another.
                    switch (mConfigValues.eventQueryDays) {
                    case EVENT_QUERY_1_DAY:
                        btn.setText(R.string.event_within_1_day);
                        break;
                    case EVENT_QUERY_3_DAYS:
                        btn.setText(R.string.event_within_3_days);
                        break;
                    case EVENT_QUERY_7_DAYS:
                        btn.setText(R.string.event_within_7_days);
                        break;
                    case EVENT_QUERY_30_DAYS:
                        btn.setText(R.string.event_within_30_days);
                        break;
                    default:
                        btn.setText(R.string.event_within_3_days);
                        break;
                    }
                }
            } else if (POS_EVENT_NOTIFY == position || POS_UPDATE_NOTIFY == position) {
                if (null == ret) {
                    ret = mInflater.inflate(com.htc.R.layout.htc_list_item_text_checkbox, parent, false);
                }
                TextView label = (TextView) ret.findViewById(com.htc.R.id.txt_1x1);
                CheckBox check = (CheckBox) ret.findViewById(com.htc.R.id.chk_1x1);
                check.setVisibility(View.VISIBLE);
                if (POS_EVENT_NOTIFY == position) {
                    label.setText(R.string.une_notification_event);
                    // Only ENABLE_STATUS_ON shows as checked; 0, -1 or any other stored number
                    // shows unchecked.
                    if (ENABLE_STATUS_ON == mConfigValues.isEventEnabled) {
                        check.setChecked(true);
                    } else {
                        check.setChecked(false);
                    }
                } else if (POS_UPDATE_NOTIFY == position) {
                    label.setText(R.string.une_notification_update);
                    if (ENABLE_STATUS_ON == mConfigValues.isUpdateEnabled) {
                        check.setChecked(true);
                    } else {
                        check.setChecked(false);
                    }
                }
            } else if (POS_SETTINGS == position) {
                if (null == ret) {
                    ret = mInflater.inflate(com.htc.R.layout.htc_list_item_1text, parent, false);
                }
                TextView label = (TextView) ret.findViewById(com.htc.R.id.txt_1x1);
                label.setText(R.string.account_sync_settings);
            }
            return ret;
        }

        /**
         * data matters only for the day row, where it is the dialog item index. Values outside
         * 0..3 leave the day count unchanged but still refresh the list.
         */
        public void doOnItemClicked(int position, int data) {
            if (null != mConfigValues) {
                if (POS_EVENT_DAY_SELECT == position) {
                    if (0 == data) {
                        mConfigValues.eventQueryDays = EVENT_QUERY_1_DAY;
                    } else if (1 == data) {
                        mConfigValues.eventQueryDays = EVENT_QUERY_3_DAYS;
                    } else if (2 == data) {
                        mConfigValues.eventQueryDays = EVENT_QUERY_7_DAYS;
                    } else if (3 == data) {
                        mConfigValues.eventQueryDays = EVENT_QUERY_30_DAYS;
                    }
                } else if (POS_EVENT_NOTIFY == position) {
                    // Anything but ON counts as off when toggling, so -1 or another stored number
                    // becomes ON on the first click.
                    if (ENABLE_STATUS_ON == mConfigValues.isEventEnabled) {
                        mConfigValues.isEventEnabled = ENABLE_STATUS_OFF;
                    } else {
                        mConfigValues.isEventEnabled = ENABLE_STATUS_ON;
                    }
                } else if (POS_UPDATE_NOTIFY == position) {
                    if (ENABLE_STATUS_ON == mConfigValues.isUpdateEnabled) {
                        mConfigValues.isUpdateEnabled = ENABLE_STATUS_OFF;
                    } else {
                        mConfigValues.isUpdateEnabled = ENABLE_STATUS_ON;
                    }
                } else if (POS_SETTINGS == position) {
                	// Opening system sync settings changes no value, so the method returns before
                	// notifyDataSetChanged.
                	Intent settings = new Intent("android.settings.SYNC_SETTINGS");
                    startActivity(settings);
                    return;
                }
                // Redraws the rows so the button label and checkboxes reflect the new values.
                notifyDataSetChanged();
            }
        }

        /**
         * Writes all three values, changed or not. It is reached only from button 1, after loading
         * has created this adapter.
         */
        public void saveSettings() {
            ContentResolver cr = getContentResolver();
            android.provider.Settings.System.putInt(cr, "une_event", mConfigValues.isEventEnabled);
            android.provider.Settings.System.putInt(cr, "une_update", mConfigValues.isUpdateEnabled);
            android.provider.Settings.System.putInt(cr, "show_events_within_days", mConfigValues.eventQueryDays);
            SNUtils.setEventDaysTimeSettingsDirty(ConfigUpdatesAndEventsActivity.this);
        }
    }

    private class ConfigLoadingTask extends AsyncTask<Void, Void, ConfigValues> 
    {
        /**
         * Holds the activity weakly. If it has been collected, doInBackground returns null and
         * onPostExecute installs no adapter.
         */
        private WeakReference<Context>  mRefContext;
        public ConfigLoadingTask(Context ctx) {
            mRefContext = new WeakReference<Context>(ctx);
        }

        @Override
        public ConfigValues doInBackground(Void... params) {
            ConfigValues ret = null;
            Context ctx = mRefContext.get();
            if (null != ctx) {
                ret = new ConfigValues();
                ContentResolver cr = ctx.getContentResolver();
                // Missing keys read as 0 (off) for the two switches and 3 for the day range, so
                // after loading, ENABLE_STATUS_UNKNOWN appears only if -1 is stored.
                ret.isEventEnabled = android.provider.Settings.System.getInt(cr, "une_event", 0);
                ret.isUpdateEnabled = android.provider.Settings.System.getInt(cr, "une_update", 0);
                ret.eventQueryDays = android.provider.Settings.System.getInt(cr, "show_events_within_days",
                        EVENT_QUERY_3_DAYS);
            }
            return ret;
        }

        @Override
        protected void onPostExecute(ConfigValues result) {
            super.onPostExecute(result);
            if (null != result) {
                // Runs on the main thread, and this assignment is what enables saving, list clicks
                // and the day picker.
                mListAdapter = new ConfigListAdapter(result);
                getListView().setAdapter(mListAdapter);
            }
        }
    }
}
