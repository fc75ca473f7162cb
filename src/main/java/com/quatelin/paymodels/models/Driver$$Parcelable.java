/*
 * Wraps a Driver so Android can pass it in a Parcel. writeToParcel and the CREATOR each start a
 * fresh IdentityCollection and hand it to the static write or read, which key each instance by an
 * int so that one object seen twice in a pass is read back as the same instance. write emits only
 * that int for a Driver, and read builds a Driver with the no-argument constructor, so no field
 * values travel through the parcel.
 */
package com.quatelin.paymodels.models;

import org.parceler.ParcelWrapper;

public class Driver$$Parcelable
    implements android.os.Parcelable,
    ParcelWrapper<com.quatelin.paymodels.models.Driver>
{

    private com.quatelin.paymodels.models.Driver driver$$0;

    public Driver$$Parcelable(com.quatelin.paymodels.models.Driver driver$$2) {
        driver$$0 = driver$$2;
    }

    public void writeToParcel(android.os.Parcel parcel$$0, int flags) {
        write(driver$$0, parcel$$0, flags, new org.parceler.IdentityCollection());
    }
	
	public static void write(com.quatelin.paymodels.models.Driver driver$$1, android.os.Parcel parcel$$1, int flags$$1, org.parceler.IdentityCollection identityMap$$1) {
		// A result of -1 means this Driver has not been written yet in this pass; any other value
		// is the key it was given earlier.
		int identity$$2 = identityMap$$1.getKey(driver$$1);
		if (identity$$2 != -1)
		{
			parcel$$1.writeInt(identity$$2);
		}
		else
		{
			// put registers the instance and returns its new key, so a later reference to the same
			// Driver in this pass writes this key again.
			parcel$$1.writeInt(identityMap$$1.put(driver$$1));
		}
	}
	
    public static final android.os.Parcelable.Creator<com.quatelin.paymodels.models.Driver$$Parcelable> CREATOR;
	
	static
	{
		CREATOR = new android.os.Parcelable.Creator<com.quatelin.paymodels.models.Driver$$Parcelable>()
		{
		
			public com.quatelin.paymodels.models.Driver$$Parcelable createFromParcel(android.os.Parcel parcel$$1)
			{
				return new com.quatelin.paymodels.models.Driver$$Parcelable(read(parcel$$1, new org.parceler.IdentityCollection()));
			}
		
			public com.quatelin.paymodels.models.Driver$$Parcelable[] newArray(int size)
			{
				return new com.quatelin.paymodels.models.Driver$$Parcelable[size];
			}
		
		}
		;
	}
    public int describeContents() {
        return 0;
    }
    public com.quatelin.paymodels.models.Driver getParcel() {
        return driver$$0;
    }
	
	public static com.quatelin.paymodels.models.Driver read(android.os.Parcel parcel$$2, org.parceler.IdentityCollection identityMap$$3) {
		com.quatelin.paymodels.models.Driver driver$$2;
		int identity$$4 = parcel$$2.readInt();
		if (identityMap$$3.containsKey(identity$$4))
		{
			// A reserved key belongs to an instance still being built, so meeting it again means
			// the data refers back into an unfinished object.
			if (identityMap$$3.isReserved(identity$$4))
			{
				throw new org.parceler.ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			}
			driver$$2 = ((com.quatelin.paymodels.models.Driver) identityMap$$3.get(identity$$4));
		}
		else
		{
			// Reserving a slot before building is what lets the check above detect a loop during
			// nested reads.
			int reservation$$0 = identityMap$$3.reserve();
			com.quatelin.paymodels.models.Driver driver$$1 = new com.quatelin.paymodels.models.Driver();
			identityMap$$3.put(reservation$$0, driver$$1);
			com.quatelin.paymodels.models.Driver driver$$0 = driver$$1;
			// Mapping the key read from the parcel makes later occurrences of it return this
			// instance rather than a new one.
			identityMap$$3.put(identity$$4, driver$$0);
			driver$$2 = driver$$0;
		}
		
		return driver$$2;
	}
	
}
