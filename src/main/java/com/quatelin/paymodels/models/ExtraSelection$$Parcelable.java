/*
 * Wraps an ExtraSelection for Android Parcel transport, with writeToParcel and the CREATOR each
 * starting a fresh IdentityCollection that keys each instance by an int. write puts out only that
 * key, whether the instance is new to the pass or a repeat, and read maps each unseen key to a new
 * ExtraSelection built with the no-argument constructor, so itemName, price and amount are not
 * carried through the parcel. The wrapped instance is set at construction and returned by
 * getParcel.
 */
package com.quatelin.paymodels.models;

import org.parceler.ParcelWrapper;

public class ExtraSelection$$Parcelable
    implements android.os.Parcelable,
    ParcelWrapper<com.quatelin.paymodels.models.ExtraSelection>
{

    private com.quatelin.paymodels.models.ExtraSelection extraSelection$$0;

    public ExtraSelection$$Parcelable(com.quatelin.paymodels.models.ExtraSelection extraSelection$$2) {
        extraSelection$$0 = extraSelection$$2;
    }

    public void writeToParcel(android.os.Parcel parcel$$0, int flags) {
        write(extraSelection$$0, parcel$$0, flags, new org.parceler.IdentityCollection());
    }

    public static void write(com.quatelin.paymodels.models.ExtraSelection extraSelection$$1, android.os.Parcel parcel$$1, int flags$$1, org.parceler.IdentityCollection identityMap$$1) {
        // -1 signals an instance not yet written in this pass.
        int identity$$2 = identityMap$$1.getKey(extraSelection$$1);
        if (identity$$2 != -1)
        {
            parcel$$1.writeInt(identity$$2);
        }
        else
        {
            // put assigns a key and records the instance, so a later reference to the same object
            // in this pass writes that key instead.
            parcel$$1.writeInt(identityMap$$1.put(extraSelection$$1));
        }
    }

    public static final android.os.Parcelable.Creator<com.quatelin.paymodels.models.ExtraSelection$$Parcelable> CREATOR;

    static
    {
        CREATOR = new android.os.Parcelable.Creator<com.quatelin.paymodels.models.ExtraSelection$$Parcelable>()
        {

            public com.quatelin.paymodels.models.ExtraSelection$$Parcelable createFromParcel(android.os.Parcel parcel$$1)
            {
                // Each parcel read gets its own IdentityCollection, so keys resolve only against
                // instances read in the same call.
                return new com.quatelin.paymodels.models.ExtraSelection$$Parcelable(read(parcel$$1, new org.parceler.IdentityCollection()));
            }

            public com.quatelin.paymodels.models.ExtraSelection$$Parcelable[] newArray(int size)
            {
                return new com.quatelin.paymodels.models.ExtraSelection$$Parcelable[size];
            }

        }
        ;
    }
    public int describeContents() {
        return 0;
    }
    public com.quatelin.paymodels.models.ExtraSelection getParcel() {
        return extraSelection$$0;
    }

    public static com.quatelin.paymodels.models.ExtraSelection read(android.os.Parcel parcel$$2, org.parceler.IdentityCollection identityMap$$3) {
        com.quatelin.paymodels.models.ExtraSelection extraSelection$$2;
        int identity$$4 = parcel$$2.readInt();
        if (identityMap$$3.containsKey(identity$$4))
        {
            // A reserved key points at an instance still being built; reaching it again means a
            // reference loop that reading cannot resolve.
            if (identityMap$$3.isReserved(identity$$4))
            {
                throw new org.parceler.ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            extraSelection$$2 = ((com.quatelin.paymodels.models.ExtraSelection) identityMap$$3.get(identity$$4));
        }
        else
        {
            int reservation$$0 = identityMap$$3.reserve();
            com.quatelin.paymodels.models.ExtraSelection extraSelection$$1 = new com.quatelin.paymodels.models.ExtraSelection();
            identityMap$$3.put(reservation$$0, extraSelection$$1);
            com.quatelin.paymodels.models.ExtraSelection extraSelection$$0 = extraSelection$$1;
            // Later occurrences of this key in the same read return this object through the branch
            // above.
            identityMap$$3.put(identity$$4, extraSelection$$0);
            extraSelection$$2 = extraSelection$$0;
        }

        return extraSelection$$2;
    }

}
