/*
 * Carries the result of a card transaction as string fields plus an optional preformatted receipt,
 * and flattens it to and from an Android Parcel. A Parcel holds no field names, so writeToParcel
 * and the Parcel constructor must visit the fields in exactly the same order. CREATOR is how
 * Android rebuilds an instance, and it delegates to that constructor. The receipt travels nested
 * inside as its own Parcelable.
 */
package za.co.tortavio.refpos.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CardRsp implements Parcelable {

    /**
     * Every value, including amounts and the approved flag, is kept as a string, so nothing is
     * parsed here, and any field may be null.
     */
    public String tran;
    public String approved;
    public String message;
    public String responseCode;
    public String responseText;
    public String reference;
    public String accType;
    public String amount;
    public String vat;
    public String cash;
    public String tip;
    public String referral;
    public String cardName;
    public String card;
    public String authID;
    public String store;
    public String pos;
    public String seq;
    public String rrn;
    public String cardEntry;
    public String merchantId;
    public String accountBalance;
    public String creditAvailable;
    public String transactionFee;

    /**
     * May be null: writeParcelable then records a null marker and readParcelable returns null.
     */
    public PreformattedReceipt preformattedReceipt;

    public CardRsp(){

    }

    /**
     * Reads every field in declaration order and the receipt last, the same order writeToParcel
     * writes.
     */
    protected CardRsp(Parcel in) {
        tran = in.readString();
        approved = in.readString();
        message = in.readString();
        responseCode = in.readString();
        responseText = in.readString();
        reference = in.readString();
        accType = in.readString();
        amount = in.readString();
        vat = in.readString();
        cash = in.readString();
        tip = in.readString();
        referral = in.readString();
        cardName = in.readString();
        card = in.readString();
        authID = in.readString();
        store = in.readString();
        pos = in.readString();
        seq = in.readString();
        rrn = in.readString();
        cardEntry = in.readString();
        merchantId = in.readString();
        accountBalance = in.readString();
        creditAvailable = in.readString();
        transactionFee = in.readString();
        // The class loader lets the Parcel instantiate PreformattedReceipt from the class name
        // that writeParcelable stored.
        preformattedReceipt = in.readParcelable(PreformattedReceipt.class.getClassLoader());
    }

    public static final Parcelable.Creator<CardRsp> CREATOR = new Parcelable.Creator<CardRsp>() {
        @Override
        public CardRsp createFromParcel(Parcel in) {
            return new CardRsp(in);
        }

        @Override
        public CardRsp[] newArray(int size) {
            return new CardRsp[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero, since no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A new field must be added at the same position here and in the Parcel constructor, or
        // every later value lands in the wrong field.
        parcel.writeString(tran);
        parcel.writeString(approved);
        parcel.writeString(message);
        parcel.writeString(responseCode);
        parcel.writeString(responseText);
        parcel.writeString(reference);
        parcel.writeString(accType);
        parcel.writeString(amount);
        parcel.writeString(vat);
        parcel.writeString(cash);
        parcel.writeString(tip);
        parcel.writeString(referral);
        parcel.writeString(cardName);
        parcel.writeString(card);
        parcel.writeString(authID);
        parcel.writeString(store);
        parcel.writeString(pos);
        parcel.writeString(seq);
        parcel.writeString(rrn);
        parcel.writeString(cardEntry);
        parcel.writeString(merchantId);
        parcel.writeString(accountBalance);
        parcel.writeString(creditAvailable);
        parcel.writeString(transactionFee);
        // The flags are passed on unchanged to the receipt.
        parcel.writeParcelable(preformattedReceipt, i);
    }
}
