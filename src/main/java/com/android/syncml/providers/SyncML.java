package com.android.syncml.providers;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * SyncML definitions.
 * 
 */
public class SyncML {
	/**
	 * The authority string for SyncML provider
	 */
	public static final String AUTHORITY = "syncml";

	/**
	 * The action string for SyncML profile updated broadcast
	 */
	public static final String ACTION_SYNCML_PROFILE_UPDATED = "com.android.syncml.providers.SYNCML_PROFILE_UPDATED";
	/**
	 * 
	 * Sync log definitions.
	 * 
	 */
	public static class SyncLog implements SyncLogColumns {

		/**
		 * @hide
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
				+ "/synclog");

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of the
		 * "synclog"
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/syncml-databaseinfo";

		/**
		 * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
		 * "synclog"
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/syncml-databaseinfo";
		/**
		 * The indicate of failed status
		 */
		public static final int STATUS_FAILED = 0;
		/**
		 * The indicate of succeed status
		 */
		public static final int STATUS_SUCCEED = 1;
	}

	/**
	 * Column definitions for sync log data.
	 */
	public interface SyncLogColumns extends BaseColumns {

		/**
		 * Constant value for column "ProfileID"
		 */
		public static final String PROFILE_ID = "ProfileID";

		/**
		 * Constant value for column "LastSuccessTime"
		 */
		public static final String LAST_SUCCESS_TIME = "LastSuccessTime";

		/**
		 * Constant value for column "ClientDbUri"
		 */
		public static final String CLIENT_DB_URI = "ClientDbUri";

		/**
		 * Constant value for column "LastSyncTime"
		 */
		public static final String LAST_SYNC_TIME = "LastSyncTime";

		/**
		 * Constant value for column "Status"
		 */
		public static final String STATUS = "Status";

		/**
		 * Constant value for column "errorCode"
		 */
		public static final String ERRORCODE = "errorCode";

		/**
		 * Constant value for column "ClientAdd"
		 */
		public static final String CLIENT_ADD = "ClientAdd";

		/**
		 * Constant value for column "ClientUpdate"
		 */
		public static final String CLIENT_UPDATE = "ClientUpdate";

		/**
		 * Constant value for column "ClientDelete"
		 */
		public static final String CLIENT_DELETE = "ClientDelete";

		/**
		 * Constant value for column "ServerAdd"
		 */
		public static final String SERVER_ADD = "ServerAdd";

		/**
		 * Constant value for column "ServerUpdate"
		 */
		public static final String SERVER_UPDATE = "ServerUpdate";

		/**
		 * Constant value for column "ServerDelete"
		 */
		public static final String SERVER_DELETE = "ServerDelete";
	}

	/**
	 * 
	 * Sync status definitions.
	 * 
	 */
	public static class SyncStatus implements BaseColumns {

		/**
		 * @hide
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
				+ "/syncstatus");

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of the
		 * "syncstatus"
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/syncml-syncstatus";

		/**
		 * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
		 * "syncstatus"
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/syncml-syncstatus";

		/**
		 * Constant value for column "ProfileId"
		 */
		public static final String PROFILE_ID = "ProfileId";

		/**
		 * Constant value for column "ClientDbUri"
		 */
		public static final String CLIENTDB_URI = "ClientDbUri";

		/**
		 * Constant value for column "Status"
		 */
		public static final String STATUS = "Status";

		/**
		 * Constant value for column "TotalReceiving"
		 */
		public static final String TOTAl_RECEIVING = "TotalReceiving";

		/**
		 * Constant value for column "ItemsReceived"
		 */
		public static final String ITEMS_RECEIVED = "ItemsReceived";

		/**
		 * Constant value for column "TotalSending"
		 */
		public static final String TOTAL_SENDING = "TotalSending";

		/**
		 * Constant value for column "ItemsSent"
		 */
		public static final String ITEMS_SENT = "ItemsSent";
	}

	/**
	 * 
	 * Session info definitions.
	 * 
	 */
	public static class SessionInfo implements SessionInfoColumns {

		/**
		 * @hide
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
				+ "/sessioninfo");

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of the
		 * "sessioninfo"
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/syncml-sessioninfo";

		/**
		 * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
		 * "sessioninfo"
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/syncml-sessioninfo";

	}

	/**
	 * Column definitions for session info data.
	 */
	public interface SessionInfoColumns extends BaseColumns {

		/**
		 * Constant value for column "SessionId"
		 */
		public static final String SESSION_ID = "SessionId";

