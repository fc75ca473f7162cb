/*
 * Wraps a SmartCard so Android can pass it through a Parcel, using Parceler's IdentityCollection
 * to keep object identity within one write or read. writeToParcel and CREATOR.createFromParcel
 * each start a fresh collection and hand off to the static write and read, which can also be
 * called with a shared collection. Each instance goes out as an identity integer, followed on its
 * first appearance by eleven field values that read must consume in exactly the same order.
 */
package com.quatelin.paymodels.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class SmartCard$$Parcelable
    implements Parcelable, ParcelWrapper<com.quatelin.paymodels.models.SmartCard>
{

  private com.quatelin.paymodels.models.SmartCard smartCard$$0;

  public SmartCard$$Parcelable(com.quatelin.paymodels.models.SmartCard smartCard$$2) {
    smartCard$$0 = smartCard$$2;
  }

  @Override
  public void writeToParcel(android.os.Parcel parcel$$0, int flags) {
    write(smartCard$$0, parcel$$0, flags, new IdentityCollection());
  }

  public static void write(com.quatelin.paymodels.models.SmartCard smartCard$$1, android.os.Parcel parcel$$1, int flags$$0, org.parceler.IdentityCollection identityMap$$0) {
    // getKey yields -1 for a card this collection has not seen; any other value means the card is
    // already in this parcel, so only its key is repeated.
    int identity$$0 = identityMap$$0 .getKey(smartCard$$1);
    if (identity$$0 != (-1)) {
      parcel$$1 .writeInt(identity$$0);
    }  else {
      // put registers the card and returns the new key read will see. The order keyA, keyB,
      // country, accessCode, description, id, secret, type, userId, iv, status must match read
      // exactly, or values land in the wrong fields.
      parcel$$1 .writeInt(identityMap$$0 .put(smartCard$$1));
      parcel$$1 .writeString(smartCard$$1.getKeyA());
      parcel$$1 .writeString(smartCard$$1.getKeyB());
      parcel$$1 .writeString(smartCard$$1.getCountry());
      parcel$$1 .writeString(smartCard$$1.getAccessCode());
      parcel$$1 .writeString(smartCard$$1.getDescription());
      parcel$$1 .writeString(smartCard$$1.getId());
      parcel$$1 .writeString(smartCard$$1.getSecret());
      parcel$$1 .writeString(smartCard$$1.getType());
      parcel$$1 .writeLong(smartCard$$1.getUserId());
      parcel$$1 .writeString(smartCard$$1.getIv());
      parcel$$1 .writeInt(smartCard$$1.getStatus());
    }
  }

  @Override
  public int describeContents() {
    return  0;
  }

  @Override
  public com.quatelin.paymodels.models.SmartCard getParcel() {
    return smartCard$$0;
  }

  public static final Parcelable.Creator<com.quatelin.paymodels.models.SmartCard$$Parcelable> CREATOR = new Parcelable.Creator<com.quatelin.paymodels.models.SmartCard$$Parcelable>() {


    @Override
    public com.quatelin.paymodels.models.SmartCard$$Parcelable createFromParcel(android.os.Parcel parcel$$2) {
      // A new IdentityCollection per call means back-references resolve only within this one
      // parcel.
      return new com.quatelin.paymodels.models.SmartCard$$Parcelable(read(parcel$$2, new IdentityCollection()));
    }

    @Override
    public com.quatelin.paymodels.models.SmartCard$$Parcelable[] newArray(int size) {
      return new com.quatelin.paymodels.models.SmartCard$$Parcelable[size];
    }

  }
  ;

  public static com.quatelin.paymodels.models.SmartCard read(android.os.Parcel parcel$$3, org.parceler.IdentityCollection identityMap$$1) {
    int identity$$1 = parcel$$3 .readInt();
    // A key already in the map is a back-reference, and no field values follow it in the stream.
    if (identityMap$$1 .containsKey(identity$$1)) {
      if (identityMap$$1 .isReserved(identity$$1)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return ((com.quatelin.paymodels.models.SmartCard) identityMap$$1 .get(identity$$1));
    } else {
      // The slot is reserved before construction and filled right after, so only a loop back to
      // this key during building would reach the isReserved check above.
      int key$$0 = identityMap$$1 .reserve();
      com.quatelin.paymodels.models.SmartCard smartCard$$4 = new com.quatelin.paymodels.models.SmartCard();
      identityMap$$1 .put(key$$0, smartCard$$4);
      smartCard$$4.setKeyA(parcel$$3 .readString());
      smartCard$$4.setKeyB(parcel$$3 .readString());
      smartCard$$4.setCountry(parcel$$3 .readString());
      smartCard$$4.setAccessCode(parcel$$3 .readString());
      smartCard$$4.setDescription(parcel$$3 .readString());
      smartCard$$4.setId(parcel$$3 .readString());
      smartCard$$4.setSecret(parcel$$3 .readString());
      smartCard$$4.setType(parcel$$3 .readString());
      smartCard$$4.setUserId(parcel$$3 .readLong());
      smartCard$$4.setIv(parcel$$3 .readString());
      smartCard$$4.setStatus(parcel$$3 .readInt());
      com.quatelin.paymodels.models.SmartCard smartCard$$3 = smartCard$$4;
      // Registering under the stream's key makes a later repeat of it return this object; a card
      // written twice comes back as one instance, not two.
      identityMap$$1 .put(identity$$1, smartCard$$3);
      return smartCard$$3;
    }
  }

}
