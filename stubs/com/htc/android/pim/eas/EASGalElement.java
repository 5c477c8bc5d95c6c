// Stand-in for the mail program's Exchange library (com.htc.android.pim.eas): one entry of the
// company directory (global address list).
package com.htc.android.pim.eas;

import android.os.Parcel;
import android.os.Parcelable;

public class EASGalElement implements Parcelable {
    public String DisplayName;
    public String Phone;
    public String Office;
    public String Title;
    public String Company;
    public String Alias;
    public String FirstName;
    public String LastName;
    public String HomePhone;
    public String MobilePhone;
    public String EmailAddress;

    public EASGalElement() {
    }

    private EASGalElement(Parcel in) {
        DisplayName = in.readString();
        Phone = in.readString();
        Office = in.readString();
        Title = in.readString();
        Company = in.readString();
        Alias = in.readString();
        FirstName = in.readString();
        LastName = in.readString();
        HomePhone = in.readString();
        MobilePhone = in.readString();
        EmailAddress = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(DisplayName);
        out.writeString(Phone);
        out.writeString(Office);
        out.writeString(Title);
        out.writeString(Company);
        out.writeString(Alias);
        out.writeString(FirstName);
        out.writeString(LastName);
        out.writeString(HomePhone);
        out.writeString(MobilePhone);
        out.writeString(EmailAddress);
    }

    public static final Parcelable.Creator<EASGalElement> CREATOR = new Parcelable.Creator<EASGalElement>() {
        public EASGalElement createFromParcel(Parcel in) {
            return new EASGalElement(in);
        }

        public EASGalElement[] newArray(int size) {
            return new EASGalElement[size];
        }
    };
}
