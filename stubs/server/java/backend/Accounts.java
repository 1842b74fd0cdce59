// Part of the stand-in for the app's backend, which can't be had here: accounts, tokens, phone codes and offers.
package backend;

import backend.BackendServer.Reply;
import backend.BackendServer.Req;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

class Accounts {
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    private static final String PHONE = "69[0-9]{8}";
    private static final Set<String> FREQUENCIES = Set.of("daily", "1time_per_week", "2times_per_week", "week_menu");
    private static final long RESET_PAUSE = 5 * 60000L, CODE_LIFE = 10 * 60000L;

    private final BackendServer s;

    Accounts(BackendServer s) {
        this.s = s;
    }

    static String hash(String password) {
        byte[] salt = new byte[16];
        BackendServer.RANDOM.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(pbkdf2(password, salt));
    }

    static boolean check(String password, String stored) {
        if (password == null || stored == null) return false;
        String[] p = stored.split(":");
        return MessageDigest.isEqual(pbkdf2(password, Base64.getDecoder().decode(p[0])), Base64.getDecoder().decode(p[1]));
    }

    private static byte[] pbkdf2(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void add(Map<String, List<String>> errors, String field, String message) {
        errors.computeIfAbsent(field, k -> new ArrayList<>()).add(message);
    }

    Reply token(Req r) {
        String grant = r.get("grant_type");
        User u = null;
        if ("password".equals(grant)) {
            u = s.userByEmail(r.get("username"));
            if (u != null && !Accounts.check(r.get("password"), u.passwordHash)
                    && !Accounts.check(r.get("password"), u.tempPasswordHash)) u = null;
        } else if ("http://facebook.com/grants/facebook".equals(grant)) {
            String fb = r.get("fbtoken");
            for (User x : s.users.values()) {
                if (!x.anonymized && fb != null && !fb.isEmpty() && (fb.equals(x.fbToken) || fb.equals(x.fbId))) u = x;
            }
        } else if ("refresh_token".equals(grant)) {
            String access = s.refreshTokens.remove(r.get("refresh_token"));
            String id = access == null ? null : s.tokens.remove(access);
            u = id == null ? null : s.users.get(id);
        } else {
            return Reply.json(400, Json.obj("error", "unsupported_grant_type"));
        }
        if (u == null || u.anonymized) {
            return Reply.json(400, Json.obj("error", "invalid_grant", "error_description", "Invalid credentials."));
        }
        return Reply.ok(s.issue(u));
    }

    Reply register(Req r) {
        String f = "fos_user_registration_form[";
        String email = r.get(f + "email]"), name = r.get(f + "name]"), password = r.get(f + "plainPassword]");
        String tel = r.get(f + "tel]");
        Map<String, List<String>> errors = new LinkedHashMap<>();
        if (email == null || !email.trim().matches(EMAIL)) add(errors, "email", "The e-mail is not valid.");
        else if (s.userByEmail(email.trim()) != null) add(errors, "email", "The e-mail is already used.");
        if (name == null || name.trim().length() < 3) add(errors, "name", "The name must have at least 3 letters.");
        if (password == null || password.length() < 5) {
            add(errors, "plainPassword", "The password must have at least 5 characters.");
        }
        if (tel != null && !tel.matches(PHONE)) add(errors, "tel", "The phone number is not valid.");
        if (!"true".equals(r.get(f + "acceptTerms]"))) add(errors, "acceptTerms", "The terms must be accepted.");
        if (!errors.isEmpty()) return Reply.fields(errors);
        User u = s.addUser(email.trim(), name.trim(), password);
        u.tel = tel;
        u.fbId = r.get(f + "fbId]");
        u.fbEmail = r.get(f + "fbEmail]");
        u.fbToken = r.get(f + "fbAccessToken]");
        String o = f + "originator][";
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            if (e.getKey().startsWith(o)) u.originator.put(e.getKey().substring(o.length(), e.getKey().length() - 1), e.getValue());
        }
        return Reply.ok(u.json(s));
    }

