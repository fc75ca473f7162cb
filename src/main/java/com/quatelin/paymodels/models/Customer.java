/*
 * Holds a customer record that Realm persists, that Gson maps to the JSON keys given, and that
 * Parceler parcels as a bean through its getters and setters. Fields marked @Ignore stay in memory
 * only: the prices, the extras and coupons lists, driverId, the decimal balance and the payments
 * map. The payment methods keep at most one Payment per type in that map, and getPaidTotal sums it
 * for getChange, getSummarizedFarePrice and getExpectedTransactionValue. The balance is kept as an
 * int count of hundredths and converted to and from BigDecimal in its accessors.
 */
package com.quatelin.paymodels.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.com_quatelin_paymodels_models_CustomerRealmProxy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.parceler.Parcel;

@Parcel(analyze = Customer.class,
        value = Parcel.Serialization.BEAN,
        implementations = com_quatelin_paymodels_models_CustomerRealmProxy.class)
public class Customer extends RealmObject {

    /**
     * Factor of 100 between the stored int balance and its two-decimal form.
     */
    @Ignore private static BigDecimal BASE_VAL = new BigDecimal("100");
    /**
     * Legacy int rounding mode passed to every divide and setScale call here, so all amounts round
     * the same way.
     */
    @Ignore private static int ROUNDING_MODE = 4;

    //primary key
    @PrimaryKey
    @SerializedName("tripId") private String rideReference;
    @SerializedName("rmid") private Long rmid;

    @SerializedName("comments") private String comments;
    @SerializedName("agencyDesignator") private Long agencyDesignator;

    /**
     * The only persisted form of the balance; balanceValue holds the decimal form in memory and
     * stays null until getBalance or setBalance runs.
     */
    @SerializedName(value = "balance") private int balance;
    @Ignore private BigDecimal balanceValue;
    @Ignore private Long driverId;

    @Ignore private BigDecimal farePrice;
    @Ignore private BigDecimal totalExtraPrice;

    @SerializedName("rmpayCustomer") private boolean isRMPayCustomer;
    @Ignore private ArrayList<Extra> extrasList;
    @Ignore private ArrayList<Coupon> couponList;

    //stored in Realm
    @SerializedName("user_id") private Long userId;
    @SerializedName("forename") private String forename;
    @SerializedName("surname") private String surname;
    @SerializedName("tripDate") private String tripDate;
    @SerializedName("message") private String message;
    @SerializedName("isPaid") private boolean isPaid;
    @SerializedName("requiredAttendant") private boolean isAttendantRequired;
    @SerializedName("smartCard") private SmartCard smartCard;
    @SerializedName("smartCardId") private String smartCardId;

    //transient
    @Ignore private HashMap<String, Payment> payments;

    /**
     * Starts with empty lists and payments and zero prices so the sums below work at once; the
     * Long constructor sets none of these, leaving them null.
     */
    public Customer() {
        extrasList = new ArrayList<>();
        couponList = new ArrayList<>();
        totalExtraPrice = BigDecimal.ZERO;
        farePrice = BigDecimal.ZERO;
        payments = new HashMap<>();
        setPaid(false);
    }

    public Customer(Long rmid) {
        setRmid(rmid);
    }

    //Methods
    public ArrayList<Extra> getExtrasList() {
        return extrasList;
    }

    public void setExtrasList(ArrayList<Extra> extrasList) {
        this.extrasList = extrasList;
    }

    public ArrayList<Coupon> getCouponList() {
        return couponList;
    }

    public void setCouponList(ArrayList<Coupon> couponList) {
        this.couponList = couponList;
    }

    public String getForename() {
        return forename;
    }

