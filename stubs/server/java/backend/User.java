// Part of the stand-in for the app's backend, which can't be had here: a user account.
package backend;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class User {
    public final String id;
    public String email, name, tel, passwordHash, tempPasswordHash, fbId, fbEmail, fbToken;
    public boolean smsVerified, hasTemporaryPassword, anonymized;
    public boolean receiveMenuEmail, receiveNewsEmail, receiveOffersEmail;
    public String receiveMenuEmailFrequency;
    public double credits;
    /** "CASH", "MPOS" or a card token */
    public String defaultPaymentMethod = "CASH";
    public String defaultAddressId;
    public Map<String, Object> latestInvoice;
    public int ordersCount;
    /** the install-referrer data sent at registration */
    public final Map<String, String> originator = new LinkedHashMap<>();
    public final List<Offer> offers = new ArrayList<>();
    /** codes of the vouchers already used on an order */
    public final Set<String> usedVouchers = new HashSet<>();
    /** the last SMS code sent and until when it holds (epoch ms) */
    public String smsCode;
    public long smsCodeUntil, resetAt;

    public User(String id) {
        this.id = id;
    }

    Map<String, Object> json(BackendServer s) {
        Address a = defaultAddressId == null ? null : s.addresses.get(defaultAddressId);
        boolean in = a != null && s.places.inRange(a);
        return Json.obj("id", id, "username", email, "name", name, "email", email, "tel", tel,
                "sms_verified", smsVerified, "default_address", a == null ? null : a.json(s),
                "latest_invoice", latestInvoice, "orders_count", ordersCount,
                "receive_menu_email", receiveMenuEmail, "receive_menu_email_frequency", receiveMenuEmailFrequency,
                "receive_news_email", receiveNewsEmail, "receive_offers_email", receiveOffersEmail,
                "in_range_lunch", in, "in_range_dinner", in, "venue_id", in ? s.venueId : null, "fb_id", fbId,
                "credits", credits, "default_payment_method", defaultPaymentMethod,
                "has_temporary_password", hasTemporaryPassword);
    }
}
