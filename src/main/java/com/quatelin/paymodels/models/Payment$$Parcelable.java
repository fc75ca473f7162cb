/*
 * Moves a Payment across an Android Parcel by writing and reading its bean properties in one fixed
 * order. CREATOR and writeToParcel each start a fresh IdentityCollection, so keys never span two
 * separate parcels. Both then call the static write or read. These use that collection to map
 * instances to integer keys, so a Payment met twice in one pass is stored once and rebuilt as one
 * object. The wrapper keeps the Payment it was built with, and getParcel returns it.
 */
package com.quatelin.paymodels.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Payment$$Parcelable
    implements Parcelable, ParcelWrapper<com.quatelin.paymodels.models.Payment>
{

    private com.quatelin.paymodels.models.Payment payment$$1;

    public static final Creator<Payment$$Parcelable> CREATOR = new Creator<Payment$$Parcelable>() {

        public Payment$$Parcelable createFromParcel(android.os.Parcel parcel) {
            return new Payment$$Parcelable(read(parcel, new IdentityCollection()));        }

        public Payment$$Parcelable[] newArray(int size) {
            return new Payment$$Parcelable[size];
        }
    }
    ;

    public Payment$$Parcelable(
        com.quatelin.paymodels.models.Payment payment$$2) {
        payment$$1 = payment$$2;
    }

    public void writeToParcel(android.os.Parcel parcel, int flags) {
        write(payment$$1, parcel, flags, new IdentityCollection());
    }

    /**
     * Each instance is written once per parcel, its key then its fields; a repeat reference writes
     * only the key it got the first time.
     */
    public static void write(com.quatelin.paymodels.models.Payment payment$$2, android.os.Parcel parcel, int flags, IdentityCollection identityCollection) {
        // getKey gives -1 for an instance not yet seen in this pass; any other value is the key
        // already written for it.
        int identity = identityCollection.getKey(payment$$2);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityCollection.put(payment$$2));
            // The field order below must match the setter order in read exactly; moving or adding
            // a field on only one side shifts every later value.
            parcel.writeString(payment$$2.getSmartCardId());
            parcel.writeDouble(payment$$2.getAmount());
            parcel.writeString(payment$$2.getType());
            parcel.writeString(payment$$2.getTransactionId());
            parcel.writeString(payment$$2.getTransactionDirection());
            // The Long fields go through writeSerializable, which also carries null, and read
            // casts them back to Long.
            parcel.writeSerializable(payment$$2.getReasonId());
            parcel.writeString(payment$$2.getPaymentType());
            parcel.writeSerializable(payment$$2.getRmid());
            parcel.writeSerializable(payment$$2.getCouponId());
            // getCouponCount turns a null count into 0, so a Payment with no count comes back with
            // a count of 0.
            parcel.writeInt(payment$$2.getCouponCount());
            parcel.writeSerializable(payment$$2.getPaymentId());
            parcel.writeString(payment$$2.getSubtype());
        }
    }

    public int describeContents() {
        return 0;
    }

    public com.quatelin.paymodels.models.Payment getParcel() {
        return payment$$1;
    }

    public static com.quatelin.paymodels.models.Payment read(android.os.Parcel parcel, IdentityCollection identityCollection) {
        int identity = parcel.readInt();
        if (identityCollection.containsKey(identity)) {
            // A known key that is still only reserved belongs to an instance whose fields are not
            // finished, so reading stops with ParcelerRuntimeException.
            if (identityCollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (com.quatelin.paymodels.models.Payment) identityCollection.get(identity);
        }
        // The new instance is registered under a reserved key before its fields are read. Once
        // they are all set, it is stored under the key read from the parcel.
        int identity1 = identityCollection.reserve();
        com.quatelin.paymodels.models.Payment payment$$0 = new com.quatelin.paymodels.models.Payment();
        identityCollection.put(identity1, payment$$0);
        payment$$0.setSmartCardId(parcel.readString());
        payment$$0.setAmount(parcel.readDouble());
        payment$$0.setType(parcel.readString());
        payment$$0.setTransactionId(parcel.readString());
        payment$$0.setTransactionDirection(parcel.readString());
        payment$$0.setReasonId((Long) parcel.readSerializable());
        payment$$0.setPaymentType(parcel.readString());
        payment$$0.setRmid((Long) parcel.readSerializable());
        payment$$0.setCouponId((Long) parcel.readSerializable());
        payment$$0.setCouponCount(parcel.readInt());
        payment$$0.setPaymentId((Long) parcel.readSerializable());
        payment$$0.setSubtype(parcel.readString());
        identityCollection.put(identity, payment$$0);
        return payment$$0;
    }

}
