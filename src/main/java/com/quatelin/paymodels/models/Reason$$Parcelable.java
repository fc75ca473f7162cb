/*
 * Moves a Reason across an Android Parcel. writeToParcel and CREATOR each start a new
 * IdentityCollection and call the static write or read. These give each instance an integer key,
 * so a repeated instance is written once. The nullable Boolean and Long are each sent as a
 * presence int, followed by the value when one exists.
 */
package com.quatelin.paymodels.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Reason$$Parcelable
    implements Parcelable, ParcelWrapper<com.quatelin.paymodels.models.Reason>
{

    private com.quatelin.paymodels.models.Reason reason$$1;

    public static final Creator<Reason$$Parcelable> CREATOR = new Creator<Reason$$Parcelable>() {

        public Reason$$Parcelable createFromParcel(android.os.Parcel parcel) {
            return new Reason$$Parcelable(read(parcel, new IdentityCollection()));        }

        public Reason$$Parcelable[] newArray(int size) {
            return new Reason$$Parcelable[size];
        }
    }
    ;

    public Reason$$Parcelable(
        com.quatelin.paymodels.models.Reason reason$$2) {
        reason$$1 = reason$$2;
    }

    public void writeToParcel(android.os.Parcel parcel, int flags) {
        write(reason$$1, parcel, flags, new IdentityCollection());
    }

    public static void write(com.quatelin.paymodels.models.Reason reason$$2, android.os.Parcel parcel, int flags, IdentityCollection identityCollection) {
        int identity = identityCollection.getKey(reason$$2);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityCollection.put(reason$$2));
            parcel.writeString(reason$$2.getReason());
            // A null value is written as the single int -1; otherwise 1 is written, followed by
            // the value, so read knows whether to take one more field.
            if (reason$$2.getActive() == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(1);
                // The Boolean goes out as 1 for true and 0 for false. Example: active=true and
                // id=42 give the ints 1, 1, then 1 and the long 42.
                parcel.writeInt(reason$$2.getActive()? 1: 0);
            }
            if (reason$$2.getId() == null) {
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(1);
                parcel.writeLong(reason$$2.getId());
            }
        }
    }

    public int describeContents() {
        return 0;
    }

    public com.quatelin.paymodels.models.Reason getParcel() {
        return reason$$1;
    }

    public static com.quatelin.paymodels.models.Reason read(android.os.Parcel parcel, IdentityCollection identityCollection) {
        int identity = parcel.readInt();
        if (identityCollection.containsKey(identity)) {
            // A known key that is still reserved belongs to an instance not yet finished, so
            // reading stops with ParcelerRuntimeException rather than return it half built.
            if (identityCollection.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (com.quatelin.paymodels.models.Reason) identityCollection.get(identity);
        }
        int identity1 = identityCollection.reserve();
        com.quatelin.paymodels.models.Reason reason$$0 = new com.quatelin.paymodels.models.Reason();
        identityCollection.put(identity1, reason$$0);
        reason$$0.setReason(parcel.readString());
        int int1 = parcel.readInt();
        java.lang.Boolean boolean0;
        // Any negative marker means null; write only ever puts -1 here for a missing value.
        if (int1 < 0) {
            boolean0 = null;
        } else {
            // Only 1 is read back as true; any other int gives false.
            boolean0 = parcel.readInt() == 1;
        }
        reason$$0.setActive(boolean0);
        int int2 = parcel.readInt();
        java.lang.Long long0;
        if (int2 < 0) {
            long0 = null;
        } else {
            long0 = parcel.readLong();
        }
        reason$$0.setId(long0);
        identityCollection.put(identity, reason$$0);
        return reason$$0;
    }

}