		/**
		 * Constant value for column "IsSuspend"
		 */
		public static final String IS_SUSPEND = "IsSuspend";

		/**
		 * Constant value for column "IsSuspendServerSync"
		 * 
		 * @deprecated
		 */
		@Deprecated
		public static final String IS_SUSPEND_SERVER_SYNC = "IsSuspendServerSync";

		/**
		 * Constant value for column "NextNonce"
		 */
		public static final String NEXT_NONCE = "NextNonce";

		/**
		 * Constant value for column "CachedMap"
		 */
		public static final String CACHED_MAP = "CachedMap";

	}

	/**
	 * 
	 * Server info definitions.
	 * 
	 */
	public static class ServerInfo implements ServerInfoColumns {

		/**
		 * @hide
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
				+ "/serverinfo");

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of the
		 * "serverinfo"
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/syncml-serverinfo";

		/**
		 * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
		 * "serverinfo"
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/syncml-serverinfo";

	}

	/**
	 * Column definitions for server info data.
	 */
	public interface ServerInfoColumns extends BaseColumns {

		/**
		 * Constant value for column "ServerId"
		 */
		public static final String SERVER_ID = "ServerId";

		/**
		 * Constant value for column "IsSynced"
		 */
		public static final String IsSynced = "IsSynced";

	}

	/**
	 * 
	 * Database info definitions.
	 * 
	 */
	public static class DatabaseInfo implements DatabaseInfoColumns {

		/**
		 * The table name offered by this provider
		 */
		public static final String TABLE_NAME = "DatabaseInfo";

		/**
		 * @hide
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
				+ "/databaseinfo");
		/**
		 * @hide
		 */
		public static final Uri CONTENT_DATABASE_JOIN_PROFILE_URI = Uri
				.parse("content://" + AUTHORITY + "/databaseinfo/profile");

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of the
		 * "databaseinfo"
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/syncml-databaseinfo";

		/**
		 * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
		 * "databaseinfo"
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/syncml-databaseinfo";

		// The projection to query table "databaseinfo"
		/**
		 * @hide
		 */
		public static final String[] PROJECTION = new String[] { _ID, // 0
				SERVER_DB_URI, // 1
				SERVER_DB_USERNAME, // 2
				SERVER_DB_PASSWORD, // 3
				IS_SYNC, // 4
				DB_CONTENT_TYPE, // 5
				CLIENT_DB_URI, // 6
				ANCHOR_LAST, // 7
				CONN_INFO_ID };// 8

		/**
		 * The index of the column value _ID
		 * @hide
		 */
		public static final int IDX_ID = 0;
		/**
		 * The index of the column value
		 * {@link SyncML.DatabaseInfoColumns#SERVER_DB_URI}
		 * @hide
		 */
		public static final int IDX_SERVER_DB_URI = 1;
		/**
		 * The index of the column value
		 * {@link SyncML.DatabaseInfoColumns#SERVER_DB_USERNAME}
		 * @hide
		 */
		public static final int IDX_SERVER_DB_USERNAME = 2;
		/**
		 * The index of the column value
		 * {@link SyncML.DatabaseInfoColumns#SERVER_DB_PASSWORD}
		 * @hide
		 */
		public static final int IDX_SERVER_DB_PASSWORD = 3;
		/**
		 * The index of the column value {@link SyncML.DatabaseInfoColumns#IS_SYNC}
		 * @hide
		 */
		public static final int IDX_IS_SYNC = 4;
		/**
		 * The index of the column value
		 * {@link SyncML.DatabaseInfoColumns#DB_CONTENT_TYPE}
		 * @hide
		 */
		public static final int IDX_DB_CONTENT_TYPE = 5;
		/**
		 * The index of the column value
		 * {@link SyncML.DatabaseInfoColumns#CLIENT_DB_URI}
		 * @hide
		 */
		public static final int IDX_CLIENT_DB_URI = 6;
		/**
		 * The index of the column value
		 * {@link SyncML.DatabaseInfoColumns#ANCHOR_LAST}
		 * @hide
		 */
		public static final int IDX_LAST = 7;
		/**
		 * The index of the column value
		 * {@link SyncML.DatabaseInfoColumns#CONN_INFO_ID}
		 * @hide
		 */
		public static final int IDX_CONN_INFO_ID = 8;

	}

	/**
	 * Column definitions for database info data.
	 * 
	 * 
	 */
	public interface DatabaseInfoColumns extends BaseColumns {

