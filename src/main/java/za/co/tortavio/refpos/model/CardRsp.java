package za.co.tortavio.refpos.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Card transaction result kept as public strings, so amounts, VAT, tip and the approval flag are
 * text that callers must parse.
 */
public class CardRsp implements Parcelable {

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

    public PreformattedReceipt preformattedReceipt;

    /**
     * Leaves every field null; callers set the public fields directly.
     */
    public CardRsp(){

    }

    public static final Parcelable.Creator<CardRsp> CREATOR = new Parcelable.Creator<CardRsp>() {
        @Override
        public CardRsp createFromParcel(Parcel in) {
            return new CardRsp();
        }

        @Override
        public CardRsp[] newArray(int size) {
            return new CardRsp[size];
        }
    };

    /**
     * Zero: no file descriptors among the contents.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }
}
