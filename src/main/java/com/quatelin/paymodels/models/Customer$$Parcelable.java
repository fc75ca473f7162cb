/*
 * Flattens a Customer into an Android Parcel and rebuilds it, using Parceler's IdentityCollection
 * so that an object reached twice is written once and is later referred to by its integer key.
 * writeToParcel and the CREATOR each start a fresh identity map and hand off to the static write
 * and read, which nested wrappers can also call with a shared map. Fields carry no tags, so write
 * and read must keep one identical order; nested Coupon, Extra and SmartCard values go through
 * their own wrappers.
 */
package com.quatelin.paymodels.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Customer$$Parcelable implements Parcelable, ParcelWrapper<Customer> {

  private Customer customer;

  public Customer$$Parcelable(Customer customer) {
    this.customer = customer;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    write(customer, parcel, flags, new IdentityCollection());
  }

  /**
   * Every record begins with an int key: a key already in the map means this customer was written
   * earlier in the same parcel, so only that key is emitted and the method returns, which also
   * stops recursion through back-references.
   */
  public static void write(Customer customer, Parcel parcel, int flags, IdentityCollection identityMap) {
    int identity = identityMap.getKey(customer);
    if (identity != -1) {
      parcel.writeInt(identity);
      return;
    }
    parcel.writeInt(identityMap.put(customer));
    parcel.writeString(customer.getRideReference());
    // Nullable Longs use a marker int: -1 for null, or 1 followed by the long value; read treats
    // any negative marker as null and then reads no long.
    if (customer.getRmid() == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      parcel.writeLong(customer.getRmid());
    }
    parcel.writeString(customer.getComments());
    if (customer.getAgencyDesignator() == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      parcel.writeLong(customer.getAgencyDesignator());
    }
    parcel.writeSerializable(customer.getPayments());
    parcel.writeSerializable(customer.getFarePrice());
    parcel.writeSerializable(customer.getTotalExtraPrice());
    parcel.writeInt(customer.isRMPayCustomer() ? 1 : 0);
    parcel.writeString(customer.getMessage());
    if (customer.getUserId() == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      parcel.writeLong(customer.getUserId());
    }
    parcel.writeString(customer.getForename());
    // Written as the decimal from getBalance, not the raw int field; read passes it back through
    // setBalance, which recomputes the int.
    parcel.writeSerializable(customer.getBalance());
    if (customer.getDriverId() == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(1);
      parcel.writeLong(customer.getDriverId());
    }
    parcel.writeString(customer.getTripDate());
    // Lists write -1 for null, otherwise their size followed by each element, so an empty list
    // (size 0) and a null list stay distinct after reading.
    if (customer.getCouponList() == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(customer.getCouponList().size());
      for (Coupon couponsListElement : customer.getCouponList()) {
        Coupon$$Parcelable.write(couponsListElement, parcel, flags, identityMap);
      }
    }
    parcel.writeString(customer.getSurname());
    parcel.writeInt(customer.isPaid() ? 1 : 0);
    if (customer.getExtrasList() == null) {
      parcel.writeInt(-1);
    } else {
      parcel.writeInt(customer.getExtrasList().size());
      for (Extra extrasListElement : customer.getExtrasList()) {
        Extra$$Parcelable.write(extrasListElement, parcel, flags, identityMap);
      }
    }
    parcel.writeInt(customer.isAttendantRequired() ? 1 : 0);
    SmartCard$$Parcelable.write(customer.getSmartCard(), parcel, flags, identityMap);
    parcel.writeString(customer.getSmartCardId());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public Customer getParcel() {
    return customer;
  }

  public static final Parcelable.Creator<Customer$$Parcelable> CREATOR = new Creator<Customer$$Parcelable>() {


    @Override
    public Customer$$Parcelable createFromParcel(Parcel parcel) {
      return new Customer$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public Customer$$Parcelable[] newArray(int size) {
      return new Customer$$Parcelable[size];
    }
  };

  public static Customer read(Parcel parcel, IdentityCollection identityMap) {
    int identity = parcel.readInt();
    // A key already in the map means this customer was rebuilt earlier in the same parcel, so that
    // instance is returned; a key that is only reserved means the object is still being built with
    // no instance yet, and Parceler aborts.
    if (identityMap.containsKey(identity)) {
      if (identityMap.isReserved(identity)) {
         throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (Customer) identityMap.get(identity);
    }
    // The empty Customer is registered under a fresh reservation before any field is read, so
    // nested reads that refer back to it get this same instance instead of hitting the
    // reserved-slot error.
    int reservation = identityMap.reserve();
    Customer customer = new Customer();
    identityMap.put(reservation, customer);
    customer.setRideReference(parcel.readString());
    customer.setRmid(((parcel.readInt()) < 0) ? null : parcel.readLong());
    customer.setComments(parcel.readString());
    customer.setAgencyDesignator(((parcel.readInt()) < 0) ? null : parcel.readLong());
    customer.setPayments((HashMap) parcel.readSerializable());
    customer.setFarePrice((BigDecimal) parcel.readSerializable());
    customer.setTotalExtraPrice((BigDecimal) parcel.readSerializable());
    customer.setRMPayCustomer(parcel.readInt()==1);
    customer.setMessage(parcel.readString());
    customer.setUserId(((parcel.readInt()) < 0) ? null : parcel.readLong());
    customer.setForename(parcel.readString());
    customer.setBalance((BigDecimal) parcel.readSerializable());
    customer.setDriverId(((parcel.readInt()) < 0) ? null : parcel.readLong());
    customer.setTripDate(parcel.readString());
    // A negative count gives a null list and skips the loop; a count of zero gives an empty list.
    int couponCount = parcel.readInt();
    ArrayList<Coupon> couponList = couponCount < 0 ? null : new ArrayList<Coupon>(couponCount);
    for (int i = 0; i < couponCount; i++) {
      Coupon coupon = Coupon$$Parcelable.read(parcel, identityMap);
      couponList.add(coupon);
    }
    customer.setCouponList(couponList);
    customer.setSurname(parcel.readString());
    customer.setPaid(parcel.readInt()==1);
    int extraCount = parcel.readInt();
    ArrayList<Extra> extrasList = extraCount < 0 ? null : new ArrayList<Extra>(extraCount);
    for (int i = 0; i < extraCount; i++) {
      Extra extra = Extra$$Parcelable.read(parcel, identityMap);
      extrasList.add(extra);
    }
    customer.setExtrasList(extrasList);
    customer.setAttendantRequired(parcel.readInt()==1);
    SmartCard smartCard = SmartCard$$Parcelable.read(parcel, identityMap);
    customer.setSmartCard(smartCard);
    customer.setSmartCardId(parcel.readString());
    Customer result = customer;
    // Records the finished object under the key read from the stream, so later records carrying
    // only that key resolve to this instance.
    identityMap.put(identity, result);
    return result;
  }

}