		/**
		 * Constant value for column "ServerDbUri"
		 */
		public static final String SERVER_DB_URI = "ServerDbUri";

		/**
		 * Constant value for column "ServerDbUsername"
		 */
		public static final String SERVER_DB_USERNAME = "ServerDbUsername";

		/**
		 * Constant value for column "ServerDbPassword"
		 */
		public static final String SERVER_DB_PASSWORD = "ServerDbPassword";

		/**
		 * Constant value for column "IsSync"
		 */
		public static final String IS_SYNC = "IsSync";

		/**
		 * Constant value for column "DbContentType"
		 */
		public static final String DB_CONTENT_TYPE = "DbContentType";

		/**
		 * Constant value for column "ClientDbUri"
		 */
		public static final String CLIENT_DB_URI = "ClientDbUri";

		/**
		 * Constant value for column "AnchorLast"
		 */
		public static final String ANCHOR_LAST = "AnchorLast";

		/**
		 * Constant value for column "ConnInfoId"
		 */
		public static final String CONN_INFO_ID = "ConnInfoId";

	}

	/**
	 * 
	 * Profile definitions.
	 * 
	 */
	public static class Profile implements ProfileColumns {

		/**
		 * @hide
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
				+ "/profile");

		/**
		 * @hide
		 */
		public static final Uri CONTENT_JOIN_CONN_URI = Uri.parse("content://"
				+ AUTHORITY + "/profile/conninfo");
		
		/**
		 * @hide
		 */
		public static final Uri CONTENT_JOIN_SYNCLOG_URI = Uri.parse("content://"
				+ AUTHORITY + "/profile/synclog");

		/**
		 * @hide
		 */
		public static final Uri CONTENT_URI_ACTIVE_PROFILE = Uri.parse("content://"
				+ AUTHORITY + "/profile/active");

		/**
		 * Column order must match the IDX_ constants below. Reordering this array without updating
		 * them makes cursor reads return the wrong columns.
		 */
		public static final String[] PROJECTION = { _ID, // 0
				NAME, // 1
				CONN_INFO_ID, // 2
				SESSION_INFO_ID, // 3
				SERVER_INFO_ID, // 4
				IS_ACTIVE, // 5
				NEXT_SYNC_TIME };// 6
		/**
		 * The index of the column value _ID
		 */
		public static final int IDX_ID = 0;
		/**
		 * The index of the column value {@link SyncML.ProfileColumns#NAME}
		 * The name of the profile
		 */
		public static final int IDX_NAME = 1;
		/**
		 * The index of the column value {@link SyncML.ProfileColumns#CONN_INFO_ID}
		 * The ID of the connection info
		 */
		public static final int IDX_CONN_INFO_ID = 2;
		/**
		 * The index of the column value {@link SyncML.ProfileColumns#SESSION_INFO_ID}
		 * The ID of the session info
		 */
		public static final int IDX_SESSION_INFO_ID = 3;
		/**
		 * The index of the column value {@link SyncML.ProfileColumns#SERVER_INFO_ID}
		 * The ID of the server info
		 */
		public static final int IDX_SERVER_INFO_ID = 4;
		/**
		 * The index of the column value {@link SyncML.ProfileColumns#IS_ACTIVE}
		 * The active state of the profile
		 */
		public static final int IDX_IS_ACTIVE = 5;
		/**
		 * The index of the column value {@link SyncML.ProfileColumns#NEXT_SYNC_TIME}
		 * The next sync time of the profile
		 */
		public static final int IDX_NEXT_SYNC_TIME = 6;
		
		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of the
		 * "profile"
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/syncml-profile";

		/**
		 * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
		 * "profile"
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/syncml-profile";

	}

	/**
	 * Column definitions for profile data.
	 * 
	 * 
	 */
	public interface ProfileColumns extends BaseColumns {

		/**
		 * Constant value for column "Name"
		 */
		public static final String NAME = "Name";

		/**
		 * Constant value for column "ConnInfoID"
		 */
		public static final String CONN_INFO_ID = "ConnInfoID";

		/**
		 * Constant value for column "profile.ConnInfoID"
		 */
		public static final String PROFILE_CONN_INFO_ID = "profile.ConnInfoID";

		/**
		 * Constant value for column "profile._id"
		 */
		public static final String PROFILE_ID = "profile._id";

		/**
		 * Constant value for column "SessionInfoID"
		 */
		public static final String SESSION_INFO_ID = "SessionInfoID";

