// Part of the stand-in for the app's backend, which can't be had here: saved cards, their yellows and the add-card page.
package backend;

import backend.BackendServer.Reply;
import backend.BackendServer.Req;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

class Payments {
    private final BackendServer s;

    Payments(BackendServer s) {
        this.s = s;
    }

    private Card owned(User u, String token) {
        Card c = token == null ? null : s.cards.get(token);
        return c != null && c.userId.equals(u.id) ? c : null;
    }

    Reply list(Req r, User u) {
        List<Object> list = new ArrayList<>();
        for (Card c : s.cards.values()) if (c.userId.equals(u.id)) list.add(c.json(r.base()));
        return Reply.ok(Json.obj("defaultPaymentMethod", u.defaultPaymentMethod, "creditCards", list));
    }

    Reply setDefault(Req r, User u) {
        String t = r.get("token");
        if (!"CASH".equals(t) && !"MPOS".equals(t) && owned(u, t) == null) return Reply.error(400, "Unknown payment method.");
        u.defaultPaymentMethod = t;
        return Reply.ok(Json.obj("success", true));
    }

    Reply delete(Req r, User u) {
        Card c = owned(u, r.get("token"));
        if (c == null) return Reply.error(404, "Unknown card.");
        s.cards.remove(c.token);
        if (c.token.equals(u.defaultPaymentMethod)) u.defaultPaymentMethod = "CASH";
        return Reply.ok(Json.obj("success", true));
    }

    /** The card's points and what they are worth in euros. */
    Reply yellows(Req r, User u) {
        Card c = owned(u, r.get("cardToken"));
        if (c == null) return Reply.error(404, "Unknown card.");
        return Reply.ok(Json.obj("availableAmount", BackendServer.money(c.yellows * s.yellowsRate),
                "partnerExchangeRate", String.valueOf(s.yellowsRate), "availableBalance", c.yellows, "canRedeem", c.yellows > 0));
    }

    /** GET /add-card: the card form; POST /add-card: stores the card and redirects to /add-card/success or /fail. */
    Reply addCard(Req r) {
        if (r.path.equals("/add-card/success")) return Reply.html(200, "Card added", "");
        if (r.path.equals("/add-card/fail")) return Reply.html(200, "The card was not added", "");
        if (!r.path.equals("/add-card")) return Reply.error(404, "Not found");
        User u = s.auth(r);
        if (r.method.equals("POST")) return Reply.redirect(r.base() + (u != null && store(r, u) ? "/add-card/success" : "/add-card/fail"));
        if (u == null) return Reply.html(401, "Not signed in", "<p>Please sign in again.</p>");
        return Reply.html(200, "Add a card", "<form method=\"post\" action=\"/add-card\">"
                + "<input type=\"hidden\" name=\"access_token\" value=\"" + esc(r.get("access_token")) + "\">"
                + "<input type=\"hidden\" name=\"tmpToken\" value=\"" + esc(r.get("tmpToken")) + "\">"
                + "<p><label>Card number <input name=\"number\" inputmode=\"numeric\"></label></p>"
                + "<p><label>Name on card <input name=\"holder\"></label></p>"
                + "<p><label>Expiry <input name=\"month\" size=\"2\" placeholder=\"MM\"> / "
                + "<input name=\"year\" size=\"4\" placeholder=\"YYYY\"></label></p>"
                + "<p><label>CVV <input name=\"cvv\" size=\"4\"></label></p>"
                + "<p><button type=\"submit\">Save card</button></p></form>");
    }

    private static String esc(String v) {
        return v == null ? "" : v.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static int number(String v) {
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    private boolean store(Req r, User u) {
        String n = r.get("number") == null ? "" : r.get("number").replaceAll("[\\s-]", "");
        String cvv = r.get("cvv");
        int month = number(r.get("month")), year = number(r.get("year"));
        if (year >= 0 && year < 100) year += 2000;
        if (!n.matches("[0-9]{12,19}") || !luhn(n) || month < 1 || month > 12 || year < 2000 || cvv == null
                || !cvv.matches("[0-9]{3,4}") || YearMonth.of(year, month).isBefore(YearMonth.from(s.today()))) {
            return false;
        }
        Card c = new Card("card_" + BackendServer.token(), u.id);
        c.bin = n.substring(0, 6);
        c.last4 = n.substring(n.length() - 4);
        c.digits = n.length();
        int two = Integer.parseInt(n.substring(0, 2)), four = Integer.parseInt(n.substring(0, 4));
        c.type = n.startsWith("4") ? 1 : two >= 51 && two <= 55 || four >= 2221 && four <= 2720 ? 2 : 0;
        c.holder = r.get("holder");
        c.expirationMonth = String.format("%02d", month);
        c.expirationYear = String.valueOf(year);
        if (s.cards.values().stream().noneMatch(x -> x.userId.equals(u.id))) u.defaultPaymentMethod = c.token;
        s.cards.put(c.token, c);
        return true;
    }

    static boolean luhn(String n) {
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }
}
