// Part of the stand-in for the app's backend, which can't be had here: addresses and the geocoder over the seed streets.
package backend;

import backend.BackendServer.Reply;
import backend.BackendServer.Req;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each seed street is a straight line from its first number to its last; numbers in between lie
 * evenly along it. An address is in range when its point is within rangeKm of the centre.
 */
class Places {
    static final class Street {
        String name, municip, zip;
        int from, to;
        double lat1, lon1, lat2, lon2;

        double[] at(int number) {
            double t = to == from ? 0 : (double) (number - from) / (to - from);
            return new double[] {lat1 + t * (lat2 - lat1), lon1 + t * (lon2 - lon1)};
        }
    }

    private static final double MAX_METRES_FROM_STREET = 150;
    private final BackendServer s;
    final List<Street> streets = new ArrayList<>();
    final double centreLat, centreLon, rangeKm;
    final String polygonId;

    @SuppressWarnings("unchecked")
    Places(BackendServer s, Map<String, Object> seed) {
        this.s = s;
        List<Object> centre = (List<Object>) seed.get("centre");
        centreLat = (Double) centre.get(0);
        centreLon = (Double) centre.get(1);
        rangeKm = (Double) seed.get("range_km");
        polygonId = (String) seed.get("polygon_id");
        for (Object o : (List<Object>) seed.get("streets")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Street st = new Street();
            st.name = (String) m.get("street");
            st.municip = (String) m.get("municip");
            st.zip = (String) m.get("zip");
            st.from = ((Double) m.get("from")).intValue();
            st.to = ((Double) m.get("to")).intValue();
            List<Object> a = (List<Object>) m.get("start"), b = (List<Object>) m.get("end");
            st.lat1 = (Double) a.get(0);
            st.lon1 = (Double) a.get(1);
            st.lat2 = (Double) b.get(0);
            st.lon2 = (Double) b.get(1);
            streets.add(st);
        }
    }

