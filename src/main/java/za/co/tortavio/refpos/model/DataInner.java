/*
 * Holds one string key and one string value, and flattens the pair to and from an Android Parcel
 * through CREATOR and writeToParcel.
 */
package za.co.tortavio.refpos.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DataInner implements Parcelable {
    public String key;
    public String value;

    public DataInner(){}

    protected DataInner(Parcel in) {
        // Reads key then value, the order writeToParcel writes them; either may be null.
        key = in.readString();
        value = in.readString();
    }

    /**
     * Android calls this to rebuild instances from a Parcel and to allocate typed arrays.
     */
    public static final Creator<DataInner> CREATOR = new Creator<DataInner>() {
        @Override
        public DataInner createFromParcel(Parcel in) {
            return new DataInner(in);
        }

        @Override
        public DataInner[] newArray(int size) {
            return new DataInner[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(key);
        parcel.writeString(value);
    }
}
