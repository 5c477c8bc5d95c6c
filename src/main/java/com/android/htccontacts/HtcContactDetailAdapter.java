/*
 * Base list adapter that keeps an ArrayList of entries and turns each one into a row view.
 * Subclasses create rows in newView and fill them in bindView, while getView decides whether to
 * create a row or reuse a recycled one and then binds the entry at that position. The setSections
 * methods swap in a new list and notify observers so the list redraws. Entry is the per-row
 * record, and it writes and reads itself to and from a Parcel in a fixed field order.
 */
package com.android.htccontacts;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class HtcContactDetailAdapter<E extends HtcContactDetailAdapter.Entry>
        extends BaseAdapter {
    private static final boolean DEBUG = true;
    private static final String TAG = "HtcContactDetailAdapter";
    public static final int NOT_FOUND = -1;
    protected Context mContext;
    protected LayoutInflater mInflater;
    private ArrayList<E> mSections;

    /**
     * The list is kept by reference, so later changes to the caller's ArrayList show up here, but
     * observers hear of them only after a call to setSections or notifyDataSetChanged.
     */
    HtcContactDetailAdapter(Context ctx, ArrayList<E> list) {
        mContext = ctx;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSections = list;
    }

    protected abstract View newView(int position, ViewGroup parent);

    protected abstract void bindView(View view, E entry);

    public final void setSections(ArrayList<E> list) {
        mSections = list;
        notifyDataSetChanged();
    }

    /**
     * Returns the index of the first element that equals entry, or -1 if none does. Entry does not
     * override equals, so the match is by identity unless a subclass changes that. For example,
     * with [a, b, c] and b the result is 1.
     */
    public final int setSections(ArrayList<E> list, E entry) {
        mSections = list;
        notifyDataSetChanged();

        int count = mSections.size();
        for (int i = 0; i < count; i++) {
            E tempEntry = mSections.get(i);
            if (tempEntry.equals(entry))
                return i;
        }

        return -1;
    }

    @Override
    public int getCount() {
        return mSections.size();
    }

    @Override
    public Object getItem(int position) {
        // An empty list yields null, while an out-of-range position on a non-empty list still
        // throws from ArrayList.get.
        if (mSections.size() <= 0)
            return null;
        E entry = mSections.get(position);
        return entry;
    }

    /**
     * Generic helper that hands back the element already typed as T, so callers need no cast.
     */
    public static final <T extends Entry> T getEntry(ArrayList<T> list, int position) {
        T entry = list.get(position);
        return entry;
    }

    /**
     * Unlike getItem, this checks every bad state before indexing: a null list, an empty list, or
     * a position below 0 or at or past the size. In each of those cases it logs the reason and
     * returns NOT_FOUND instead of throwing.
     */
    @Override
    public long getItemId(int position) {
        int size = 0;
        long result = NOT_FOUND;

        if (mSections != null) {
            size = mSections.size();
        }

        if (mSections == null || size == 0 || position >= size || position < 0) {
            Log.e(TAG, "getItemId: invalid status");

            if (mSections == null) {
                Log.e(TAG, "no sections");
            } else {
                Log.e(TAG, "size: " + size);
                Log.e(TAG, "position: " + position);
            }

            return result;
        }

        E entry = mSections.get(position);
        // A null element also gives NOT_FOUND. An entry whose id was never set gives the same -1,
        // so callers cannot tell the two cases apart.
        if (entry != null) {
            result = entry.id;
        }

        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A recycled convertView is reused as it is, so bindView must overwrite every part of the
        // row that may differ between entries.
        if (convertView == null) {
            view = newView(position, parent);
        } else {
            view = convertView;
        }
        E entry = (E)getItem(position);
        bindView(view, entry);
        return view;
    }

    public static class Entry {
        public static final int NON_EXISTED = -1;
        public static final int EXISTED = 1;
        
        /**
         * Values for kind. They are not contiguous, so compare against the constants rather than
         * testing ranges.
         */
        public static final int KIND_CONTACT = 2;
        public static final int KIND_MISS_CALL = 3;
        public static final int KIND_SEND_MSG = 4;
        public static final int KIND_SEND_MAIL = 5;
        public static final int KIND_YOUTUBE = 8;
        public static final int KIND_LOCAL_PIC = 12;
        public static final int KIND_LOCAL_VIDEO = 13;
        public static final int KIND_EDIT_CONTACT = 16;
        public static final int KIND_RINGTONE = 17;
        public static final int KIND_GROUP = 18;
        public static final int KIND_NOTES = 19;
        public static final int KIND_COMPANY = 20;
        public static final int KIND_SEND_TO_VOICEMAIL = 21;
        public static final int KIND_ORGANIZATION = 22;
        public static final int KIND_WEBSITE =23;
        public static final int KIND_EDIT = 24;
        public static final int KIND_NICKNAME = 26;
        public static final int KIND_EVENT = 6;
        public static final int KIND_FIND_ADDRESS = 7;
        public static final int KIND_IM = 10;
        public static final int KIND_PICASA = 11;
        public static final int KIND_FACEBOOK = 14;
        public static final int KIND_FLICKR = 15;
        public static final int KIND_VIEW_FACEBOOK_PROFILE = 25;

        public static final int KIND_MY_INFO = 99;

        public String text1 = null;
        public String text2 = null;
        public String text3 = null;
        public String text4 = null;
        public String leftIndicatorText = null;
        public Uri uri = null;
        public long id = -1;
        public int kind = -1;
        public int leftIconId = -1;
        public int indicatorId = -1;
        public int rightIconId = -1;
        public boolean enabled = true;
        public int type = -1;
        public boolean isPrimary = false;

        public int typeOfPhoneType = -1;
        public Object data;
        public String mimetype;

        /**
         * readFromParcel must read fields in exactly this order, including rightIconId before
         * indicatorId. Booleans are written as 1 or 0 and read back by comparing with 1.
         * typeOfPhoneType, data and mimetype are neither written nor read.
         */
        protected void writeToParcel(Parcel out) {
            out.writeString(text1);
            out.writeString(text2);
            out.writeString(text3);
            out.writeString(text4);
            out.writeString(leftIndicatorText);
            // Marker telling the reader whether a uri follows
            if (uri == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(1);
                out.writeParcelable(uri, 0);
            }
            out.writeLong(id);
            out.writeInt(kind);
            out.writeInt(leftIconId);
            out.writeInt(rightIconId);
            out.writeInt(indicatorId);
            out.writeInt(enabled ? 1 : 0);
            out.writeInt(type);
            out.writeInt(isPrimary ? 1 : 0);
        }

        protected void readFromParcel(Parcel in) {
            text1 = in.readString();
            text2 = in.readString();
            text3 = in.readString();
            text4 = in.readString();
            leftIndicatorText = in.readString();
            // The uri is read only when the marker is 1, which mirrors the writer's -1 or 1
            // marker.
            if (1 == in.readInt()) {
                uri = in.readParcelable(null);
            }
            id = in.readLong();
            kind = in.readInt();
            leftIconId = in.readInt();
            rightIconId = in.readInt();
            indicatorId = in.readInt();
            enabled = (1 == in.readInt()) ? true : false;
            type = in.readInt();
            isPrimary = (1 == in.readInt()) ? true : false;
        }
    }
}
