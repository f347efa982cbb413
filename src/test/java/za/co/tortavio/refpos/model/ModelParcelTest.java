/*
 * Round-trips CardRsp, with its nested PreformattedReceipt, and DataInner through a Parcel. It
 * checks that every field set before writing comes back, which holds only if each type's CREATOR
 * reads fields in the order writeToParcel wrote them.
 */
package za.co.tortavio.refpos.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelParcelTest {

    @Test
    public void cardRspAndDataInnerComeBackWholeFromAParcel() {
        CardRsp cardRsp = new CardRsp();
        cardRsp.tran = "PURCHASE";
        cardRsp.responseCode = "00";
        cardRsp.transactionFee = "2.50";
        cardRsp.preformattedReceipt = new PreformattedReceipt();
        cardRsp.preformattedReceipt.merchantReceipt = "merchant";
        cardRsp.preformattedReceipt.cardholderReceipt = "cardholder";
        CardRsp back = roundTrip(cardRsp, CardRsp.CREATOR);
        assertEquals("PURCHASE", back.tran);
        assertEquals("00", back.responseCode);
        assertEquals("2.50", back.transactionFee);
        assertEquals("merchant", back.preformattedReceipt.merchantReceipt);
        assertEquals("cardholder", back.preformattedReceipt.cardholderReceipt);

        DataInner pair = new DataInner();
        pair.key = "k";
        pair.value = "v";
        DataInner pairBack = roundTrip(pair, DataInner.CREATOR);
        assertEquals("k", pairBack.key);
        assertEquals("v", pairBack.value);
    }

    /**
     * Works for any Parcelable paired with its matching creator, and recycles the parcel even if
     * reading throws.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            // Reset the position so the creator reads from the first written byte, not from the
            // end of the written data.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
