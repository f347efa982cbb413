/*
 * Holds cardholder and merchant receipt text and carries both through an Android Parcel; CardRsp
 * nests it as its own Parcelable.
 */
package za.co.tortavio.refpos.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PreformattedReceipt implements Parcelable {

    public String cardholderReceipt;
    public String merchantReceipt;

    public PreformattedReceipt(){}

    protected PreformattedReceipt(Parcel in) {
        // The merchant receipt comes first, unlike the field declarations, to match writeToParcel;
        // swapping the order on only one side would put each text in the other field.
        this.merchantReceipt = in.readString();
        this.cardholderReceipt = in.readString();
    }

    public static final Creator<PreformattedReceipt> CREATOR = new Creator<PreformattedReceipt>() {
        @Override
        public PreformattedReceipt createFromParcel(Parcel in) {
            return new PreformattedReceipt(in);
        }

        @Override
        public PreformattedReceipt[] newArray(int size) {
            return new PreformattedReceipt[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.merchantReceipt);
        parcel.writeString(this.cardholderReceipt);
    }
}