		/**
		 * Constant value for column "ServerInfoID"
		 */
		public static final String SERVER_INFO_ID = "ServerInfoID";

		/**
		 * Constant value for column "IsActive"
		 */
		public static final String IS_ACTIVE = "IsActive";

		/**
		 * Constant value for column "NextSyncTime"
		 */
		public static final String NEXT_SYNC_TIME = "NextSyncTime";

	}

	/**
	 * 
	 * Connection info definitions.
	 * 
	 */
	public static class ConnInfo implements ConnInfoColumns {

		/**
		 * @hide
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
				+ "/conninfo");

		/**
		 * @hide
		 */
		public static final String[] PROJECTION = { _ID, VERSION, CONN_TYPE,
				ADDRESS, PORT, USERNAME, PASSWORD, SYNC_TYPE, IS_SEP_INIT,
				MAX_MSG_SIZE, MAX_OBJ_SIZE, SYNC_MODE, SYNC_FREQUENCY,
				ROAMING_TYPE, ENCODING_TYPE, NETWORK_TYPE, IS_AUTO_SYNC_ACTIVE };
		/**
		 * The index of the column value _ID
		 */
		public static final int IDX_ID = 0;
		/**
		 * The index of the column value {@link SyncML.ConnInfoColumns#VERSION}
		 */
		public static final int IDX_VERSION = 1;
		/**
		 * The index of the column value {@link SyncML.ConnInfoColumns#CONN_TYPE}
		 */
		public static final int IDX_CONN_TYPE = 2;
		/**
		 * The index of the column value {@link SyncML.ConnInfoColumns#ADDRESS}
		 */
		public static final int IDX_ADDRESS = 3;
		/**
		 * The index of the column value {@link SyncML.ConnInfoColumns#PORT}
		 */
		public static final int IDX_PORT = 4;
		/**
		 * The index of the column value {@link SyncML.ConnInfoColumns#USERNAME}
		 */
		public static final int IDX_USERNAME = 5;
		/**
		 * The index of the column value {@link SyncML.ConnInfoColumns#PASSWORD}
		 */
		public static final int IDX_PASSWORD = 6;
		/**
		 * The index of the column value {@link SyncML.ConnInfoColumns#SYNC_TYPE}
		 */
		public static final int IDX_SYNC_TYPE = 7;
		/**
		 * The index of the column value {@link SyncML.ConnInfoColumns#IS_SEP_INIT}
		 */
		public static final int IDX_IS_SEP_INIT = 8;
		/**
		 * The index of the column value {@link SyncML.ConnInfoColumns#MAX_MSG_SIZE}
		 */
		public static final int IDX_MAX_MSG_SIZE = 9;
		/**
		 * The index of the column value {@link SyncML.ConnInfoColumns#MAX_OBJ_SIZE}
		 */
		public static final int IDX_MAX_OBJ_SIZE = 10;
		/**
		 * The index of the column value {@link SyncML.ConnInfoColumns#SYNC_MODE}
		 */
		public static final int IDX_SYNC_MODE = 11;
		/**
		 * The index of the column value {@link SyncML.ConnInfoColumns#SYNC_FREQUENCY}
		 */
		public static final int IDX_SYNC_FREQUENCY = 12;
		/**
		 * The index of the column value {@link SyncML.ConnInfoColumns#ROAMING_TYPE}
		 */
		public static final int IDX_ROAMING_TYPE = 13;
		/**
		 * The index of the column value {@link SyncML.ConnInfoColumns#ENCODING_TYPE}
		 */
		public static final int IDX_ENCODING_TYPE = 14;
		/**
		 * The index of the column value {@link SyncML.ConnInfoColumns#NETWORK_TYPE}
		 */
		public static final int IDX_NETWORK_TYPE = 15;
		/**
		 * The index of the column value {@link SyncML.ConnInfoColumns#IS_AUTO_SYNC_ACTIVE}
		 */
		public static final int IDX_IS_AUTOSYNC_ACTIVE = 16;
		
		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of the
		 * "conninfo"
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/syncml-conninfo";
		/**
		 * The MIME type of a {@link #CONTENT_URI} subdirectory of a single
		 * "conninfo"
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/syncml-conninfo";
		/**
		 * Constant value for column "SyncType"
		 */
		public static final int SYNC_TYPE_TWO_WAY = 200;

		/**
		 * Constant value for column "SyncType"
		 */
		public static final int SYNC_TYPE_SLOW = 201;