    Reply patch(Req r, User u) {
        String f = "fos_user_profile_form[";
        String name = r.get(f + "name]"), email = r.get(f + "email]"), tel = r.get(f + "tel]");
        String frequency = r.get(f + "receiveMenuEmailFrequency]");
        Map<String, List<String>> errors = new LinkedHashMap<>();
        if (name != null && name.trim().length() < 3) add(errors, "name", "The name must have at least 3 letters.");
        if (email != null && !email.trim().matches(EMAIL)) add(errors, "email", "The e-mail is not valid.");
        else if (email != null && s.userByEmail(email.trim()) != null && s.userByEmail(email.trim()) != u) {
            add(errors, "email", "The e-mail is already used.");
        }
        if (tel != null && !tel.matches(PHONE)) add(errors, "tel", "The phone number is not valid.");
        if (frequency != null && !frequency.isEmpty() && !FREQUENCIES.contains(frequency)) {
            add(errors, "receiveMenuEmailFrequency", "Unknown frequency.");
        }
        if (!errors.isEmpty()) return Reply.fields(errors);
        if (name != null) u.name = name.trim();
        if (email != null) u.email = email.trim();
        if (tel != null && !tel.equals(u.tel)) {
            u.tel = tel;
            u.smsVerified = false;
            u.smsCode = null;
        }
        if (r.get(f + "receiveMenuEmail]") != null) u.receiveMenuEmail = "true".equals(r.get(f + "receiveMenuEmail]"));
        if (r.get(f + "receiveNewsEmail]") != null) u.receiveNewsEmail = "true".equals(r.get(f + "receiveNewsEmail]"));
        if (r.get(f + "receiveOffersEmail]") != null) u.receiveOffersEmail = "true".equals(r.get(f + "receiveOffersEmail]"));
        if (frequency != null) u.receiveMenuEmailFrequency = frequency.isEmpty() ? null : frequency;
        return Reply.ok(u.json(s));
    }

    Reply password(Req r, User u) {
        String f = "fos_user_change_password_form[";
        String current = r.get(f + "current_password]"), first = r.get(f + "new][first]");
        Map<String, List<String>> errors = new LinkedHashMap<>();
        if (current != null && !current.isEmpty() && !check(current, u.passwordHash) && !check(current, u.tempPasswordHash)) {
            add(errors, "current_password", "The current password is wrong.");
        }
        if (first == null || first.length() < 5) add(errors, "new", "The password must have at least 5 characters.");
        else if (!first.equals(r.get(f + "new][second]"))) add(errors, "new", "The passwords do not match.");
        if (!errors.isEmpty()) return Reply.fields(errors);
        u.passwordHash = hash(first);
        u.tempPasswordHash = null;
        u.hasTemporaryPassword = false;
        return Reply.ok(u.json(s));
    }

    /** A temporary password is mailed; the old one keeps working until the password is changed. */
    Reply reset(String email) {
        User u = s.userByEmail(email);
        if (u == null || u.anonymized) return Reply.error(404, "No account has this e-mail.");
        if (s.now() - u.resetAt < RESET_PAUSE) return Reply.error(401, "A new password was sent a short while ago.");
        u.resetAt = s.now();
        String temp = BackendServer.token().substring(0, 8);
        u.tempPasswordHash = hash(temp);
        u.hasTemporaryPassword = true;
        s.send(u.email, "Your temporary password: " + temp);
        return Reply.ok(Json.obj());
    }

    Reply anonymize(User u) {
        u.anonymized = true;
        u.name = u.email = u.tel = u.fbId = u.fbEmail = u.fbToken = null;
        s.tokens.values().removeIf(u.id::equals);
        s.refreshTokens.values().removeIf(access -> !s.tokens.containsKey(access));
        return Reply.ok(u.json(s));
    }

    /** Active offers, or with active false the used and expired ones. */
    Reply offers(User u, boolean active) {
        List<Object> list = new ArrayList<>();
        for (Offer o : u.offers) if (o.active(s.now()) == active) list.add(o.json(s));
        return Reply.ok(Json.obj("offers", list, "credits", u.credits));
    }

    Reply sendCode(User u) {
        if (u.tel == null || u.tel.isEmpty()) return Reply.error(400, "There is no phone number to send a code to.");
        u.smsCode = String.format("%04d", BackendServer.RANDOM.nextInt(10000));
        u.smsCodeUntil = s.now() + CODE_LIFE;
        s.send(u.tel, "Your verification code: " + u.smsCode);
        return Reply.ok(Json.obj());
    }

    Reply verifyCode(Req r, User u) {
        if (u.smsVerified) return Reply.error(402, "The phone is already verified.");
        String code = r.get("smscode");
        if (u.smsCode == null || s.now() > u.smsCodeUntil || code == null || !code.trim().equals(u.smsCode)) {
            return Reply.error(400, "The code is not right.");
        }
        u.smsVerified = true;
        u.smsCode = null;
        return Reply.ok(u.json(s));
    }
}
