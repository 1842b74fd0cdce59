// Part of the stand-in for the app's backend, which can't be had here: the menu, time slots, prices, orders and 3-D Secure.
package backend;

import static backend.BackendServer.money;
import static backend.BackendServer.refuse;
import static backend.BackendServer.round2;

import backend.BackendServer.Reply;
import backend.BackendServer.Req;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Kitchen {
    private static final int SLOT_MINUTES = 20, SLOT_LEAD = 30, MAX_SLOTS = 12, ASAP_FROM = 15, ASAP_LENGTH = 30;
    private static final Pattern DISH_KEY = Pattern.compile("order\\[dishes\\]\\[([^\\]]+)\\]\\[dish\\]");
    private static final String[][] INVOICE = {{"Name", "name"}, {"Profession", "profession"},
            {"Address", "address"}, {"VatNum", "vat_num"}, {"TaxOffice", "tax_office"}};

    /** A 3-D Secure session: the amount shown on the bank page and whether it was approved. */
    static final class Secure {
        String xid, tmpToken, userId;
        double amount;
        boolean approved;
    }

    /** An order as its parameters describe it, priced. */
    static final class Draft {
        Address address;
        final List<Order.Item> items = new ArrayList<>();
        double subtotal, withPromo, credits, yellowsAmount, payable;
        int yellowsPoints;
        String code, promoError, payment = "CASH";
        Promo promo;
        Offer offer;
        boolean needsSms;
        Card card;
        Map<String, Object> timeslot, invoice;
    }

    private final BackendServer s;
    final Map<String, Secure> secure = new HashMap<>();

    Kitchen(BackendServer s) {
        this.s = s;
    }

    private boolean open(LocalDate day) {
        return !s.closedDays.contains(day.getDayOfWeek());
    }

    boolean canOrderNow() {
        LocalTime t = s.timeNow();
        return open(s.today()) && !t.isBefore(s.opens) && !t.isAfter(s.closes);
    }

    /** "none" below min_version, "partial" below latest_version, else "full". */
    String compatibility(String version) {
        if (version == null || version.isEmpty()) return "full";
        return compare(version, s.minVersion) < 0 ? "none" : compare(version, s.latestVersion) < 0 ? "partial" : "full";
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D.*", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double parse(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    @SuppressWarnings("unchecked")
    Reply menu(Req r, User u) {
        LocalDate today = s.today(), day = today;
        if (r.get("date") != null && !r.get("date").isEmpty()) {
            try {
                day = LocalDate.parse(r.get("date"));
            } catch (DateTimeParseException e) {
                return Reply.error(400, "The date is not valid.");
            }
        }
        int width = parse(r.get("imageWidth")) > 0 ? (int) Math.min(640, parse(r.get("imageWidth"))) : 320;
        boolean slotted = s.almostOnDemand || s.preorder;
        Map<String, Object> menu = Json.obj("start_time", s.date(day.atTime(s.opens)), "end_time", s.date(day.atTime(s.closes)),
                "start_day", s.startDay, "end_day", s.endDay, "minimum_order", s.minimumOrder, "eta", s.etaMinutes,
                "online_payment_fee", 0, "charity_money_per_order", s.charity,
                "venue", Json.obj("id", s.venueId, "area_name", s.areaName, "3ds_enabled", s.threeDs),
                "version_compatibility", compatibility(r.get("version")),
                "can_order", day.equals(today) && canOrderNow(), "can_preorder", s.preorder,
                "closed_message", s.closedMessage, "almost_on_demand", s.almostOnDemand,
                "preorder_discounts_enabled", s.preorderDiscounts,
                "available_timeslots", !slotted || canOrderNow() || slots().stream().anyMatch(t -> (Boolean) t.get("active")));
        Address a = s.addresses.get(r.get("address"));
        if (a != null && u != null && a.userId.equals(u.id)) menu.put("address", a.json(s));
        Map<String, Object> byCategory = new LinkedHashMap<>();
        if (open(day)) {
            for (Dish d : s.dishes) {
                ((List<Object>) byCategory.computeIfAbsent(d.category, k -> new ArrayList<>())).add(d.json(s, day, r.base(), width));
            }
        }
        menu.put("dishes", byCategory);
        return Reply.ok(menu);
    }

    /** Today's slots, from the hour of opening (or of now, if later) until closing. */
    List<Map<String, Object>> slots() {
        List<Map<String, Object>> list = new ArrayList<>();
        if (!open(s.today())) return list;
        int now = s.timeNow().toSecondOfDay() / 60, opens = s.opens.toSecondOfDay() / 60;
        int closes = s.closes.toSecondOfDay() / 60;
        for (int m = Math.max(opens, now) / 60 * 60; m + SLOT_MINUTES <= closes && list.size() < MAX_SLOTS; m += SLOT_MINUTES) {
            list.add(Json.obj("id", String.format("%02d%02d", m / 60, m % 60), "start_time", hhmm(m),
                    "end_time", hhmm(m + SLOT_MINUTES), "active", m >= opens && m >= now + SLOT_LEAD));
        }
        return list;
    }

    private static String hhmm(int minutes) {
        return String.format("%02d:%02d:00", minutes / 60 % 24, minutes % 60);
    }

    Reply timeslots(User u, String addressId) {
        Address a = s.addresses.get(addressId);
        if (a == null || !a.userId.equals(u.id)) return Reply.error(404, "Unknown address.");
        List<Map<String, Object>> list = s.places.inRange(a) ? slots() : new ArrayList<>();
        int from = s.timeNow().toSecondOfDay() / 60 + ASAP_FROM;
        Map<String, Object> asap = Json.obj("id", "asap", "start_time", hhmm(from), "end_time", hhmm(from + ASAP_LENGTH),
                "active", canOrderNow());
        return Reply.ok(Json.obj("timeslots", list, "asap", list.isEmpty() ? null : asap));
    }

    /**
     * Prices the dishes as the app does (mains by tier in preorder mode with discounts, else their
     * cost) and looks the promo up as the user's offer, else as a voucher. For an order it also checks
     * the hours, stock, slot, credits, payment, yellows and invoice.
     */
    Draft draft(Req r, User u, boolean forOrder) {
        Draft d = new Draft();
        d.address = s.addresses.get(r.get("order[deliveryAddress]"));
        if (d.address == null || !d.address.userId.equals(u.id)) throw refuse(400, "Choose a delivery address.");
        if (!s.places.inRange(d.address)) throw refuse(400, "The address is outside the delivery area.");
        LocalDate today = s.today();
        Map<Dish, Integer> wanted = new LinkedHashMap<>();
        int mains = 0;
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            Matcher m = DISH_KEY.matcher(e.getKey());
            if (!m.matches()) continue;
            LocalDate day = Dish.dayOf(e.getValue());
            Dish dish = null;
            for (Dish x : s.dishes) if (day != null && x.idOn(day).equals(e.getValue())) dish = x;
            int portions = (int) parse(r.get("order[dishes][" + m.group(1) + "][portions]"));
            if (dish == null || portions <= 0) throw refuse(400, "Unknown dish or portions: " + e.getValue());
            if (day.isAfter(today)) throw refuse(400, dish.name + " can't be ordered yet.");
            if (day.isBefore(today)) throw refuse(411, "It is too late to order " + dish.name + ".");
            wanted.put(dish, portions);
            if (dish.isMain()) mains += portions;
        }
        if (wanted.isEmpty()) throw refuse(400, "The basket is empty.");
        boolean tiers = s.preorder && s.preorderDiscounts;
        for (Map.Entry<Dish, Integer> e : wanted.entrySet()) {
            double unit = tiers ? e.getKey().tierPrice(mains) : e.getKey().cost;
            d.items.add(new Order.Item(e.getKey(), today, e.getValue(), unit));
            d.subtotal += unit * e.getValue();
        }
        d.subtotal = round2(d.subtotal);
        d.code = r.get("order[promo]");
        if (d.code != null && !d.code.isEmpty()) {
            for (Offer o : u.offers) if (o.id.equals(d.code)) d.offer = o;
            Promo voucher = s.promos.get(d.code.toUpperCase(Locale.ROOT));
            d.promo = d.offer != null ? d.offer.promo : voucher != null && "Voucher".equals(voucher.kind) ? voucher : null;
            if (d.promo == null) d.promoError = "This code is not valid.";
            else if (d.offer != null && !d.offer.active(s.now())) d.promoError = "This offer has expired or was used.";
            else if (d.offer == null && u.usedVouchers.contains(d.promo.code)) d.promoError = "You have already used this code.";
            d.needsSms = d.promoError == null && d.promo.requiresSms && !u.smsVerified;
        }
        boolean applies = d.promo != null && d.promoError == null && !d.needsSms;
        d.withPromo = d.payable = round2(d.subtotal - (applies ? d.promo.discount(d.subtotal) : 0));
        if (forOrder) checkOrder(r, u, d);
        return d;
    }

    private void checkOrder(Req r, User u, Draft d) {
        String slot = r.get("order[timeslot]");
        if (slot != null && !slot.isEmpty()) {
            for (Map<String, Object> t : slots()) if (t.get("id").equals(slot) && (Boolean) t.get("active")) d.timeslot = t;
        }
        boolean early = s.preorder && d.timeslot != null && s.timeNow().isBefore(s.opens);
        if (!canOrderNow() && !early) throw refuse(411, "It is too late to order today.");
        if (slot != null && !slot.isEmpty() && d.timeslot == null) throw refuse(400, "The time slot is no longer available.");
        for (Order.Item i : d.items) {
            if (i.dish.temporarilyUnavailable || s.remaining(i.dish, i.day) < i.portions) {
                throw refuse(410, "Not enough portions of " + i.dish.name + " are left.");
            }
        }
        if (d.promoError != null) throw refuse(400, d.promoError);
        if (d.needsSms) throw refuse(400, "Verify your phone to use this code.");
        double credits = parse(r.get("order[credits]"));
        if (credits > u.credits + 0.005) throw refuse(400, "You don't have that many credits.");
        d.credits = round2(Math.max(0, Math.min(credits, d.payable)));
        d.payable = round2(d.payable - d.credits);
        String pm = r.get("order[paymentMethod]");
        if ("MPOS".equals(pm)) {
            d.payment = pm;
        } else if (pm != null && !pm.isEmpty() && !pm.equals("CASH")) {
            d.card = s.cards.get(pm);
            if (d.card == null || !d.card.userId.equals(u.id)) throw refuse(400, "Unknown card.");
            d.payment = pm;
        }
        if ("true".equals(r.get("order[yellows][redeemYellows]"))) {
            int points = (int) parse(r.get("order[yellows][pointsBurned]"));
            if (d.card == null || points <= 0 || points > d.card.yellows) throw refuse(400, "Not enough yellows on this card.");
            d.yellowsPoints = points;
            d.yellowsAmount = round2(Math.min(points * s.yellowsRate, d.payable));
            d.payable = round2(d.payable - d.yellowsAmount);
        }
        if ("INVOICE".equals(r.get("order[documentType]"))) {
            d.invoice = Json.obj("type", "INVOICE", "status", "ISSUED");
            Map<String, List<String>> errors = new LinkedHashMap<>();
            for (String[] f : INVOICE) {
                String v = r.get("order[invoice" + f[0] + "]");
                if (v == null || v.trim().isEmpty()) errors.put("invoice" + f[0], List.of("This field is required."));
                d.invoice.put("invoice_" + f[1], v);
            }
            if (!errors.isEmpty()) throw new BackendServer.Refusal(Reply.fields(errors));
        }
    }

    Reply validatePromo(Req r, User u) {
        Draft d = draft(r, u, false);
        if (d.code == null || d.code.isEmpty()) return Reply.error(400, "No code was given.");
        if (d.needsSms) {
            return Reply.json(403, Json.obj("promo", d.code, "valid", false, "requiresSmsVerification", true,
                    "error", "Verify your phone to use this code."));
        }
        if (d.promoError != null) {
            return Reply.ok(Json.obj("promo", d.code, "valid", false, "oldPrice", d.subtotal, "newPrice", d.subtotal,
                    "error", d.promoError));
        }
        return Reply.ok(Json.obj("promo", d.code, "valid", true, "oldPrice", d.subtotal, "newPrice", d.withPromo,
                "couponValue", d.promo.value(), "couponCap", d.promo.cap > 0 ? money(d.promo.cap) : null));
    }

    Reply place(Req r, User u) {
        String tmp = r.get("order[tmpToken]");
        for (Order o : s.orders) {
            if (tmp != null && tmp.equals(o.tmpToken) && o.userId.equals(u.id)) return Reply.ok(o.json(s, r.base()));
        }
        Draft d = draft(r, u, true);
        if (d.card != null && s.threeDs) {
            Map<?, ?> info = null;
            try {
                info = (Map<?, ?>) Json.parse(r.get("order[response3ds]"));
            } catch (RuntimeException ignored) {
            }
            Secure sec = info == null ? null : secure.get(String.valueOf(info.get("Xid")));
            if (sec == null || !sec.approved || !"1".equals(info.get("MdStatus")) || !sec.userId.equals(u.id)
                    || !Objects.equals(sec.tmpToken, tmp) || Math.abs(sec.amount - d.payable) > 0.005) {
                throw refuse(400, "The payment needs 3-D Secure verification.");
            }
        }
        long now = s.now();
        Order o = new Order(s.nextId("o"), u.id, tmp);
        Order last = null;
        for (Order x : s.orders) if (x.userId.equals(u.id)) last = x;
        if (last != null) {
            LocalDate lastDay = Instant.ofEpochMilli(last.createdAt).atZone(s.clock.getZone()).toLocalDate();
            o.daysSinceLastOrder = (int) ChronoUnit.DAYS.between(lastDay, s.today());
        }
        o.items.addAll(d.items);
        for (Order.Item i : d.items) s.sold.merge(i.dish.idOn(i.day), i.portions, Integer::sum);
        u.credits = round2(u.credits - d.credits);
        if (d.offer != null) d.offer.used = true;
        else if (d.promo != null) u.usedVouchers.add(d.promo.code);
        if (d.card != null) d.card.yellows -= d.yellowsPoints;
        u.ordersCount++;
        o.tel = r.get("order[user][tel]");
        if ((u.tel == null || u.tel.isEmpty()) && o.tel != null && o.tel.matches("69[0-9]{8}")) u.tel = o.tel;
        o.documentType = d.address.documentType = d.invoice != null ? "INVOICE" : "RECEIPT";
        if (d.invoice != null) {
            d.invoice.put("id", "inv-" + o.id);
            d.invoice.put("amount", d.payable);
            o.invoice = u.latestInvoice = d.invoice;
        }
        o.deliveryAddress = d.address.json(s);
        o.paymentMethod = d.payment;
        o.promo = d.promo == null ? null : d.code;
        o.transactionMoney = d.subtotal;
        o.withPromo = d.withPromo;
        o.creditsUsed = d.credits;
        o.yellowsPoints = d.yellowsPoints;
        o.yellowsAmount = d.yellowsAmount;
        o.amountPayable = d.payable;
        o.withCouvert = "1".equals(r.get("order[withCouvert]"));
        o.response3ds = r.get("order[response3ds]");
        o.timeslot = d.timeslot;
        o.timeOfDay = s.timeNow().getHour() < 17 ? "lunch" : "dinner";
        o.createdAt = now;
        if (d.timeslot != null) {
            o.deliverAt = s.millis(s.today().atTime(LocalTime.parse((String) d.timeslot.get("end_time"))));
            o.assignAt = Math.max(now, o.deliverAt - 25 * 60000L);
        } else {
            o.deliverAt = now + s.etaMinutes * 60000L;
            o.assignAt = Math.min(now + 5 * 60000L, o.deliverAt);
        }
        s.orders.add(o);
        return Reply.ok(o.json(s, r.base()));
    }

    /** The user's latest order, until an hour after its delivery. */
    Reply currentOrder(Req r, User u) {
        for (int i = s.orders.size() - 1; i >= 0; i--) {
            Order o = s.orders.get(i);
            if (o.userId.equals(u.id) && s.now() < o.deliverAt + 3600000L) return Reply.ok(o.json(s, r.base()));
            if (o.userId.equals(u.id)) break;
        }
        return Reply.error(404, "There is no current order.");
    }

    Reply orders(Req r, User u) {
        List<Object> list = new ArrayList<>();
        for (int i = s.orders.size() - 1; i >= 0; i--) {
            if (s.orders.get(i).userId.equals(u.id)) list.add(s.orders.get(i).json(s, r.base()));
        }
        return Reply.ok(list);
    }

    /** GET: the bank's page for the order's amount; POST: its answer, sent on to the app's success or fail URL. */
    Reply secure(Req r) {
        String fail = r.base() + "/init-3ds-piraeus/fail";
        if (r.method.equals("POST")) {
            Secure sec = secure.get(r.get("session"));
            if (sec == null || !"approve".equals(r.get("answer"))) return Reply.redirect(fail);
            sec.approved = true;
            String ref = sec.tmpToken == null ? "" : sec.tmpToken;
            Map<String, Object> info = Json.obj("AuthenticationStatus", "Y", "Cavv", BackendServer.token(),
                    "DsTransID", UUID.randomUUID().toString(), "Eci", "05", "EnrollmentStatus", "Y",
                    "MdErrorMsg", "Authenticated", "MdStatus", "1", "PAResVerified", "true", "Protocol", "2.2.0",
                    "Xid", sec.xid, "MerchantReference", ref);
            String data = Json.write(Json.obj("Response3DSInfo", info, "result3ds", "success", "tmpToken", ref));
            data = Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
            return Reply.redirect(r.base() + "/init-3ds-piraeus/success?data=" + URLEncoder.encode(data, StandardCharsets.UTF_8));
        }
        User u = s.auth(r);
        if (u == null) return Reply.html(401, "Not signed in", "<p>Please sign in again.</p>");
        Draft d;
        try {
            d = draft(r, u, true);
        } catch (BackendServer.Refusal e) {
            return Reply.redirect(fail);
        }
        if (d.card == null) return Reply.redirect(fail);
        Secure sec = new Secure();
        sec.xid = BackendServer.token();
        sec.tmpToken = r.get("order[tmpToken]");
        sec.userId = u.id;
        sec.amount = d.payable;
        secure.put(sec.xid, sec);
        return Reply.html(200, "3-D Secure", "<p>Pay <b>&euro;" + money(d.payable) + "</b> with the card ending in "
                + d.card.last4 + "?</p><form method=\"post\" action=\"/api/v3/init_3ds\">"
                + "<input type=\"hidden\" name=\"session\" value=\"" + sec.xid + "\">"
                + "<button name=\"answer\" value=\"approve\">Approve</button> "
                + "<button name=\"answer\" value=\"decline\">Decline</button></form>");
    }
}