    public void setForename(String forename) {
        this.forename = forename;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public BigDecimal getFarePrice() {
        return farePrice;
    }

    public void setFarePrice(BigDecimal farePrice) {
        this.farePrice = farePrice;
    }

    // balance is stored in cents
    public BigDecimal getBalance() {
        // Divides the hundredths by 100 to two places, e.g. 1250 gives 12.50, and caches the
        // result for getExpectedTransactionValue.
        balanceValue = new BigDecimal(balance).divide(BASE_VAL, 2, ROUNDING_MODE);
        return balanceValue;
    }

    public void setBalance(BigDecimal balance) {
        // Multiplies by 100 and drops any fraction with intValue, e.g. 12.345 becomes 1234.50 and
        // stores 1234; a null argument throws.
        this.balance = balance.multiply(BASE_VAL).setScale(2, ROUNDING_MODE).intValue();
        this.balanceValue = balance;
    }

    public BigDecimal getTotalExtraPrice() {
        return totalExtraPrice;
    }

    public void setTotalExtraPrice(BigDecimal totalExtraPrice) {
        this.totalExtraPrice = totalExtraPrice;
    }

    public boolean isRMPayCustomer() {
        return isRMPayCustomer;
    }

    public void setRMPayCustomer(boolean RMPayCustomer) {
        isRMPayCustomer = RMPayCustomer;
    }

    public HashMap getPayments() {
        return payments;
    }

    public void setPayments(HashMap payments) {
        this.payments = payments;
    }

    /**
     * Keyed by type, so a positive amount replaces any earlier payment of the same type, while an
     * amount of zero or less removes that type rather than storing it.
     */
    public void addPayment(Payment payment) {
        String paymentType = payment.getType();

        if (payment.getAmount() > 0)
            payments.put(paymentType, payment);
        else if (payments.get(paymentType) != null)
            payments.remove(paymentType);
    }

    /**
     * Stores the payment whatever its amount, unlike addPayment, again replacing any entry of the
     * same type.
     */
    public void addDefaultPayment(Payment payment) {
        String paymentType = payment.getType();
        payments.put(paymentType, payment);
    }

    public void removePayment(String paymentType) {
        payments.remove(paymentType);
    }

    public BigDecimal getChange() {
        // Change is what was paid beyond fare plus extras, e.g. paid 20, fare 15, extras 2 gives
        // 3.00; it is reported as zero when negative or when a payment keyed "coupon" is present.
        BigDecimal change = getPaidTotal()
                            .subtract(farePrice.add(totalExtraPrice))
                            .setScale(2, ROUNDING_MODE);

        if (change.compareTo(BigDecimal.ZERO) >= 0 && !payments.containsKey("coupon"))
            return change;
        else
            return BigDecimal.ZERO;
    }

    public BigDecimal getTempChange(BigDecimal totalFareAmount, BigDecimal paymentAmount) {
        // Uses the passed fare and payment rather than the stored fare and payments, adding only
        // the stored extras; e.g. payment 10 against fare 12 with no extras gives -2.00, returned
        // as zero.
        BigDecimal change = paymentAmount.subtract(totalFareAmount.add(totalExtraPrice));
        change = change.setScale(2, ROUNDING_MODE);

        if (change.compareTo(BigDecimal.ZERO) < 0)
            return BigDecimal.ZERO;
        else
            return change;
    }

    public BigDecimal getPaidTotal() {
        BigDecimal totalPaid = BigDecimal.ZERO;
        ArrayList<Payment> paymentList = new ArrayList<>(payments.values());

        // Copies the values to a list and rounds the running sum to two places after each
        // addition; an empty map gives zero.
        for (Payment payment : paymentList)
            totalPaid = totalPaid.add(new BigDecimal(payment.getAmount())).setScale(2, ROUNDING_MODE);

        return totalPaid;
    }

    public Long getRmid() {
        return rmid;
    }

    public void setRmid(Long rmid) {
        this.rmid = rmid;
    }

    public Long getDriverId() {
        return driverId;
    }

    public void setDriverId(Long driverId) {
        this.driverId = driverId;
    }

    public BigDecimal getSummarizedFarePrice() {
        // Amount still owed: fare plus extras minus paid, floored at zero, e.g. fare 15, extras 2,
        // paid 10 gives 7.
        BigDecimal summarizedFarePrice = farePrice.add(totalExtraPrice).subtract(getPaidTotal());

        if (summarizedFarePrice.compareTo(BigDecimal.ZERO) < 0) {
            return BigDecimal.ZERO;
        }
        return summarizedFarePrice;
    }

    public BigDecimal getExpectedTransactionValue() {
        // Uses the cached balanceValue, so getBalance or setBalance must have run first; e.g. a
        // balance of 12.50 with 7 owed gives 5.50, and the result goes negative when the balance
        // is short.
        return balanceValue.subtract(getSummarizedFarePrice());
    }

    public String getSmartCardId() {
        return smartCardId;
    }

    public void setSmartCardId(String smartCardId) {
        this.smartCardId = smartCardId;
    }

    public String getRideReference() {
        return rideReference;
    }

    public void setRideReference(String rideReference) {
        this.rideReference = rideReference;
    }

    public String getTripDate() {
        return tripDate;
    }

    public void setTripDate(String tripDate) {
        this.tripDate = tripDate;
    }

    public Long getAgencyDesignator() {
        return agencyDesignator;
    }

    public void setAgencyDesignator(Long agencyDesignator) {
        this.agencyDesignator = agencyDesignator;
    }

    public SmartCard getSmartCard() {
        return smartCard;
    }

    public void setSmartCard(SmartCard smartCard) {
        this.smartCard = smartCard;
    }

    public BigDecimal getCouponTotalValue() {
        BigDecimal value = BigDecimal.ZERO;

        // Sums each coupon's total with no rounding or scale; needs a non-null couponList, which
        // reading from a parcel can set to null.
        for (Coupon item : couponList)
            value = value.add(new BigDecimal(item.getTotal()));

        return value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isPaid() {
        return isPaid;
    }

    public void setPaid(boolean paid) {
        isPaid = paid;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public boolean isAttendantRequired() {
        return isAttendantRequired;
    }

    public void setAttendantRequired(boolean attendantRequired) {
        this.isAttendantRequired = attendantRequired;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    @Override
    public String toString() {
        return "Customer{" +
                "rideReference='" + rideReference + '\'' +
                ", userId=" + userId +
                ", tripDate='" + tripDate + '\'' +
                ", isRMPayCustomer=" + isRMPayCustomer +
                ", extrasList=" + extrasList +
                ", couponList=" + couponList +
                ", farePrice=" + farePrice +
                ", totalExtraPrice=" + totalExtraPrice +
                ", balanceValue=" + balanceValue +
                ", payments=" + payments +
                ", driverId=" + driverId +
                ", agencyDesignator=" + agencyDesignator +
                ", rmid=" + rmid +
                ", forename='" + forename + '\'' +
                ", surname='" + surname + '\'' +
                ", balance=" + balance +
                ", smartCardId='" + smartCardId + '\'' +
                ", smartCard=" + smartCard +
                ", message='" + message + '\'' +
                ", isPaid=" + isPaid +
                ", isAttendantReq=" + isAttendantRequired +
                '}';
    }

}
