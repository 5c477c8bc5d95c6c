// Stand-in for the mail program's Exchange library (com.htc.android.pim.eas): the answer of a
// company directory search.
package com.htc.android.pim.eas;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class EASGalSearchResult implements Parcelable {
    /** The search went through. */
    public static final int STATUS_OK = 0;
    /** No Exchange account is signed in. */
    public static final int STATUS_NO_ACCOUNT = -1;
    /** The server (here: the directory store) failed. */
    public static final int STATUS_SERVER_ERROR = -2;

    public int nStatus;
    /** Status of the search and of its store, as Exchange reports them (1 = success). */
    public int nSearchReturnCode;
    public int nStoreReturnCode;
    /** Number of entries that match, which may be more than the elements returned. */
    public int nTotal;
    public ArrayList<EASGalElement> elements = new ArrayList<EASGalElement>();

    public EASGalSearchResult() {
    }

    private EASGalSearchResult(Parcel in) {
        nStatus = in.readInt();
        nSearchReturnCode = in.readInt();
        nStoreReturnCode = in.readInt();
        nTotal = in.readInt();
        elements = in.createTypedArrayList(EASGalElement.CREATOR);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(nStatus);
        out.writeInt(nSearchReturnCode);
        out.writeInt(nStoreReturnCode);
        out.writeInt(nTotal);
        out.writeTypedList(elements);
    }

    public static final Parcelable.Creator<EASGalSearchResult> CREATOR = new Parcelable.Creator<EASGalSearchResult>() {
        public EASGalSearchResult createFromParcel(Parcel in) {
            return new EASGalSearchResult(in);
        }

        public EASGalSearchResult[] newArray(int size) {
            return new EASGalSearchResult[size];
        }
    };
}
