/*
 * Carries a Coupon across an Android Parcel field by field. writeToParcel and CREATOR each start a
 * fresh IdentityCollection and hand off to the static write and read, which must agree on field
 * order. A Coupon already seen in that collection is written as just its identity int and read
 * back as the same object.
 */
package com.quatelin.paymodels.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.Date;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Coupon$$Parcelable implements Parcelable, ParcelWrapper<Coupon> {

    private Coupon coupon$$0;
    public static final Creator<Coupon$$Parcelable> CREATOR = new Creator<Coupon$$Parcelable>() {
        @Override
        public Coupon$$Parcelable createFromParcel(Parcel parcel$$1) {
            // Each unparcel starts with an empty identity map, so shared references are kept only
            // within one parcel.
            return new Coupon$$Parcelable(Coupon$$Parcelable.read(parcel$$1, new IdentityCollection()));
        }

        @Override
        public Coupon$$Parcelable[] newArray(int size) {
            return new Coupon$$Parcelable[size];
        }
    };

    public Coupon$$Parcelable(Coupon coupon$$2) {
        coupon$$0 = coupon$$2;
    }

    @Override
    public void writeToParcel(Parcel parcel$$2, int flags) {
        write(coupon$$0, parcel$$2, flags, new IdentityCollection());
    }

    public static void write(Coupon coupon$$3, Parcel parcel$$3, int flags, IdentityCollection identityMap$$1) {
        // getKey gives -1 when this Coupon has not yet been written in this pass. Otherwise only
        // the existing identity goes out, and the fields are skipped.
        int identity$$1 = identityMap$$1.getKey(coupon$$3);
        if (identity$$1 != -1) {
            parcel$$3.writeInt(identity$$1);
        } else {
            int newIdentity = identityMap$$1.put(coupon$$3);
            parcel$$3.writeInt(newIdentity);
            // This sequence is the wire format. read consumes an int, a double, an int, three
            // serializables around a string and an int, then a long and an int, so reordering
            // either side shifts every later value.
            parcel$$3.writeInt(coupon$$3.getSelectedCount());
            parcel$$3.writeDouble(coupon$$3.getTotal());
            parcel$$3.writeInt(coupon$$3.getAmount());
            parcel$$3.writeSerializable(coupon$$3.getPrice());
            parcel$$3.writeSerializable(coupon$$3.getValid_to());
            parcel$$3.writeString(coupon$$3.getName());
            parcel$$3.writeInt(coupon$$3.getCount());
            parcel$$3.writeSerializable(coupon$$3.getValid_from());
            parcel$$3.writeLong(coupon$$3.getId());
            parcel$$3.writeInt(coupon$$3.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Coupon getParcel() {
        return coupon$$0;
    }

    public static Coupon read(Parcel parcel$$4, IdentityCollection identityMap$$2) {
        int identity = parcel$$4.readInt();
        if (identityMap$$2.containsKey(identity)) {
            // A reserved identity belongs to a Coupon that is still being built, so reaching it
            // means a reference back into an unfinished object.
            if (identityMap$$2.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (Coupon) identityMap$$2.get(identity);
        }
        int key$$0 = identityMap$$2.reserve();
        Coupon coupon$$4 = new Coupon();
        identityMap$$2.put(key$$0, coupon$$4);
        coupon$$4.setSelectedCount(parcel$$4.readInt());
        coupon$$4.setTotal(parcel$$4.readDouble());
        coupon$$4.setAmount(parcel$$4.readInt());
        coupon$$4.setPrice((BigDecimal) parcel$$4.readSerializable());
        coupon$$4.setValid_to((Date) parcel$$4.readSerializable());
        coupon$$4.setName(parcel$$4.readString());
        coupon$$4.setCount(parcel$$4.readInt());
        coupon$$4.setValid_from((Date) parcel$$4.readSerializable());
        coupon$$4.setId(parcel$$4.readLong());
        coupon$$4.setValue(parcel$$4.readInt());
        Coupon coupon$$3 = coupon$$4;
        // Storing the Coupon under the identity read from the parcel lets later references to that
        // number in the same pass resolve to this instance.
        identityMap$$2.put(identity, coupon$$3);
        return coupon$$3;
    }
}
