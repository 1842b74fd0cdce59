// Part of the stand-in for the app's backend, which can't be had here: a promo given to one user.
package backend;

import java.util.Map;

public class Offer {
    public final String id;
    public final Promo promo;
    /** epoch ms */
    public long activeUntil;
    public boolean used;

    public Offer(String id, Promo promo, long activeUntil) {
        this.id = id;
        this.promo = promo;
        this.activeUntil = activeUntil;
    }

    boolean active(long now) {
        return !used && now < activeUntil;
    }

    Map<String, Object> json(BackendServer s) {
        return Json.obj("id", id, "promo", promo.json(), "active_until", s.date(activeUntil));
    }
}
