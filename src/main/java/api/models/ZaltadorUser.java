/*
 * Holds a user profile as mapped from API fields: contact details, notification preferences,
 * delivery ranges, credits and default payment. Most members are plain getters. The logic sits in
 * the delivery-person choice, the cash check, the order-count test and identity, where equals and
 * hashCode use only id. getFields builds a field-selection string that nests the address and
 * delivery-person selectors.
 */
package api.models;

import android.text.TextUtils;

public class ZaltadorUser extends ZaltadorBaseModel {
    String id;
    String name;
    String tel;
    String email;
    boolean mp_aliased;
    boolean receive_aggregate_email;
    ZaltadorAddress default_address;
    ZaltadorDeliveryPerson delivery_person;
    ZaltadorDeliveryPerson employee;
    boolean sms_verified;
    boolean vip;
    ZaltadorInvoiceData latest_invoice;
    /**
     * Starts at 0, so hasOrderedBefore is false until a count above zero is set.
     */
    int orders_count = 0;
    boolean receive_arrival_sms;
    String receive_menu_email_frequency;
    boolean receive_offers_email;
    boolean receive_menu_email;
    boolean receive_news_email;
    boolean receive_offer_sms;

    boolean in_range_lunch;
    boolean in_range_dinner;
    String venue_id;
    String fb_id;

    float credits;
    String default_payment_method;
    String username;

    /**
     * Matched case-sensitively against default_payment_method by hasDefaultPaymentCash.
     */
    public static final String PAYMENT_METHOD_CASH = "CASH";

    boolean has_temporary_password;

    /**
     * Neither constructor sets id, so two users built this way are equal under equals and share a
     * hash.
     */
    public ZaltadorUser(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public ZaltadorUser(String name, String email, String telephone) {
        this.name = name;
        this.email = email;
        this.tel = telephone;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return tel;
    }

    public String getEmail() {
        return email;
    }

    public boolean getReceiveAggregate() {
        return receive_aggregate_email;
    }

    public ZaltadorAddress getDefaultAddress() {
        return default_address;
    }

    public void setDefaultAddress(ZaltadorAddress address) {
        default_address = address;
    }

    /**
     * employee takes precedence; delivery_person is returned only when employee is null, and it
     * may itself be null.
     */
    public ZaltadorDeliveryPerson getDeliveryPerson() {
        if (employee == null)
            return delivery_person;
        else
            return employee;
    }

    public boolean isAliased() {
        return mp_aliased;
    }

    public boolean isPhoneVerified() {
        return sms_verified;
    }

    public void setPhoneVerified(boolean verified) {
        sms_verified = verified;
    }

    public boolean isVip() {
        return vip;
    }

    public float getCredits() { return credits; }
    public ZaltadorInvoiceData getLatestInvoice() {return latest_invoice;}

    public boolean hasDefaultPaymentCash() {
        // True only for the exact string "CASH"; "cash" or "CASH " give false, and null returns
        // false before contentEquals runs.
        return (default_payment_method != null &&
                !TextUtils.isEmpty(default_payment_method) &&
                PAYMENT_METHOD_CASH.contentEquals(default_payment_method));
    }

    public String getPaymentToken() {
        return default_payment_method;
    }

    public boolean getReceiveArrivalSMS() { return receive_arrival_sms; }
    public int getOrdersCount() {
        return orders_count;
    }

    public boolean hasOrderedBefore() {
        return getOrdersCount() > 0;
    }

    public boolean hasTemporaryPassword() { return has_temporary_password; }

    public boolean getReceiveOfferSms() { return receive_offer_sms; }
    public boolean isInRangeLunch() { return in_range_lunch; }
    public boolean isInRangeDinner() { return in_range_dinner; }
    public String getVenueId() { return venue_id; }
    public String getFbId() {return fb_id; }

    @Override
    public int hashCode() {
        // The hash is 31 plus the id's hash, or 31 when id is null, which matches equals comparing
        // only id.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ZaltadorUser other = (ZaltadorUser) obj;
        // Null-safe id comparison: two null ids are equal, while a null id and a non-null id are
        // not.
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    public static String getFields() {
        // Nested objects appear as {name:[fields]}, filled from ZaltadorAddress.getFields and
        // ZaltadorDeliveryPerson.getFields. Preference, credit and payment fields are not listed
        // here.
        return "id,username,email,name,tel," +
                "{default_address:[" + ZaltadorAddress.getFields() + "]}," +
                "{delivery_person:[" + ZaltadorDeliveryPerson.getFields() + "]}," +
                "sms_verified,receive_aggregate_email,mp_aliased,vip";
    }

    public boolean getReceiveMenuEmail() {
        return receive_menu_email;
    }

    public String getReceiveMenuEmailFrequency() {
        return receive_menu_email_frequency;
    }

    public boolean getReceiveNewsEmail() {
        return receive_news_email;
    }

    public boolean getReceiveOffersEmail() {
        return receive_offers_email;
    }

    /**
     * Returns the same tel value as getPhone.
     */
    public String getTelephone() {
        return tel;
    }
}