    static String fold(String text) {
        return Normalizer.normalize(text == null ? "" : text.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).replace('\u03c2', '\u03c3');
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    boolean inRange(Address a) {
        return a.lat != null && km(a.lat, a.lon, centreLat, centreLon) <= rangeKm;
    }

    private static Integer number(String text) {
        try {
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    /** Sets the address's point (or none) and municipality from the seed street it names. */
    void locate(Address a) {
        a.lat = a.lon = null;
        Integer n = number(a.number);
        for (Street st : streets) {
            if (fold(st.name).equals(fold(a.street)) && n != null && n >= st.from && n <= st.to
                    && (a.zip == null || a.zip.isEmpty() || a.zip.trim().equals(st.zip))) {
                double[] p = st.at(n);
                a.lat = Math.round(p[0] * 1e6) / 1e6;
                a.lon = Math.round(p[1] * 1e6) / 1e6;
                a.municipality = st.municip;
                if (a.town == null || a.town.isEmpty()) a.town = st.municip;
                if (a.zip == null || a.zip.isEmpty()) a.zip = st.zip;
            }
        }
        if (a.lat == null) a.municipality = a.town;
    }

    private static Map<String, Object> item(Street st, Integer n) {
        double[] p = st.at(n == null ? st.from : n);
        String num = n == null ? "" : String.valueOf(n);
        return Json.obj("address", st.name + (n == null ? "" : " " + n) + ", " + st.municip + " " + st.zip,
                "location", Json.obj("x", p[1], "y", p[0]),
                "attributes", Json.obj("street", st.name, "num", num, "municip", st.municip, "zip", st.zip, "addType", "street"));
    }

    /** Street suggestions for typed text such as "Ερμού 12", nearest to lat/lon first. */
    Reply autocomplete(Req r) {
        String text = fold(r.get("address"));
        Integer n = null;
        int space = text.lastIndexOf(' ');
        if (space > 0 && number(text.substring(space + 1)) != null) {
            n = number(text.substring(space + 1));
            text = text.substring(0, space).trim();
        }
        double lat = parse(r.get("lat"), centreLat), lon = parse(r.get("lon"), centreLon);
        int limit = (int) parse(r.get("cntLimit"), 5);
        List<Street> found = new ArrayList<>();
        for (Street st : streets) if (!text.isEmpty() && fold(st.name).contains(text)) found.add(st);
        found.sort(Comparator.comparingDouble(st -> km(lat, lon, st.lat1, st.lon1)));
        List<Object> items = new ArrayList<>();
        for (Street st : found.subList(0, Math.min(limit, found.size()))) {
            items.add(item(st, n != null && n >= st.from && n <= st.to ? n : null));
        }
        return Reply.ok(Json.obj("addressItems", items));
    }

    /** The known address nearest to the point, if a seed street passes close by. */
    Reply reverse(Req r) {
        double lat = parse(r.get("lat"), Double.NaN), lon = parse(r.get("lon"), Double.NaN);
        Street best = null;
        double bestT = 0, bestKm = Double.MAX_VALUE;
        double k = Math.cos(Math.toRadians(lat));
        for (Street st : streets) {
            double dx = (st.lon2 - st.lon1) * k, dy = st.lat2 - st.lat1;
            double t = ((lon - st.lon1) * k * dx + (lat - st.lat1) * dy) / (dx * dx + dy * dy);
            t = Math.max(0, Math.min(1, t));
            double d = km(lat, lon, st.lat1 + t * (st.lat2 - st.lat1), st.lon1 + t * (st.lon2 - st.lon1));
            if (d < bestKm) {
                best = st;
                bestKm = d;
                bestT = t;
            }
        }
        List<Object> candidates = new ArrayList<>();
        if (best != null && bestKm * 1000 <= MAX_METRES_FROM_STREET) {
            candidates.add(item(best, (int) Math.round(best.from + bestT * (best.to - best.from))));
        }
        return Reply.ok(Json.obj("candidates", candidates));
    }

    private static double parse(String text, double fallback) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException | NullPointerException e) {
            return fallback;
        }
    }

    private Address owned(User u, String id) {
        Address a = s.addresses.get(id);
        if (a == null || !a.userId.equals(u.id)) throw BackendServer.refuse(404, "Unknown address.");
        return a;
    }

    Reply list(User u) {
        List<Object> list = new ArrayList<>();
        for (Address a : s.addresses.values()) if (a.userId.equals(u.id)) list.add(a.json(s));
        return Reply.ok(list);
    }

    Reply create(Req r, User u) {
        Address a = new Address(s.nextId("a"), u.id);
        fill(a, r);
        s.addresses.put(a.id, a);
        return Reply.ok(a.json(s));
    }

    Reply patch(Req r, User u, String id) {
        Address a = owned(u, id);
        fill(a, r);
        return Reply.ok(a.json(s));
    }

    /** Takes the fields sent; the point is the one sent, else found from the street when the street changed or none is known. */
    private void fill(Address a, Req r) {
        String[] keys = {"address", "addrNum", "town", "zipCode"};
        String[] now = {a.street, a.number, a.town, a.zip};
        Map<String, List<String>> errors = new LinkedHashMap<>();
        boolean moved = false;
        for (int i = 0; i < keys.length; i++) {
            String v = r.get("address[" + keys[i] + "]");
            if (v != null) {
                moved |= !v.trim().equals(now[i]);
                now[i] = v.trim();
            }
            if (now[i] == null || now[i].isEmpty()) errors.put(keys[i], List.of("This field is required."));
        }
        if (!errors.isEmpty()) throw new BackendServer.Refusal(Reply.fields(errors));
        a.street = now[0];
        a.number = now[1];
        a.town = now[2];
        a.zip = now[3];
        a.bell = pick(r, "bell", a.bell);
        a.flat = pick(r, "flat", a.flat);
        a.specificIndication = pick(r, "specificIndication", a.specificIndication);
        a.comments = pick(r, "comments", a.comments);
        a.companyName = pick(r, "companyName", a.companyName);
        double lat = parse(r.get("address[latitude]"), Double.NaN), lon = parse(r.get("address[longitude]"), Double.NaN);
        if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
            locate(a);
            a.lat = lat;
            a.lon = lon;
        } else if (moved || a.lat == null) {
            locate(a);
        }
    }

    private static String pick(Req r, String key, String old) {
        String v = r.get("address[" + key + "]");
        return v == null ? old : v;
    }

    Reply delete(User u, String id) {
        Address a = owned(u, id);
        s.addresses.remove(a.id);
        if (a.id.equals(u.defaultAddressId)) u.defaultAddressId = null;
        return Reply.ok(Json.obj());
    }

    Reply setDefault(User u, String id) {
        Address a = owned(u, id);
        u.defaultAddressId = a.id;
        return Reply.ok(a.json(s));
    }
}
