/*
 * Wraps an Extra for Android Parcel transport, with writeToParcel and the CREATOR each starting a
 * fresh IdentityCollection for the static write and read. The first time an Extra is met, write
 * records its key and then its item name, amount and total charge; a repeat reference writes only
 * the key. read takes the values in the same order, so write and read must keep an identical field
 * sequence or values land in the wrong setters.
 */
package com.quatelin.paymodels.models;

import org.parceler.ParcelWrapper;

public class Extra$$Parcelable
    implements android.os.Parcelable,
    ParcelWrapper<com.quatelin.paymodels.models.Extra>
{

    private com.quatelin.paymodels.models.Extra extra$$0;

    public Extra$$Parcelable(com.quatelin.paymodels.models.Extra extra$$2) {
        extra$$0 = extra$$2;
    }

    public void writeToParcel(android.os.Parcel parcel$$0, int flags) {
        write(extra$$0, parcel$$0, flags, new org.parceler.IdentityCollection());
    }
	
	public static void write(com.quatelin.paymodels.models.Extra extra$$1, android.os.Parcel parcel$$1, int flags$$1, org.parceler.IdentityCollection identityMap$$1) {
		int identity$$2 = identityMap$$1.getKey(extra$$1);
		if (identity$$2 != -1)
		{
			parcel$$1.writeInt(identity$$2);
		}
		else
		{
			// The key goes first because read needs it to decide whether fields follow; an Extra
			// met twice in one pass yields key, name, amount, charge, then just the key.
			parcel$$1.writeInt(identityMap$$1.put(extra$$1));
			parcel$$1.writeString(extra$$1.getItemName());
			parcel$$1.writeInt(extra$$1.getAmount());
			// writeSerializable carries the BigDecimal whole, scale included, and read casts it
			// back.
			parcel$$1.writeSerializable(extra$$1.getTotalCharge());
		}
	}
	
    public static final android.os.Parcelable.Creator<com.quatelin.paymodels.models.Extra$$Parcelable> CREATOR;
	
	static
	{
		CREATOR = new android.os.Parcelable.Creator<com.quatelin.paymodels.models.Extra$$Parcelable>()
		{
		
			public com.quatelin.paymodels.models.Extra$$Parcelable createFromParcel(android.os.Parcel parcel$$1)
			{
				return new com.quatelin.paymodels.models.Extra$$Parcelable(read(parcel$$1, new org.parceler.IdentityCollection()));
			}
		
			public com.quatelin.paymodels.models.Extra$$Parcelable[] newArray(int size)
			{
				return new com.quatelin.paymodels.models.Extra$$Parcelable[size];
			}
		
		}
		;
	}
    public int describeContents() {
        return 0;
    }
    public com.quatelin.paymodels.models.Extra getParcel() {
        return extra$$0;
    }
	
	public static com.quatelin.paymodels.models.Extra read(android.os.Parcel parcel$$2, org.parceler.IdentityCollection identityMap$$3) {
		com.quatelin.paymodels.models.Extra extra$$2;
		int identity$$4 = parcel$$2.readInt();
		if (identityMap$$3.containsKey(identity$$4))
		{
			// A reserved key marks an Extra whose fields are still being read, so reaching it
			// again means the data loops into itself and reading stops with an exception.
			if (identityMap$$3.isReserved(identity$$4))
			{
				throw new org.parceler.ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			}
			extra$$2 = ((com.quatelin.paymodels.models.Extra) identityMap$$3.get(identity$$4));
		}
		else
		{
			// The slot is reserved before the fields are read, which is what lets the check above
			// spot a loop.
			int reservation$$0 = identityMap$$3.reserve();
			com.quatelin.paymodels.models.Extra extra$$1 = new com.quatelin.paymodels.models.Extra();
			identityMap$$3.put(reservation$$0, extra$$1);
			extra$$1.setItemName(parcel$$2.readString());
			extra$$1.setAmount(parcel$$2 .readInt());
			extra$$1.setTotalCharge(((java.math.BigDecimal)parcel$$2.readSerializable()));
			com.quatelin.paymodels.models.Extra extra$$0 = extra$$1;
			identityMap$$3.put(identity$$4, extra$$0);
			extra$$2 = extra$$0;
		}
		
		return extra$$2;
	}
	
}
