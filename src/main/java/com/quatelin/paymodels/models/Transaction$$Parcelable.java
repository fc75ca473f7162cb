/*
 * Wraps a Transaction for Android Parcel transfer using Parceler's IdentityCollection. write puts
 * one identity integer per instance into the parcel, reusing the key for an instance already seen
 * in the same collection; read maps that integer back, returning the shared instance for a
 * repeated key and otherwise a new Transaction from the no-argument constructor. writeToParcel and
 * CREATOR each start a fresh collection.
 */
package com.quatelin.paymodels.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Transaction$$Parcelable
    implements Parcelable, ParcelWrapper<com.quatelin.paymodels.models.Transaction>
{

  private com.quatelin.paymodels.models.Transaction transaction$$0;

  public Transaction$$Parcelable(com.quatelin.paymodels.models.Transaction transaction$$2) {
    transaction$$0 = transaction$$2;
  }

  @Override
  public void writeToParcel(android.os.Parcel parcel$$0, int flags) {
    write(transaction$$0, parcel$$0, flags, new IdentityCollection());
  }

  public static void write(com.quatelin.paymodels.models.Transaction transaction$$1, android.os.Parcel parcel$$1, int flags$$0, org.parceler.IdentityCollection identityMap$$0) {
    // -1 marks an instance not yet written with this collection; a known instance gets its
    // existing key again, so both places resolve to one object on read.
    int identity$$0 = identityMap$$0 .getKey(transaction$$1);
    if (identity$$0 != (-1)) {
      parcel$$1 .writeInt(identity$$0);
    }  else {
      parcel$$1 .writeInt(identityMap$$0 .put(transaction$$1));
    }
  }

  @Override
  public int describeContents() {
    return  0;
  }

  @Override
  public com.quatelin.paymodels.models.Transaction getParcel() {
    return transaction$$0;
  }

  /**
   * Android looks up this static field by name to rebuild the wrapper from a parcel; newArray
   * supports arrays of wrappers.
   */
  public static final Parcelable.Creator<com.quatelin.paymodels.models.Transaction$$Parcelable> CREATOR = new Parcelable.Creator<com.quatelin.paymodels.models.Transaction$$Parcelable>() {


    @Override
    public com.quatelin.paymodels.models.Transaction$$Parcelable createFromParcel(android.os.Parcel parcel$$2) {
      return new com.quatelin.paymodels.models.Transaction$$Parcelable(read(parcel$$2, new IdentityCollection()));
    }

    @Override
    public com.quatelin.paymodels.models.Transaction$$Parcelable[] newArray(int size) {
      return new com.quatelin.paymodels.models.Transaction$$Parcelable[size];
    }

  }
  ;

  public static com.quatelin.paymodels.models.Transaction read(android.os.Parcel parcel$$3, org.parceler.IdentityCollection identityMap$$1) {
    int identity$$1 = parcel$$3 .readInt();
    if (identityMap$$1 .containsKey(identity$$1)) {
      if (identityMap$$1 .isReserved(identity$$1)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return ((com.quatelin.paymodels.models.Transaction) identityMap$$1 .get(identity$$1));
    } else {
      // The key is reserved before the object exists and filled straight after, so only a cycle
      // reached during construction would trip the isReserved check.
      int key$$0 = identityMap$$1 .reserve();
      com.quatelin.paymodels.models.Transaction transaction$$4 = new com.quatelin.paymodels.models.Transaction();
      identityMap$$1 .put(key$$0, transaction$$4);
      com.quatelin.paymodels.models.Transaction transaction$$3 = transaction$$4;
      // Storing under the stream's key makes a later occurrence of that key return this instance.
      identityMap$$1 .put(identity$$1, transaction$$3);
      return transaction$$3;
    }
  }

}
