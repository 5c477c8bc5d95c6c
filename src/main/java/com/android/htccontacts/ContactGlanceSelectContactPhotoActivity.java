/*
 * Lets the user choose how to set the photo of one contact named by the launching Intent's data
 * URI: from an album picker with cropping, from the camera, or through the default row, which ends
 * with RESULT_OK and writes no photo. setupListView builds the rows and records each row's
 * position in the nm fields, and onListItemClick maps a tapped position back to an action. The
 * album and camera actions start other activities. onActivityResult turns the returned bitmap or
 * JPEG bytes into a photo written through LinkUtils for the contact id in mUri, then finishes with
 * RESULT_OK. A missing URI ends the Activity in onCreate, and Cancel ends it with RESULT_CANCELED.
 */
package com.android.htccontacts;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.HtcUnionContact;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SimpleAdapter;

import com.android.htccontacts.app.BaseListActivity;
import com.android.htccontacts.util.ContactsUtils;
import com.android.htccontacts.util.LinkUtils;
import com.android.htccontacts.util.SNUtils;
import com.android.htccontacts.widget.HtcButtonFrameLayout;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;
import com.htc.widget.Title1;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public class ContactGlanceSelectContactPhotoActivity extends BaseListActivity {
	/**
	 * Log tag used by every log call in this class.
	 */
	public static String TAG = "ContactGlanceSelectContactPhotoActivity";
	
	/**
	 * Action used to launch the album picker when bHTCAlbumPickContactPhoto is true; the Intent
	 * still carries the image type and the crop extras set in fromAlbum.
	 */
	public static final String ACTION_PICK_ITEM = "com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS";
	
	/**
	 * Picks the album action above or the generic ACTION_GET_CONTENT picker, and with it the
	 * request code, so onActivityResult can tell the two picker results apart. It is static, so a
	 * change applies to every instance.
	 */
	public static boolean bHTCAlbumPickContactPhoto = true;
	
	/**
	 * Request codes passed to startActivityForResult. onActivityResult switches on them, so each
	 * must stay distinct.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 101;
	private static final int CROP_ITEM_REQ = 102;
	
	private static final int REQUEST_CODE_TAKE_PICTURE = 103;
	/**
	 * Same value as the literal 104 used by fromFacebook and onActivityResult, so the login round
	 * trip depends on all three matching.
	 */
	private static final int FACEBOOK_LOGIN = 104;
	
	private static final boolean bHideFacebook = true;
	
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // Must be requested before setContentView, or the window feature call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.htc_contact_glance_selectcontactphoto_activity);
        
        // The title view may be absent from the layout, hence the null check.
        Title1 titleLayout = (Title1) findViewById(com.htc.R.id.title_1);
        if (titleLayout != null) {            
            titleLayout.setTitle1(R.string.htc_select_contact_photo);
        }
        
        // The frame's first button acts as Cancel.
        HtcButtonFrameLayout buttonLayout = (HtcButtonFrameLayout) findViewById(R.id.ButtonLayout);
        Button buttonCancel = ((Button)buttonLayout.getButton1View());
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        
        // The list is built before the URI is checked, so it is filled even when onCreate then
        // finishes.
        setupListView();
        
     // resolve intent
        Intent intent = getIntent();
        if ( intent != null ) {
        	mUri = intent.getData();
        	if ( mUri != null ) {
        		// ContentUris.parseId reads the last path segment as a number, so only that id
        		// survives. A data URI ending in "/42" becomes Contacts.CONTENT_URI plus "/42",
        		// whatever authority or path it had before. A non-numeric last segment makes
        		// parseId throw.
        		String id = "" + ContentUris.parseId(mUri);
        		mUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
        	}
        	
        	if ( mUri != null ) {
        		Log.d( TAG, "onCreate mUri " + mUri.toString() );
        	}
        }
        
        // finish() does not return from onCreate; it only schedules the end.
        if ( mUri == null ) {
        	Log.w( TAG, "onCreate mUri null, finish self" );
        	finish();
        }
        
    }
    
    @Override
    protected void onListItemClick(HtcListView l, View v, int position, long id) {
        // The nm fields hold -1 for rows not in the list. List positions start at 0, so an absent
        // row can never match.
        if ( position == nmFacebook ) {
            fromFacebook();
        } else if ( position == nmCamera ) {
            fromCamera();
        } else if ( position == nmAlbum ) {
            fromAlbum();
        } else if ( position == nmDefault ) {
            fromDefault();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The login result is judged only by its "isLogin" extra, whatever the result code. A null
        // Intent or a false flag does nothing and leaves the Activity open.
        if ( 104 == requestCode ) {     // facebook login
            if ( data != null ) {
                boolean bLogin = data.getBooleanExtra( "isLogin", false );
                Log.d( TAG, "onActivityResult FACEBOOK_LOGIN bLogin " + bLogin );
                if ( bLogin ) {
                    getFacebookPhoto();
                }
            }
        } else {
            // Other request codes act only on RESULT_OK. A cancelled picker or camera leaves this
            // screen open so the user can choose again.
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                case PHOTO_PICKED_WITH_DATA: {
                    // The generic picker path reads the bitmap from the extras Bundle under
                    // "data", the key fromAlbum asked for with "return-data".
                    final Bundle extras = data.getExtras();
                    if (extras != null) {
                        final Bitmap photo = extras.getParcelable("data");
                        if (photo != null) {
                            // The contact id is taken back out of mUri, which onCreate rebuilt as
                            // Contacts.CONTENT_URI plus the id. The bitmap is recycled right after
                            // the write and must not be used past this call.
                            LinkUtils.replaceContactPhotoForContact(this, photo, ContentUris.parseId(mUri));
                            photo.recycle();
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            Log.i(TAG, "Already has photo id!");
                        }
                    }

                    break;
                }
                // Same flow for the album picker, reading "data" straight off the Intent.
                case CROP_ITEM_REQ: {
                    if (data != null) {
                        final Bitmap photo = (Bitmap) data.getParcelableExtra("data");

                        if (photo != null) {
                            LinkUtils.replaceContactPhotoForContact(this, photo, ContentUris.parseId(mUri));
                            photo.recycle();
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            Log.i(TAG, "Already has photo id!");
                        }
                    }
                }
                    break;
                case REQUEST_CODE_TAKE_PICTURE:
                    // A camera result with no Intent ends the Activity as cancelled, while a
                    // picker result with no photo leaves it open.
                    if ( data == null ) {
                    	setResult(RESULT_CANCELED);
                        finish();
                        break;
                    }
                    activityResultCamera(data);
                    break;
                    
                }
            }
        }
    }
    
    /**
     * Turns the camera's JPEG bytes into a contact photo. The bytes are decoded with a 300 by 300
     * target and then center-cropped to 300, matching the 300 by 300 output that fromAlbum asks
     * the crop for. Every path ends the Activity: RESULT_OK after the write, or RESULT_CANCELED
     * when the Intent, the bytes or the bitmap is null.
     */
    void activityResultCamera(Intent data) {
        if ( data == null ) {
        	setResult(RESULT_CANCELED);
            finish();
            return;
        }
        
        // The image must arrive as raw bytes under "jpeg_data"; a result carrying the picture any
        // other way counts as no photo.
        byte[] bytearrJpegData = data.getByteArrayExtra("jpeg_data");
        if ( bytearrJpegData == null ) {
            Log.w( TAG, "activityResultCamera bytearrJpegData null" );
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        
        Bitmap bitmapRetPhoto = HtcUnionContact.ContactUtils.getScaledBitmap(bytearrJpegData, 300, 300);
        bitmapRetPhoto = ContactsUtils.getCenterCropBitmap(bitmapRetPhoto, 300);
        if ( bitmapRetPhoto != null ) {
            Log.d( TAG, "activityResultCamera bitmapRetPhoto w h: " + bitmapRetPhoto.getWidth() + " " + bitmapRetPhoto.getHeight() );
            Log.d( TAG, "activityResultCamera bitmapRetPhoto w h: " + bitmapRetPhoto.getWidth() + " " + bitmapRetPhoto.getHeight() );
            LinkUtils.replaceContactPhotoForContact(this, bitmapRetPhoto, ContentUris.parseId(mUri));
            bitmapRetPhoto.recycle();
            setResult(RESULT_OK);
            finish();
        } else {
        	Log.w( TAG, "activityResultCamera bitmapRetPhoto null" );
        	setResult(RESULT_CANCELED);
            finish();
        }
        
    }
    
    /**
     * Opens the social network account manager and then the login screen. The login result comes
     * back to onActivityResult under request code 104, which calls getFacebookPhoto when "isLogin"
     * is true.
     */
    private void fromFacebook() {
        boolean bLogin = false;
        if ( !bLogin ) {
            // go to facebook login page
            SNUtils.launchAccountManager(this, "facebook");
            
            Intent intent = new Intent();
            intent.setClassName("com.htc.socialnetwork.accountmanager", "com.htc.socialnetwork.accountmanager.Facebook_login");
            startActivityForResult(intent, 104);
        } else {
            getFacebookPhoto();
        }
    }
    
    private void getFacebookPhoto() {
        Log.d( TAG, "getFacebookPhoto" );
    }
    
    /**
     * Asks the picker for a 1:1 crop with 300 by 300 output, returned as a bitmap in the result
     * through "return-data". onActivityResult can then store the photo without reading a file.
     */
    private void fromAlbum() {
        Log.d( TAG, "fromAlbum" );
        
        Intent intent;
        if ( bHTCAlbumPickContactPhoto ) {
            intent = new Intent(ACTION_PICK_ITEM);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        }
        intent.setType("image/*");
        // Crop
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", true);
        
        // The request code follows the same flag as the action.
        try {
            if ( bHTCAlbumPickContactPhoto ) {
                startActivityForResult(intent, CROP_ITEM_REQ);
            } else {
                startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
            }
        } catch (ActivityNotFoundException e) {
            new HtcAlertDialog.Builder(this)
            .setTitle(R.string.errorDialogTitle)
            .setMessage(R.string.photoPickerNotFoundText)
            .setPositiveButton(R.string.okButtonText, null)
            .show();
        }
    }
    
    /**
     * The capture Intent sets no output location. The result is read from its "jpeg_data" extra in
     * activityResultCamera.
     */
    private void fromCamera() {
        Log.d( TAG, "fromCamera" );
        
        Intent intentCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentCapture.putExtra("RequestedFrom", "contacts");
        startActivityForResult(intentCapture, REQUEST_CODE_TAKE_PICTURE);
    }
    
    /**
     * Ends with RESULT_OK but writes no photo, so the caller cannot tell this case from a stored
     * photo by the result code alone.
     */
    private void fromDefault() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Contact URI set in onCreate from the launching Intent's data; every photo write takes its id
     * from here.
     */
    private Uri mUri;
    /**
     * List positions of the rows, set in setupListView; -1 means the row was not added.
     */
    private int nmFacebook;
    private int nmCamera;
    private int nmAlbum;
    private int nmDefault;
    
    /**
     * Rebuilds the choice rows and their positions. Rows go in the order album, camera, default,
     * and the album row exists only while external storage is mounted. Mounted gives album 0,
     * camera 1 and default 2. Unmounted gives camera 0 and default 1, and leaves nmAlbum at -1.
     */
    private void setupListView() {
        ArrayList<HashMap<String,String>> listWhich = new ArrayList<HashMap<String,String>>();
        
        Resources res = getResources();
        
        // default
        nmDefault = -1;
        // Every position is reset to -1 first, so a row that is left out keeps no index from an
        // earlier call.
        nmAlbum = -1;
        nmCamera = -1;
        nmFacebook = -1;
        

        // album
        boolean bMediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if ( bMediaMounted ) {
            HashMap<String,String> mapAlbum = new HashMap<String, String>();
            mapAlbum.put("which", res.getString(R.string.htc_select_contact_photo_album));
            // The icon id is stored as text because SimpleAdapter binds each map value as a
            // string; for an ImageView target it treats a numeric string as a resource id.
            mapAlbum.put("whichIcon", new Integer(com.htc.R.drawable.common_icon_default_album).toString());
            listWhich.add(mapAlbum);
        }
        
        // camera
        HashMap<String,String> mapCamera = new HashMap<String, String>();
        mapCamera.put("which", res.getString(R.string.htc_select_contact_photo_camera));
        mapCamera.put("whichIcon", new Integer(com.htc.R.drawable.common_icon_default_camera).toString());
        listWhich.add(mapCamera);
        
        // default
        HashMap<String,String> mapDefault = new HashMap<String, String>();
        mapDefault.put("which", res.getString(R.string.htc_select_contact_photo_default));
        mapDefault.put("whichIcon", new Integer(com.htc.R.drawable.common_icon_default_avatar).toString());
        listWhich.add(mapDefault);
        
        // "which" binds to the label view and "whichIcon" to the icon view, pairing the two arrays
        // by order.
        SimpleAdapter adapter = new SimpleAdapter(this, listWhich,
                R.layout.htc_contact_select_contact_photo_item,
                new String[] { "which", "whichIcon" }, new int[] { R.id.select_photo_which, R.id.select_photo_icon } );
        setListAdapter(adapter);
        
        // Each row's label is compared with the resource strings to map it back to its option; the
        // first matching branch wins.
        int nCount = listWhich.size();
        for ( int i=0; i<nCount; i++ ) {
            String s = listWhich.get(i).get("which");
            if ( s.equals( res.getString(R.string.htc_select_contact_photo_facebook) ) ) {
                nmFacebook = i;
            } else if ( s.equals( res.getString(R.string.htc_select_contact_photo_camera) ) ) {
                nmCamera = i;
            } else if ( s.equals( res.getString(R.string.htc_select_contact_photo_album) ) ) {
                nmAlbum = i;
            } else if ( s.equals( res.getString(R.string.htc_select_contact_photo_default) ) ) {
                nmDefault = i;
            }
        }
    }

}
