// Part of the stand-in for the app's backend, which can't be had here: a voucher or the promo behind an offer.
package backend;

import java.util.Map;

public class Promo {
    public String code, name, description;
    /** "Voucher" (typed by the user) or "Offer" (given to a user) */
    public String kind;
    /** percent as a fraction (0.1 = 10 %); absolute and cap in euros, a cap of 0 meaning none */
    public double percent, absolute, cap;
    public boolean requiresSms;

    /** The discount on a subtotal, never more than the subtotal. */
    double discount(double subtotal) {
        if (percent > 0) return Math.min(subtotal * percent, cap > 0 ? cap : subtotal);
        return Math.min(absolute, subtotal);
    }

    String value() {
        return percent > 0 ? "-" + Math.round(percent * 100) + "%" : "-" + BackendServer.money(absolute) + "\u20ac";
    }

    Map<String, Object> json() {
        return Json.obj("id", code, "promo_percent", percent, "promo_absolute", absolute, "promo_cap", cap,
                "name", name, "description", description, "type", kind,
                "requires_sms_verification", requiresSms, "treat", false);
    }
}
