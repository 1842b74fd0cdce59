// Part of the stand-in for the app's backend, which can't be had here: a saved payment card.
package backend;

import java.util.Map;

public class Card {
    public final String token, userId;
    public String bin, last4, holder, expirationMonth, expirationYear;
    /** 1 Visa, 2 MasterCard, 0 other */
    public int type;
    public int digits;
    /** loyalty points ("yellows") held on the card */
    public int yellows;

    public Card(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    Map<String, Object> json(String base) {
        return Json.obj("token", token, "bin", bin, "last4", last4,
                "maskedNumber", bin + "*".repeat(Math.max(0, digits - 10)) + last4,
                "expirationMonth", expirationMonth, "expirationYear", expirationYear, "type", type,
                "imageUrl", type == 0 ? base + "/images/card.png" : null);
    }
}