		/**
		 * Constant value for column "SyncType"
		 */
		public static final int SYNC_TYPE_ONE_WAY_FROM_CLIENT = 202;

		/**
		 * Constant value for column "SyncType"
		 */
		public static final int SYNC_TYPE_REFRESH_FROM_CLIENT = 203;

		/**
		 * Constant value for column "SyncType"
		 */
		public static final int SYNC_TYPE_ONE_WAY_FROM_SERVER = 204;

		/**
		 * Constant value for column "SyncType"
		 */
		public static final int SYNC_TYPE_REFRESH_FROM_SERVER = 205;

		/**
		 * Autosync status: Active
		 */
		public static final int AUTO_SYNC_ACTIVE = 1;
		/**
		 * Autosync status: Deactive
		 */
		public static final int AUTO_SYNC_DEACTIVE = 0;
		/**
		 * Connection type: HTTP
		 */
		public static final int CONN_TYPE_HTTP = 0;
		/**
		 * Connection type: OBEX
		 */
		public static final int CONN_TYPE_OBEX = 1;

		/**
		 * Encoding type: XML
		 */
		public static final int ENCODING_TYPE_XML = 0;
		/**
		 * Encoding type: WBXML
		 */
		public static final int ENCODING_TYPE_WBXML = 1;

		/**
		 * Roaming type: Never allow
		 */
		public static final int ROAMING_TYPE_NEVER_ALLOW = 2;
		/**
		 * Roaming type: Ask
		 */
		public static final int ROAMING_TYPE_ASK_EACH_TIME = 1;
		/**
		 * Roaming type: Always allow
		 */
		public static final int ROAMING_TYPE_ALWAYS_ALLOW = 0;

		/**
		 * Autosync frequency : Daily
		 */
		public static final int SYNC_FREQUENCY_DAILY = 1;
		/**
		 * Autosync frequency : Weekly
		 */
		public static final int SYNC_FREQUENCY_WEEKLY = 2;
		/**
		 * Autosync frequency : Monthly
		 */
		public static final int SYNC_FREQUENCY_MONTHLY = 3;
		/**
		 * Autosync frequency : Whenever change
		 */
		public static final int SYNC_FREQUENCY_WHENEVER_CHANGE = 0;
		/**
		 * Sync mode : Manual
		 */
		public static final int SYNC_MODE_MANUAL = 1;
		/**
		 * Sync mode : Auto
		 */
		public static final int SYNC_MODE_AUTO = 0;

	}

	/**
	 * Column definitions for connection info data.
	 * 
	 * 
	 */
	public interface ConnInfoColumns extends BaseColumns {

		/**
		 * Constant value for column "Version"
		 */
		public static final String VERSION = "Version";

		/**
		 * Constant value for column "ConnType"
		 */
		public static final String CONN_TYPE = "ConnType";

		/**
		 * Constant value for column "Address"
		 */
		public static final String ADDRESS = "Address";

		/**
		 * Constant value for column "Port"
		 */
		public static final String PORT = "Port";

		/**
		 * Constant value for column "Username"
		 */
		public static final String USERNAME = "Username";

		/**
		 * Constant value for column "Password"
		 */
		public static final String PASSWORD = "Password";

		/**
		 * Constant value for column "SyncType"
		 */
		public static final String SYNC_TYPE = "SyncType";

		/**
		 * Constant value for column "IsSepInit"
		 */
		public static final String IS_SEP_INIT = "IsSepInit";

		/**
		 * Constant value for column "MaxMsgSize"
		 */
		public static final String MAX_MSG_SIZE = "MaxMsgSize";

		/**
		 * Constant value for column "MaxObjSize"
		 */
		public static final String MAX_OBJ_SIZE = "MaxObjSize";

		/**
		 * Constant value for column "SyncMode"
		 */
		public static final String SYNC_MODE = "SyncMode";

		/**
		 * Constant value for column "SyncFrequency"
		 */
		public static final String SYNC_FREQUENCY = "SyncFrequency";

		/**
		 * Constant value for column "RoamingType"
		 */
		public static final String ROAMING_TYPE = "RoamingType";

		/**
		 * Constant value for column "EncodingType"
		 */
		public static final String ENCODING_TYPE = "EncodingType";

		/**
		 * Constant value for column "NetworkType"
		 */
		public static final String NETWORK_TYPE = "NetworkType";

		/**
		 * Constant value for column "isAutoSyncActivated"
		 */
		public static final String IS_AUTO_SYNC_ACTIVE = "isAutoSyncActivated";

	}
}
