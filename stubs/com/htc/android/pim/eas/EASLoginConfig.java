// Stand-in for the mail program's Exchange library (com.htc.android.pim.eas): the signed-in
// Exchange account's settings.
package com.htc.android.pim.eas;

import android.os.Parcel;
import android.os.Parcelable;

public class EASLoginConfig implements Parcelable {
    public String emailAddress;

    public EASLoginConfig() {
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(emailAddress);
    }

    public static final Parcelable.Creator<EASLoginConfig> CREATOR = new Parcelable.Creator<EASLoginConfig>() {
        public EASLoginConfig createFromParcel(Parcel in) {
            EASLoginConfig config = new EASLoginConfig();
            config.emailAddress = in.readString();
            return config;
        }

        public EASLoginConfig[] newArray(int size) {
            return new EASLoginConfig[size];
        }
    };
}
