package com.android.syncml.providers;

/**
 * Sync columns shared by the SyncML change log tables.
 */
public interface SyncMLChangeLogColumns {
    /**
     * The sync time for the provider.
     * <P>Type: INTEGER (long)</P>
     */
    public static final String _SYNC_TIME = "syncml_sync_time";

    /** 
	 * The version number of this object.
     * <P>Type: INTEGER (long)</P>
     */
    public static final String _SYNC_VERSION = "syncml_sync_version";

    /** 
     * The id for the record in the server.
     * <P>Type: TEXT (String)</P>
     */
    public static final String _SYNC_ID = "syncml_sync_id";

    /** 
     * The id for the record in the client.
     * <P>Type: INTEGER</P>
     */
    public static final String _SYNC_LOCAL_ID = "syncml_sync_local_id";

    /**
     * The account of the app that inserted this row.
     * <P>Type: TEXT</P>
     */
	public static final String _SYNC_ACCOUNT = "syncml_sync_account";
	
    /**
     * Account value "non_syncable".
     * <P>Type: TEXT</P>
     */
	public static final String NON_SYNCABLE_ACCOUNT = "non_syncable";
	
    /**
	 * A place to hold statuses, flags, etc.
     * <P>Type: INTEGER (long)</P>
     */    
    public static final String _SYNC_MARK = "syncml_sync_mark";

    /**
     * Non-zero if the row is dirty.
     * <P>Type: INTEGER</P>
     */
	public static final String _SYNC_DIRTY = "syncml_sync_dirty";
}
