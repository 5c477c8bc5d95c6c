/*
 * Opens a contact's social-network profile on a background thread while a cancellable progress
 * dialog is shown. The task takes a type string and a user id. onPreExecute shows the dialog.
 * doInBackground checks that a specific package is installed, looks up the user's name and icon
 * URL through the User content provider, and starts a profile-view activity. onPostExecute
 * dismisses the dialog. The context is held weakly, so each phase skips its context work once the
 * context has been collected.
 */
package com.android.htccontacts.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.android.htccontacts.R;
import com.htc.socialnetwork.User;

import java.lang.ref.WeakReference;

public final class AsyncTaskUtils{

	public static class OpenFriendStreamProfileTask extends AsyncTask<Object, Void, Void>
    {
        private ProgressDialog mProgress;
        /**
         * A weak reference means the task does not keep an activity alive, so every use must
         * handle get() returning null.
         */
        private WeakReference<Context> mRefContext;
        
        public OpenFriendStreamProfileTask( Context context ){
            // A null context is rejected here because later it would only show up as a silent
            // no-op.
            if( context == null )
                throw new IllegalArgumentException( "Context cannot be null !!" );
            mRefContext = new WeakReference<Context>( context );
        }
        
        /**
         * Hook for the not-found cases, which are a null type or id, or no matching user row. It
         * is empty here, so those cases give no feedback unless a subclass overrides it.
         */
        public void showNotFoundToast(){
            // do nothing here
        }
        
        @Override
        public void onPreExecute(){
            final Context context = mRefContext.get();
            if( context != null )
                mProgress = ProgressDialog.show( context, "", context.getString( R.string.content_loading ), true, true, new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel( DialogInterface dialog ){
                        OpenFriendStreamProfileTask.this.cancel( true );
                    }
                });
        }
        
        @Override
        public void onPostExecute( Void result ){
            // mProgress stays null when the context was already gone in onPreExecute.
            if( mProgress != null ){
                mProgress.dismiss();
                Log.i("blah", "progress dialog dismiss");
            }
        }
        
        @Override
        public Void doInBackground( Object ...params ){
            // Expects exactly two String arguments, as in execute(type, userId). Any other count,
            // or a non-String argument, throws on the worker thread.
            if( 2 != params.length )
                throw new IllegalArgumentException( "Incorrect number of parameters !!" );
            if( !( params[0] instanceof String ) || !( params[1] instanceof String ) )
                throw new IllegalArgumentException( "Incorrect paramter type, must be String for both" );
            // obtain type and user id
            final String type = (String)params[0];
            final String userid = (String)params[1];
            if( null == type || null == userid )
                showNotFoundToast();
            else{
                final Context context = mRefContext.get();
                if( context != null ){
                    final PackageManager pm = context.getPackageManager();
                    try{
                        // check if user has installed htc friend stream
                        pm.getPackageGids( "com.htc.friendstream" );
                        // Only the first row returned for the matching user_id is used.
                        final Cursor cursor = context.getContentResolver().query( User.CONTENT_URI, new String[]{ "user_name", "buddy_icon_url" }, "user_id=?", new String[]{ userid }, null );
                        if( cursor != null ){
                            try{
                                final int idxUsername = cursor.getColumnIndexOrThrow( "user_name" );
                                final int idxBuddyIcon = cursor.getColumnIndexOrThrow( "buddy_icon_url" );
                                if( cursor.moveToFirst() ){
                                    final String username = cursor.getString( idxUsername );
                                    final String buddyiconurl = cursor.getString( idxBuddyIcon );
                                    // go to profile page in HTC Friend Stream
                                    final Intent intent = new Intent( "com.htc.socialnetwork.facebook.VIEW_PROFILE" );
                                    intent.putExtra( "com.facebook.theusername", username );
                                    intent.putExtra( "com.facebook.theuserid", userid );
                                    intent.putExtra( "com.facebook.theusericon", buddyiconurl );
                                    context.startActivity( intent );
                                }else{
                                    showNotFoundToast();
                                }
                            }finally{
                                // The cursor is closed in finally so it is released even when
                                // getColumnIndexOrThrow throws for a missing column.
                                cursor.close();
                            }
                        }
                    }catch( PackageManager.NameNotFoundException e ){
                        // When the package is not installed, the user id is handed to
                        // SNUtils.OpenBrowser2FacebookProfile instead.
                        SNUtils.OpenBrowser2FacebookProfile( context, userid );
                    }
                }
            }
            return null;
        }
    }
}
