/*
 * Fetches and submits device profile and capability data over HTTP on a private background thread,
 * and reports outcomes as empty messages to a handler supplied by the caller. Callers post a REQ
 * code to the handler from getHandler(). WorkingHandler runs the matching method on the worker
 * looper, which builds a URL from the root URI and IMEI and sends a GET or PUT through the shared
 * HttpClient. A 200 body is parsed with XmlPullParser into mMyPhonebook, then the matching RES or
 * FAILED code goes to the registered handler. Set the root URI and IMEI before posting, since each
 * request reads them when it runs; parsed results and mLastResponseStatus are written on the
 * worker thread and returned live by the getters.
 */
package com.android.htccontacts.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class TMOClient {
	static final String LOG_TAG = "TMOClient";
	/**
	 * Element names. The serializer writes them exactly as given, while the parsers compare with
	 * equalsIgnoreCase, so a response tag such as MYPHONEBOOK still matches.
	 */
	static final String TAG_tmoclient = "tmoclient";
	static final String TAG_version = "version";
	static final String TAG_capabilities = "capabilities";
	static final String TAG_icon_formats_supported = "icon_formats_supported";
	static final String TAG_icon_format = "icon_format";
	static final String TAG_namespace = "http://www.t-mobile.net/tmoclient/capabilities";
	static final String TAG_service_supported = "service_supported";
	static final String TAG_MyPhonebook = "MyPhonebook";
	static final String TAG_MyGroups = "MyGroups";
	static final String TAG_grp_icon_max_size = "grp_icon_max_size";
	static final String TAG_ti_icon_max_size = "ti_icon_max_size";
	static final String TAG_SNCdata = "SNCdata";
	static final String TAG_snc_icon_max_size = "snc_icon_max_size";
	
	static final String TAG_nabProvisioningStatus = "nabProvisioningStatus";
	static final String TAG_CmtUiSubscribed = "CmtUiSubscribed";
	static final String TAG_userInputData = "userInputData";
	static final String TAG_syncEnabledUserInfo = "syncEnabledUserInfo";
	static final String TAG_syncEnabled = "syncEnabled";
	static final String TAG_CmtUiEnabled = "CmtUiEnabled";
	
	static final String TAG_id = "id";
	static final String TAG_name = "name";
	static final String TAG_url = "url";
	static final String TAG_type = "type";
	static final String TAG_priority = "priority";
	static final String TAG_grp_icon = "grp_icon";
	static final String TAG_grp_icon_size = "grp_icon_size";
	static final String TAG_grp_icon_format = "grp_icon_format";
	
	static final String TAG_profile = "profile";
	static final String TAG_Group = "Group";
	static final String TAG_Element = "Element";
	static final String TAG_icon = "icon";
	static final String TAG_icon_size = "icon_size";
	static final String TAG_max_size = "max_size";
	static final String TAG_ti_icon = "ti_icon";
	static final String TAG_ti_icon_size = "ti_icon_size";
	static final String TAG_ti_icon_format = "ti_icon_format";
	
	/**
	 * X_TMO_IMEI carries mIMEI as a header on every request; XCAP_AUID_DCS is the path segment of
	 * the capabilities PUT and XCAP_AUID_PMS that of the profile GETs.
	 */
	static final String X_TMO_TID = "x-tmo-tid";
	static final String X_TMO_IMEI = "x-tmo-imei";
	static final String XCAP_AUID_PMS = "tmo_pms";
	static final String XCAP_AUID_DCS = "tmo_dcs";
	static final String XCAP_AUID_CDMA = "tmo_cdms";
	static final String TAG_encoding = "encoding";
	/**
	 * Codes come in triples. REQ codes are posted by callers to getHandler() and dispatched by
	 * WorkingHandler; RES and FAILED codes go back to the registered handler as empty messages
	 * with no payload.
	 */
	static final int MSG_SUBMIT_CAPABILITIES_REQ = 1;
	static final int MSG_SUBMIT_CAPABILITIES_RES = 2;
	static final int MSG_SUBMIT_CAPABILITIES_FAILED = 3;
	static final int MSG_RETRIEVE_PROFILE_REQ = 4;
	static final int MSG_RETRIEVE_PROFILE_RES = 5;
	static final int MSG_RETRIEVE_PROFILE_FAILED = 6;
	static final int MSG_RETRIEVE_PROFILE_MYPHONEBOOK_ONLY_REQ = 7;
	static final int MSG_RETRIEVE_PROFILE_MYPHONEBOOK_ONLY_RES = 8;
	static final int MSG_RETRIEVE_PROFILE_MYPHONEBOOK_ONLY_FAILED = 9;
	static final int MSG_RETRIEVE_PROFILE_MYGROUPS_ONLY_REQ = 10;
	static final int MSG_RETRIEVE_PROFILE_MYGROUPS_ONLY_RES = 11;
	static final int MSG_RETRIEVE_PROFILE_MYGROUPS_ONLY_FAILED = 12;
	static final int MSG_RETRIEVE_SNC_DATA_REQ = 13;
	static final int MSG_RETRIEVE_SNC_DATA_RES = 14;
	static final int MSG_RETRIEVE_SNC_DATA_FAILED = 15;
	static final int MSG_MODIFY_PROFILE_REQ = 16;
	static final int MSG_MODIFY_PROFILE_RES = 17;
	static final int MSG_MODIFY_PROFILE_FAILED = 18;

	/**
	 * Created in the constructor for each instance. All network and parsing work runs on this
	 * thread's looper, so requests are handled one at a time in the order they were posted.
	 */
	private HandlerThread mThread = null;
	private Handler mHandler = null;
	/**
	 * Receives outcome messages. It may be null, in which case requests still run and update state
	 * but report nothing.
	 */
	private Handler mRegisteredHandler = null;
	private HttpClient mHttpClient;
	private String mXCAP_ROOT_URI = "203.0.113.10:9006";
	/**
	 * Sent as the x-tmo-imei header on every request and also placed in the path of the
	 * capabilities PUT.
	 */
	private String mIMEI = "355195000000017";
	private Capabilities mCapabilities = new Capabilities();
	private MyPhonebook mMyPhonebook = new MyPhonebook();
	/**
	 * Returned as is by getMyGroups, so callers must handle null.
	 */
	private Group mMyGroups[] = null;
	private SNCData mSNCData = new SNCData();
	/**
	 * Status of the most recent response that arrived, whatever its code. A request that throws
	 * before any response leaves the previous value in place.
	 */
	private StatusLine mLastResponseStatus;
	/**
	 * Refreshed from Log.isLoggable at the start of every handled message, so debug output follows
	 * the current log level without recreating the client.
	 */
	private boolean mIsLogable = false;
	
	/**
	 * Values serialized into the capabilities PUT body. The defaults are what gets sent unless a
	 * caller changes the object from getCapabilities() before posting the request.
	 */
	public class Capabilities {
		String mVersion = "1.0";
		//Icon Format Support if icon is supported
		String[] mIcon_formats = null;
		boolean mMyPhoneBook_service_supported = false;
		boolean mMyGroups_service_supported = false;
		/**
		 * Written as decimal text, so the default 40 becomes
		 * <grp_icon_max_size>40</grp_icon_max_size>.
		 */
		int mMyGroups_grp_icon_max_size = 40;
		int mMyGroups_ti_icon_max_size = 20;
		boolean mSNCData_service_supported = false;
		int mSNC_icon_max_size = 20;
	}
	
	/**
	 * Filled in place by parseMyPhonebook. A field missing from a later response keeps its earlier
	 * value, while mUserInputData is replaced whenever a userInputData element is read.
	 */
	public class MyPhonebook {
		String mVersion = "1.0";
		boolean mNabProvisioningStatus = false;
		boolean mCmtUiSubscribed = false;
		UserInputData mUserInputData = null;
	}
	
	public class Group {
		String mId;
		String mName;
		String mType;
		int mPriority;
		String mGrp_icon;
		int mGrp_icon_size;
		String mGrp_icon_format;
		int mMax_size;
		String mTi_icon;
		int mTi_icon_size;
		String mTi_icon_format;
	}
	
	public class SNCData {
		String mId;
		String mUrl;
		String mName;
		String mIcon;
		int mIcon_size;
		String mIcon_format;
	}
	
	/**
	 * Built fresh by parseUserInputData for each userInputData element; a flag absent from that
	 * element stays false.
	 */
	public class UserInputData
	{
		boolean mSyncEnabledUserInfo = false;
		boolean mSyncEnabled = false;
		boolean mCmtUiEnabled = false;
	}
	
	/**
	 * Static, and returns false without reading any client state.
	 */
	public static boolean isMyPhonebookEnabled()
	{
		return false;
	}
	
	/**
	 * Starts the worker thread before asking for its looper, because HandlerThread.getLooper()
	 * waits until the started thread has prepared its looper.
	 */
	public TMOClient(Handler handler)
	{
		mRegisteredHandler = handler;
		if (mThread == null)
		{
			mThread = new HandlerThread("TMOClientThread", Process.THREAD_PRIORITY_BACKGROUND);
			mThread.start();
		}
		if (mHandler == null)
		{
			mHandler = new WorkingHandler(mThread.getLooper());
		}
		initHttpClient();
	}
	
	public Capabilities getCapabilities()
	{
		return mCapabilities;
	}
	
	/**
	 * Post the MSG_*_REQ codes here; WorkingHandler drops every other code.
	 */
	public Handler getHandler()
	{
		return mHandler;
	}

	/**
	 * Null until the first response has been received.
	 */
	public StatusLine getLastResponseStatus()
	{
		return mLastResponseStatus;
	}
	
	public MyPhonebook getMyPhonebook()
	{
		return mMyPhonebook;
	}
	
	public Group[] getMyGroups()
	{
		return mMyGroups;
	}
	
	public void setRootURI(String root_uri)
	{
		if (root_uri != null)
			mXCAP_ROOT_URI = root_uri;
	}
	
	public void setIMEI(String imei)
	{
		if (imei != null)
			mIMEI = imei;
	}

	/**
	 * Runs on the worker looper, so the blocking HTTP calls and the parsing never run on the
	 * caller's thread.
	 */
	private class WorkingHandler extends Handler {

		public WorkingHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			mIsLogable = Log.isLoggable(LOG_TAG, Log.DEBUG);
			int msgType = msg.what;
			// Only REQ codes are dispatched. RES, FAILED and unknown codes reach default and are
			// dropped.
			switch (msgType) {
			case MSG_SUBMIT_CAPABILITIES_REQ:
				TMOCPMsubmitCapabilitiesReq();
				break;
			case MSG_RETRIEVE_PROFILE_REQ:
				TMOCPMretrieveProfileReq();
				break;
			case MSG_RETRIEVE_PROFILE_MYPHONEBOOK_ONLY_REQ:
				TMOCPMretrieveProfileMyPhonebookReq();
				break;
			case MSG_RETRIEVE_PROFILE_MYGROUPS_ONLY_REQ:
				TMOCPMretrieveProfileMyGroupsReq();
				break;
			case MSG_RETRIEVE_SNC_DATA_REQ:
				TMOCPMretrieveSNCDataReq();
				break;
			case MSG_MODIFY_PROFILE_REQ:
				TMOCPMmodifyProfileReq();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * PUTs the serialized capabilities to the DCS path for this IMEI. Success means a 200 that
	 * also carried an entity; a 200 with no body, any other status or a network error all post
	 * FAILED. The response body is not read.
	 */
	private void TMOCPMsubmitCapabilitiesReq()
	{
		String url = "http://" + mXCAP_ROOT_URI + "/" + XCAP_AUID_DCS + "/users/" + mIMEI + "/index";
		HttpEntity entity_out = getHttpEntityOfCapabilities();
		HttpEntity entity_in = submitHttpPutRequest(url, entity_out);
		if (mRegisteredHandler != null)
		{
			if (entity_in != null)
				mRegisteredHandler.sendEmptyMessage(MSG_SUBMIT_CAPABILITIES_RES);
			else
				mRegisteredHandler.sendEmptyMessage(MSG_SUBMIT_CAPABILITIES_FAILED);
		}
	}
	
	private void TMOCPMretrieveSNCDataReq()
	{
		if (mIsLogable)
			Log.d(LOG_TAG, "TMOCPMretrieveSNCDataReq is not implemented yet");
	}
	
	private void TMOCPMmodifyProfileReq()
	{
		if (mIsLogable)
			Log.d(LOG_TAG, "TMOCPMmodifyProfileReq is not implemented yet");
	}

	/**
	 * GETs the whole profile. The path does not contain mIMEI, so the device is identified only by
	 * the header.
	 */
	private void TMOCPMretrieveProfileReq()
	{
		String url = "http://" + mXCAP_ROOT_URI + "/" + XCAP_AUID_PMS + "/users/insertaddress/index/~~/profile";
		HttpEntity entity = submitHttpGetRequest(url);
		// A non-200 status or a network failure arrives here as null. In that case the failure
		// message is posted, and the status is left in mLastResponseStatus.
		if (entity == null)
		{
			Log.e(LOG_TAG, "entity is null");
			if (mRegisteredHandler != null)
				mRegisteredHandler.sendEmptyMessage(MSG_RETRIEVE_PROFILE_FAILED);
		}
		else
		{
			try {
				InputStream inputStream = entity.getContent();
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding tells the pull parser to find the encoding itself from the XML
				// declaration or its default.
				parser.setInput(inputStream, null);
				boolean result = parseProfile(parser);
				// The stream is closed here on success. If setup or parsing throws, the catch below
				// releases the content and reports failure to the registered handler.
				inputStream.close();
				if (mRegisteredHandler != null)
				{
					if (result)
						mRegisteredHandler.sendEmptyMessage(MSG_RETRIEVE_PROFILE_RES);
					else
						mRegisteredHandler.sendEmptyMessage(MSG_RETRIEVE_PROFILE_FAILED);
				}
			} catch (Exception e) {
				if (mIsLogable)
					Log.d(LOG_TAG, "TMOCPMretrieveProfileReq: ", e);
				try {
					// consumeContent releases the rest of the body so the client's connection can
					// be reused. Its IOException is ignored because failure is reported anyway.
					entity.consumeContent();
				} catch (IOException ioe) {
				}
				if (mRegisteredHandler != null)
					mRegisteredHandler.sendEmptyMessage(MSG_RETRIEVE_PROFILE_FAILED);
			}
		}
	}
	
	/**
	 * Same flow as the full profile request. The body goes straight to parseMyPhonebook, which
	 * passes over start-document and unknown events and stops at the MyPhonebook end tag.
	 */
	private void TMOCPMretrieveProfileMyPhonebookReq()
	{
		String url = "http://" + mXCAP_ROOT_URI + "/" + XCAP_AUID_PMS + "/users/insertaddress/index/~~/profile/MyPhonebook";
		HttpEntity entity = submitHttpGetRequest(url);
		if (entity == null)
		{
			Log.e(LOG_TAG, "entity is null");
			if (mRegisteredHandler != null)
				mRegisteredHandler.sendEmptyMessage(MSG_RETRIEVE_PROFILE_MYPHONEBOOK_ONLY_FAILED);
		}
		else
		{
			try {
				InputStream inputStream = entity.getContent();
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(inputStream, null);
				boolean result = parseMyPhonebook(parser);
				inputStream.close();
				if (mRegisteredHandler != null)
				{
					if (result)
						mRegisteredHandler.sendEmptyMessage(MSG_RETRIEVE_PROFILE_MYPHONEBOOK_ONLY_RES);
					else
						mRegisteredHandler.sendEmptyMessage(MSG_RETRIEVE_PROFILE_MYPHONEBOOK_ONLY_FAILED);
				}
			} catch (Exception e) {
				if (mIsLogable)
					Log.d(LOG_TAG, "TMOCPMretrieveProfileMyPhonebookReq: ", e);
				try {
					entity.consumeContent();
				} catch (IOException ioe) {
				}
				if (mRegisteredHandler != null)
					mRegisteredHandler.sendEmptyMessage(MSG_RETRIEVE_PROFILE_MYPHONEBOOK_ONLY_FAILED);
			}
		}
	}
	
	/**
	 * Same flow with the MyGroups path, posting the MYGROUPS_ONLY codes; the outcome depends only
	 * on the fetch and on what parseMyGroups returns.
	 */
	private void TMOCPMretrieveProfileMyGroupsReq()
	{
		String url = "http://" + mXCAP_ROOT_URI + "/" + XCAP_AUID_PMS + "/users/insertaddress/index/~~/profile/MyGroups";
		HttpEntity entity = submitHttpGetRequest(url);
		if (entity == null)
		{
			Log.e(LOG_TAG, "entity is null");
			if (mRegisteredHandler != null)
				mRegisteredHandler.sendEmptyMessage(MSG_RETRIEVE_PROFILE_MYGROUPS_ONLY_FAILED);
		}
		else
		{
			try {
				InputStream inputStream = entity.getContent();
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(inputStream, null);
				boolean result = parseMyGroups(parser);
				inputStream.close();
				if (mRegisteredHandler != null)
				{
					if (result)
						mRegisteredHandler.sendEmptyMessage(MSG_RETRIEVE_PROFILE_MYGROUPS_ONLY_RES);
					else
						mRegisteredHandler.sendEmptyMessage(MSG_RETRIEVE_PROFILE_MYGROUPS_ONLY_FAILED);
				}
			} catch (Exception e) {
				if (mIsLogable)
					Log.d(LOG_TAG, "TMOCPMretrieveProfileMyGroupsReq: ", e);
				try {
					entity.consumeContent();
				} catch (IOException ioe) {
				}
				if (mRegisteredHandler != null)
					mRegisteredHandler.sendEmptyMessage(MSG_RETRIEVE_PROFILE_MYGROUPS_ONLY_FAILED);
			}
		}
	}
	
	/**
	 * Writes the entity body to the debug log in chunks of up to 1024 bytes, each decoded with the
	 * platform charset. It reads the content stream before sending, which leaves the body intact
	 * only for a repeatable entity such as the ByteArrayEntity built by
	 * getHttpEntityOfCapabilities, whose getContent returns a new stream each time.
	 */
	private void outputHttpEntityToLog(HttpEntity entity)
	{
		if (mIsLogable)
		{
			try {
				InputStream input = entity.getContent();
				Log.d(LOG_TAG, "HttpEntity: ");
				byte[] buffer = new byte[1024];
				for (int n = input.read(buffer); n > 0; n = input.read(buffer)) {
					Log.d(LOG_TAG, new String(buffer, 0, n));
				}
			} catch (Exception e) {
				Log.d(LOG_TAG, "outputHttpEntityToLog: ", e);
			}
		}
	}
	
	/**
	 * Returns the body only for status 200. Any other status, for example 404 or 204, returns
	 * null, and so does any exception while building or running the request; callers can tell
	 * these apart only through mLastResponseStatus.
	 */
	private HttpEntity submitHttpGetRequest(String url)
	{
		HttpEntity rtn = null;
		if (mIsLogable)
			Log.d(LOG_TAG, "submitHttpGetRequest, url = " + url);
		try {
	    	HttpGet httpGet = new HttpGet(url);
	    	// The Host header gets the same host:port string that the URL uses.
	    	httpGet.addHeader("Host", mXCAP_ROOT_URI);
	    	httpGet.addHeader(X_TMO_IMEI, mIMEI);
	    	HttpResponse response = mHttpClient.execute(httpGet);
	    	mLastResponseStatus = response.getStatusLine();
	    	if (mIsLogable)
	    		Log.d(LOG_TAG, "submitHttpGetRequest StatusCode = " + mLastResponseStatus);
	    	if (mLastResponseStatus.getStatusCode() == 200)
	    		rtn = response.getEntity();
	    } catch (Exception e) {
			if (mIsLogable)
				Log.d(LOG_TAG, "submitHttpGetRequest: ", e);
	    }
		return rtn;
	}
	
	/**
	 * Same contract as the GET: an entity is returned only on 200. setHeader is used for
	 * Content-Type so that only one such header is sent.
	 */
	private HttpEntity submitHttpPutRequest(String url, HttpEntity entity)
	{
		HttpEntity rtn = null;
		if (mIsLogable)
			Log.d(LOG_TAG, "submitHttpPutRequest, url = " + url);
		try {
			// Logging reads the outgoing entity before it is attached; see outputHttpEntityToLog
			// for why the full body is still sent afterwards.
			outputHttpEntityToLog(entity);
			HttpPut httpPut = new HttpPut(url);
	    	httpPut.addHeader("Host", mXCAP_ROOT_URI);
	    	httpPut.addHeader(X_TMO_IMEI, mIMEI);
	    	httpPut.setHeader("Content-Type", "application/vnd.tmobile-cpm+xml");
	    	httpPut.setEntity(entity);
	    	HttpResponse response = mHttpClient.execute(httpPut);
	    	mLastResponseStatus = response.getStatusLine();
	    	if (mIsLogable)
	    		Log.d(LOG_TAG, "submitHttpPutRequest StatusCode = " + mLastResponseStatus);
	    	if (mLastResponseStatus.getStatusCode() == 200)
	    		rtn = response.getEntity();
	    } catch (Exception e) {
			if (mIsLogable)
				Log.d(LOG_TAG, "submitHttpPutRequest: ", e);
	    }
		return rtn;
	}
	
	/**
	 * Builds the capabilities XML in memory and wraps the bytes, returning null if the serializer
	 * throws an IOException. With the defaults the output is <capabilities xmlns="..."
	 * version="1.0"><tmoclient><version>1.0</version><MyPhonebook><service_supported>false</service_supported></MyPhonebook><MyGroups>
	 * with false, 40 and 20, then <SNCdata> with false and 20, closed by
	 * </tmoclient></capabilities>.
	 */
	private HttpEntity getHttpEntityOfCapabilities()
	{
		ByteArrayEntity entity = null;
	    try {
	    	ByteArrayOutputStream out = new ByteArrayOutputStream();
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(out, null);
			serializer.startDocument("utf-8", null);
			// Binding the empty prefix makes the namespace the default, so the root is written
			// unprefixed with an xmlns declaration, and the child tags below are written without
			// prefixes.
			serializer.setPrefix("", TAG_namespace);
			serializer.startTag(TAG_namespace, TAG_capabilities);
			serializer.attribute(null, TAG_version, "1.0");
			serializer.startTag(null, TAG_tmoclient);
			serializer.startTag(null, TAG_version);
			serializer.text(mCapabilities.mVersion);
			serializer.endTag(null, TAG_version);
			// The icon block is written only when there is at least one format; with the default
			// null array it is left out entirely.
			if (mCapabilities.mIcon_formats != null && mCapabilities.mIcon_formats.length > 0)
			{
				serializer.startTag(null, TAG_icon_formats_supported);
				for (int i = 0; i < mCapabilities.mIcon_formats.length; i++) {
					serializer.startTag(null, TAG_icon_format);
					serializer.text(mCapabilities.mIcon_formats[i]);
					serializer.endTag(null, TAG_icon_format);
				}
				serializer.endTag(null, TAG_icon_formats_supported);
			}
			serializer.startTag(null, TAG_MyPhonebook);
			serializer.startTag(null, TAG_service_supported);
			serializer.text(Boolean.toString(mCapabilities.mMyPhoneBook_service_supported));
			serializer.endTag(null, TAG_service_supported);
			serializer.endTag(null, TAG_MyPhonebook);
			serializer.startTag(null, TAG_MyGroups);
			serializer.startTag(null, TAG_service_supported);
			serializer.text(Boolean.toString(mCapabilities.mMyGroups_service_supported));
			serializer.endTag(null, TAG_service_supported);
			serializer.startTag(null, TAG_grp_icon_max_size);
			serializer.text(Integer.toString(mCapabilities.mMyGroups_grp_icon_max_size));
			serializer.endTag(null, TAG_grp_icon_max_size);
			serializer.startTag(null, TAG_ti_icon_max_size);
			serializer.text(Integer.toString(mCapabilities.mMyGroups_ti_icon_max_size));
			serializer.endTag(null, TAG_ti_icon_max_size);
			serializer.endTag(null, TAG_MyGroups);
			serializer.startTag(null, TAG_SNCdata);
			serializer.startTag(null, TAG_service_supported);
			serializer.text(Boolean.toString(mCapabilities.mSNCData_service_supported));
			serializer.endTag(null, TAG_service_supported);
			serializer.startTag(null, TAG_snc_icon_max_size);
			serializer.text(Integer.toString(mCapabilities.mSNC_icon_max_size));
			serializer.endTag(null, TAG_snc_icon_max_size);
			serializer.endTag(null, TAG_SNCdata);
			serializer.endTag(null, TAG_tmoclient);
			serializer.endTag(TAG_namespace, TAG_capabilities);
			serializer.endDocument();
			// Flushing pushes any buffered output into the byte stream before its bytes are copied
			// out.
			serializer.flush();
			entity = new ByteArrayEntity(out.toByteArray());
	    } catch (IOException e) {
	    	Log.d(LOG_TAG, "getHttpEntityOfCapabilities: ", e);
	    }
		return entity;
	}
	
	/**
	 * Walks the whole profile document, handing each MyPhonebook or MyGroups start tag to its
	 * sub-parser and logging any other tag. It returns false as soon as a sub-parser fails or the
	 * parser throws. Otherwise it stops at END_DOCUMENT or at a MyPhonebook end tag that it meets
	 * itself.
	 */
	boolean parseProfile(XmlPullParser parser)
	{
		boolean succeeded = true;
		try {
    		if (mIsLogable)
    			Log.d(LOG_TAG, "Start parsing Profile...");
    		boolean finish = false;
    		int eventType = parser.getEventType();
    		while (finish == false)
    		{
    			switch (eventType) 
    			{
	    			case XmlPullParser.START_DOCUMENT:
	    				if (mIsLogable)
	    					Log.d(LOG_TAG, "Start document");
	    				break;
	    			case XmlPullParser.END_DOCUMENT:
	    				if (mIsLogable)
	    					Log.d(LOG_TAG, "End document");
	    				finish = true;
	    				break;
	    			case XmlPullParser.START_TAG:
	    				String tagName = parser.getName();
	    				if (tagName.equalsIgnoreCase(TAG_MyPhonebook))
	    				{
	    					// parseMyPhonebook advances this same parser through the MyPhonebook
	    					// end tag, so that end tag is consumed there and never reaches this
	    					// loop.
	    					if (parseMyPhonebook(parser) == false)
	    						return false;
	    				}
	    				else if (tagName.equalsIgnoreCase(TAG_MyGroups))
	    				{
	    					if (parseMyGroups(parser) == false)
	    						return false;
	    				}
	    				else
	    				{
	    					if (mIsLogable)
	    						Log.d(LOG_TAG, "Unhandled tag: " + tagName);
	    				}
	    				break;
	    			case XmlPullParser.END_TAG:
	    				tagName = parser.getName();
	    				if (mIsLogable)
	    					Log.d(LOG_TAG, "End tag " + tagName);
	    				if (tagName.equalsIgnoreCase(TAG_MyPhonebook))
	    					finish = true;
	    				break;
	    			case XmlPullParser.TEXT:
	    				if (mIsLogable)
	    					Log.d(LOG_TAG, "Text " + parser.getText());
	    				break;
    			}
    			eventType = parser.next();
    		}
        } catch (Exception e) {
			if (mIsLogable)
				Log.d(LOG_TAG, "Exception in parseProfile", e);
			succeeded = false;
	    }
		return succeeded;
	}
	
	boolean parseMyGroups(XmlPullParser parser)
	{
		if (mIsLogable)
			Log.d(LOG_TAG, "parseMyGroups() is not implemented yet...");
		return true;
	}
	
	/**
	 * Reads MyPhonebook fields from the current parser position up to the MyPhonebook end tag and
	 * stores each recognised value as soon as it is read, so a failure part way through leaves the
	 * earlier fields already updated. It returns false only if the parser throws.
	 */
	boolean parseMyPhonebook(XmlPullParser parser)
	{
		boolean succeeded = true;
		try {
    		if (mIsLogable)
    			Log.d(LOG_TAG, "Start parsing MyPhonebook...");
    		boolean finish = false;
    		int eventType = parser.getEventType();
    		while (finish == false)
    		{
    			switch (eventType) 
    			{
	    			case XmlPullParser.START_TAG:
	    				String tagName = parser.getName();
	    				if (mIsLogable)
	    					Log.d(LOG_TAG, "Start tag:" + tagName);
	    				if (tagName.equalsIgnoreCase(TAG_nabProvisioningStatus))
	    				{
	    					// The value is the event right after the start tag. An empty element
	    					// such as <nabProvisioningStatus/> gives END_TAG instead and leaves
	    					// the field unchanged. Boolean.valueOf accepts "true" in any case, so
	    					// "TRUE" sets true while "yes" or " true" sets false.
	    					if (parser.next() == XmlPullParser.TEXT)
	    					{
	    						String text = parser.getText();
	    						if (mIsLogable)
	    							Log.d(LOG_TAG, "Text: " + text);
	    						mMyPhonebook.mNabProvisioningStatus = Boolean.valueOf(text);
	    					}
	    				}
	    				else if (tagName.equalsIgnoreCase(TAG_CmtUiSubscribed))
	    				{
	    					if (parser.next() == XmlPullParser.TEXT)
	    					{
	    						String text = parser.getText();
	    						if (mIsLogable)
	    							Log.d(LOG_TAG, "Text: " + text);
	    						mMyPhonebook.mCmtUiSubscribed = Boolean.valueOf(text);
	    					}
	    				}
	    				else if (tagName.equalsIgnoreCase(TAG_userInputData))
	    				{
	    					// parseUserInputData reads through the userInputData end tag. On a
	    					// parser exception it returns null, which is stored as is rather than
	    					// failing this method.
	    					mMyPhonebook.mUserInputData = parseUserInputData(parser);
	    				}
	    				break;
	    			case XmlPullParser.END_TAG:
	    				tagName = parser.getName();
	    				if (mIsLogable)
	    					Log.d(LOG_TAG, "End tag " + tagName);
	    				if (tagName.equalsIgnoreCase(TAG_MyPhonebook))
	    					finish = true;
	    				break;
	    			case XmlPullParser.TEXT:
	    				if (mIsLogable)
	    					Log.d(LOG_TAG, "Text " + parser.getText());
	    				break;
    			}
    			eventType = parser.next();
    		}
        } catch (Exception e) {
			if (mIsLogable)
				Log.d(LOG_TAG, "Exception in parseMyPhonebook", e);
			succeeded = false;
	    }
		return succeeded;
	}
	
	/**
	 * Collects the three flags from the current position up to the userInputData end tag,
	 * following the same empty-element and Boolean.valueOf rules as parseMyPhonebook.
	 */
	UserInputData parseUserInputData(XmlPullParser parser)
	{
		UserInputData rtn = new UserInputData();
		try {
    		if (mIsLogable)
    			Log.d(LOG_TAG, "Start parsing UserInputData...");
    		boolean finish = false;
    		int eventType = parser.getEventType();
    		while (finish == false)
    		{
    			switch (eventType) {
	    			case XmlPullParser.START_TAG:
	    				String tagName = parser.getName();
	    				if (mIsLogable)
	    					Log.d(LOG_TAG, "Start tag:" + tagName);
	    				if (tagName.equalsIgnoreCase(TAG_syncEnabledUserInfo))
	    				{
	    					if (parser.next() == XmlPullParser.TEXT)
	    					{
	    						String text = parser.getText();
	    						if (mIsLogable)
	    							Log.d(LOG_TAG, "Text: " + text);
	    						rtn.mSyncEnabledUserInfo = Boolean.valueOf(text);
	    					}
	    				}
	    				else if (tagName.equalsIgnoreCase(TAG_syncEnabled))
	    				{
	    					if (parser.next() == XmlPullParser.TEXT)
	    					{
	    						String text = parser.getText();
	    						if (mIsLogable)
	    							Log.d(LOG_TAG, "Text: " + text);
	    						rtn.mSyncEnabled = Boolean.valueOf(text);
	    					}
	    				}
	    				else if (tagName.equalsIgnoreCase(TAG_CmtUiEnabled))
	    				{
	    					if (parser.next() == XmlPullParser.TEXT)
	    					{
	    						String text = parser.getText();
	    						if (mIsLogable)
	    							Log.d(LOG_TAG, "Text: " + text);
	    						rtn.mCmtUiEnabled = Boolean.valueOf(text);
	    					}
	    				}
	    				break;
	    			case XmlPullParser.END_TAG:
	    				tagName = parser.getName();
	    				if (mIsLogable)
	    					Log.d(LOG_TAG, "End tag " + tagName);
	    				if (tagName.equalsIgnoreCase(TAG_userInputData))
	    					finish = true;
	    				break;
	    			case XmlPullParser.TEXT:
	    				if (mIsLogable)
	    					Log.d(LOG_TAG, "Text " + parser.getText());
	    				break;
    			}
    			// Once finished, the parser is not advanced and stays on the userInputData end
    			// tag. The caller's own next() then moves past it, so the caller's loop never sees
    			// that tag.
    			if (finish == false)
    				eventType = parser.next();
    		}
        } catch (Exception e) {
			if (mIsLogable)
				Log.d(LOG_TAG, "Exception in parseUserInputData", e);
			rtn = null;
	    }
		return rtn;
	}
	
	/**
	 * Creates the client only once per instance. A request that waits 20000 ms to connect, or
	 * 20000 ms for data on the socket, fails by exception.
	 */
	void initHttpClient()
	{
		if (mIsLogable)
			Log.d(LOG_TAG, "initHttpClient...");
		if (mHttpClient == null)
		{
		    HttpParams httpParams = new BasicHttpParams();
		    HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
		    HttpConnectionParams.setSoTimeout(httpParams, 20000);
		    HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		    HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		    mHttpClient = new DefaultHttpClient(httpParams);
		}
	}
}
