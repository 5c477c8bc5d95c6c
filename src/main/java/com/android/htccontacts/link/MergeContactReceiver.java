/*
 * Responds to a merge-complete broadcast by removing the previous suggestion notification and
 * starting a background search for new link suggestions. The task first deletes
 * suggestion-exception rows that pair a contact with itself. It then asks the suggestion query
 * about each visible contact, leaving out ids listed as exceptions for that contact. If any new
 * suggestion is found, a notification is posted that opens the suggestion screen with the
 * collected ids. The same notification id 1 is cancelled in onReceive and reused when posting, so
 * only one such notification exists at a time.
 */
package com.android.htccontacts.link;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.HtcContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.android.htccontacts.R;
import com.android.htccontacts.util.LinkUtils;

import java.util.ArrayList;

public class MergeContactReceiver extends BroadcastReceiver {
    private static final String TAG = "MergeContactReceiver";
    private static final boolean DEBUG = true;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Log the event
        if (DEBUG) {
            Log.v(TAG, "Intent received: " + intent);
        }
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(1);

        // The queries run on a background thread; only onPostExecute touches the notification
        // manager on the main thread.
        MergeCompleteTask mTask = new MergeCompleteTask(context);
        mTask.execute(intent);
    }
    
    private static class MergeCompleteTask extends AsyncTask<Intent, Void, ReturnSuggests> {
        private final Context mContext;
        MergeCompleteTask(Context context) {
            mContext = context;
        }
        
        @Override
        protected ReturnSuggests doInBackground(Intent... params) {
            final Intent intent = params[0];
            final String action = intent.getAction();
           
            ReturnSuggests obj = null;
            // Any other action returns null, so no notification is posted.
            if (action.equals("android.intent.action.CONTACT_MERGE_COMPLETE")) {
                // Remove suggest exception records when source and target are the same.
                removeSamePair();
                // Query suggest for all contacts.
                obj = querySuggestForAllContacts();
            } 
            
            return obj;
        }
        
        @Override
        protected void onPostExecute(ReturnSuggests obj) {
            // Only a result with a positive count and a non-empty id list leads to a notification.
            if ((obj != null) && (obj.mCount > 0) && (obj.mContactsHasSuggest.size() > 0)){
                nofityFoundSuggest(obj);
            }
        }
           
        private void nofityFoundSuggest(ReturnSuggests obj) {
            NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if((obj.mCount > 0) && (obj.mContactsHasSuggest.size() > 0)){
                if(DEBUG){ Log.d(TAG, "-----------nofityFoundSuggest!" + obj.mCount);}

                CharSequence title = mContext.getResources().getString(R.string.htc_found_suggestion_title);
                CharSequence description = "";
    
                // The singular string is used for exactly one suggestion, and the plural string is
                // used for any other count.
                if (obj.mCount == 1) {
                    description = mContext.getResources().getString(R.string.htc_found_suggestion_description, obj.mCount);
                } else {
                    description = mContext.getResources().getString(R.string.htc_found_suggestions_description, obj.mCount);
                }        
                
                Notification notification = new Notification(R.drawable.stat_notify_link, "", System.currentTimeMillis());        
                // The notification opens the suggestion activity and passes the collected contact
                // ids as an extra.
                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, createShowSuggestIntent(obj.mContactsHasSuggest), Intent.FLAG_ACTIVITY_NEW_TASK);
                notification.setLatestEventInfo(mContext, title, description, pendingIntent); 
                nm.notify(1, notification);
            }
        }        
        
        private void removeSamePair() {
            final StringBuilder whereClause = new StringBuilder(); 
            whereClause.append("source_id");
            whereClause.append(" = ");
            whereClause.append("target_id");
            // The where clause compares two columns, so it removes every exception row whose
            // source and target are the same contact.
            mContext.getContentResolver().delete(
                    HtcContactsContract.SuggestException.CONTENT_URI,
                    whereClause.toString(),
                    null);
        }
        
        private ReturnSuggests querySuggestForAllContacts() {
            long startTime = System.currentTimeMillis();
            int count = 0;
            ArrayList<Integer> mContactsHasSuggest = new ArrayList<Integer>();
            
            final Cursor c = mContext.getContentResolver().query(
                        ContactsContract.Contacts.CONTENT_URI,
                        new String[] {ContactsContract.Contacts._ID},
                        ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 1 ",
                        null,
                        TextUtils.join(" COLLATE LOCALIZED ASC, ", new String[] {
                                ContactsContract.Contacts.DISPLAY_NAME}) + " COLLATE LOCALIZED ASC");
            
            if(c != null) {
                while (c.moveToNext()){
                   // Counts add up across contacts, and the shared list skips ids already added by
                   // earlier contacts.
                   count += querySuggest(mContactsHasSuggest, c.getLong(0));
                } 
                c.close();
            }
            
            long elapsedTime = System.currentTimeMillis() - startTime;
            Log.i(TAG, "Contact query suggestion complete: " + elapsedTime);
            
            ReturnSuggests obj = null;
            if (count > 0 && mContactsHasSuggest != null && mContactsHasSuggest.size() > 0) {
                obj = new ReturnSuggests();
                obj.mCount = count;
                obj.mContactsHasSuggest = mContactsHasSuggest;
            }
            return obj;
        }
  
        /**
         * Adds one group to the list: the contact's id, then each suggested id not already
         * present, then 0 as a terminator. The return value is the number of newly added ids, and
         * a non-positive id returns 0 at once.
         */
        private int querySuggest(ArrayList<Integer> mContactsHasSuggest, long id){
            int count = 0;
            
            if(id <= 0){
                return count;
            }

            final StringBuilder selection = new StringBuilder();
            selection.append("source_id");
            selection.append(" = ");
            selection.append(id);
            selection.append(" OR ");
            selection.append("target_id");
            selection.append(" = ");
            selection.append(id);

            final Cursor cs = mContext.getContentResolver().query(
                    HtcContactsContract.SuggestException.CONTENT_URI,
                    new String[] { "source_id", "target_id"}, selection.toString(), null, null);
            
            // Exclude the contact itself and every contact paired with it in the exception table
            selection.setLength(0);
            String args = "";
            selection.append("_id");
            selection.append(" NOT IN (");
            selection.append(id);
            selection.append(',');
            long sid;
            if(cs != null){ 
                if(cs.getCount() > 0){
                    while(cs.moveToNext()){
                        sid = cs.getLong(0);
                        // Each exception row holds the contact on one side; the other side is the
                        // id to exclude.
                        if (sid == id) { sid = cs.getLong(1); }
                        selection.append('?');
                        selection.append(',');
                        // Example: for id 5 with exception rows (5,7) and (9,5), the clause
                        // becomes "_id NOT IN (5,?,?" and args becomes "7:9:".
                        args += Long.toString(sid) + ":";
                    }
                }
                cs.close();
            }
            // Removes the trailing comma before closing the list, so with no exception rows the
            // clause is just "_id NOT IN (5)".
            selection.setLength(selection.length() - 1);
            selection.append(')');

            final Cursor c = mContext.getContentResolver().query(
                    LinkUtils.getJoinSuggestionsUri(null, id),
                    new String[] {"_id"}, 
                    selection.toString(), 
                    TextUtils.isEmpty(args) ? null : args.split(":"), 
                    null);
            
            if(c != null){
                if(c.getCount() > 0){
                    if(!mContactsHasSuggest.contains(id)){
                        mContactsHasSuggest.add((int)id);
                    }
                    while(c.moveToNext()){
                       if(!mContactsHasSuggest.contains((int)c.getLong(0))){
                           mContactsHasSuggest.add((int)c.getLong(0));
                           count++;
                       }
                    }
                    
                    // If every suggestion was already in the list, the contact id added for this
                    // group is removed again, and no 0 terminator is added.
                    if(count > 0){
                        mContactsHasSuggest.add(0);
                    }else{
                        mContactsHasSuggest.remove(mContactsHasSuggest.lastIndexOf((int)id));
                    }
                }
                c.close();
            }
            return count;
        }
        
        private Intent createShowSuggestIntent(ArrayList<Integer> IDArray){
            Intent mIntent = new Intent(Intent.ACTION_MAIN);
            // Addresses the suggestion activity by explicit package and class name, under the
            // extra key "contacts_has_suggest".
            mIntent.setClassName("com.android.htccontacts", "com.android.htccontacts.link.DisplaySuggestionActvity");
            mIntent.putIntegerArrayListExtra("contacts_has_suggest", IDArray);
            return mIntent;
        }
    } 
    
    /**
     * Result passed from doInBackground to onPostExecute: the total number of new suggestions and
     * the grouped id list.
     */
    private static class ReturnSuggests {
        public int mCount = 0;
        public ArrayList<Integer> mContactsHasSuggest = null;
        
        public ReturnSuggests() {
        }
    }
}
