/*
 * Creates registered users on the server with direct HTTP calls, so a test can start from a user
 * who already exists. Every value of a user comes from one suffix returned by Host.unique(). The
 * method create registers the user and validates the phone, while withCard and withBalance build
 * on it and chain. Every request goes through send, which adds Basic credentials when asked to and
 * fails the test on any answer that lacks "I1000".
 */
package com.bradavo.yaapmoney;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Test set-up: users made on the stand-in server with plain HTTP calls, as the app would make them, so that a
 * test can start from a registered user (with a validated card and a balance when it needs them).
 */
public class Users {
    public final String email;
    public final String pass = "secreto1";
    public final String phone;
    public final String nick;

    private Users(String nick) {
        String u = Host.unique();
        this.nick = nick + u;
        this.email = nick.toLowerCase() + u + "@example.com";
        this.phone = "6" + u;
    }

    /** A registered user whose phone is validated. */
    public static Users create(String nick) {
        Users u = new Users(nick);
        u.call("/rest/public/user/registerUser", false, "eMail", u.email, "userPass", u.pass, "phoneNumber", u.phone,
                "nickName", u.nick, "name", nick, "surname1", "Prueba");
        // The OTP that the server last made for this phone is sent back to it to validate the
        // phone.
        u.call("/rest/private/user/validateOTP", true, "otp", Host.server().lastOtp(u.phone));
        return u;
    }

    /** Adds a card and validates it with the micro-charge the server chose for it. */
    public Users withCard() {
        // The PAN is a fixed prefix plus four digits: the suffix modulo 10000, padded with zeros.
        // A suffix of 12345 gives 2345 and a suffix of 7 gives 0007. Host.unique() must return
        // digits, or parseInt throws.
        String pan = "454881204940" + String.format("%04d", Integer.parseInt(Host.unique()) % 10000);
        call("/rest/private/money/addAccount", true, "alias", "Visa", "accPan", pan, "expiryDate", "203012",
                "cvv2", "123", "cardHolderName", nick, "defaultAccount", "true");
        // The amount sent is the micro-charge that the server picked for this PAN.
        call("/rest/private/money/verifyAccount", true, "microChargeAmount", Host.server().microCharge(pan));
        return this;
    }

    /** Tops the balance up from the default card (a card is added first). */
    public Users withBalance(double amount) {
        withCard();
        // The fee is the rounded amount divided by 100. An amount of 20 gives 0.2, and 3.6 gives 4
        // / 100.0 = 0.04.
        call("/rest/private/money/cashInDo", true, "amount", amount + "", "amountFee", Math.round(amount) / 100.0 + "");
        return this;
    }

    /** The balance the server holds for this user. */
    public double balance() {
        String body = call("/rest/private/money/getAvailableBalance", true);
        // The leading greedy .* makes the pattern capture the digits after the last "amount" in
        // the body, whether quoted or not. For example, {"amount":"16.0"} gives 16.0.
        String n = body.replaceAll(".*\"amount\":\"?([0-9.]+).*", "$1");
        return Double.parseDouble(n);
    }

    /** POSTs one JSON document with this user's credentials, as the app's POST calls do; fails unless I1000. */
    public String post(String path, String json) {
        // The JSON goes as the request body, with no query parameters.
        return send(path, true, json);
    }

    /** Calls the server with this user's credentials; fails unless the answer is I1000. */
    public String call(String path, boolean auth, String... params) {
        return send(path, auth, null, params);
    }

    private String send(String path, boolean auth, String json, String... params) {
        try {
            StringBuilder q = new StringBuilder();
            // The params are name and value pairs, so their count must be even. Only the values
            // are URL-encoded: ("otp", "1234") becomes "?otp=1234".
            for (int i = 0; i < params.length; i += 2) {
                q.append(i == 0 ? "?" : "&").append(params[i]).append('=')
                        .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(Host.server().url() + path + q).openConnection();
            if (auth) {
                // The Basic credentials are the Base64 of email:pass.
                c.setRequestProperty("Authorization", "Basic "
                        + Base64.getEncoder().encodeToString((email + ":" + pass).getBytes(StandardCharsets.UTF_8)));
            }
            if (json != null) {
                // Setting doOutput lets getOutputStream be used, and HttpURLConnection then sends
                // the request as a POST instead of a GET.
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            }
            // For an HTTP error status, getInputStream throws IOException, which the catch below
            // turns into a failed assertion.
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                String body = out.toString(StandardCharsets.UTF_8);
                // A body without the quoted "I1000" fails the test with the path and the full
                // answer.
                if (!body.contains("\"I1000\"")) {
                    throw new AssertionError(path + " answered " + body);
                }
                return body;
            }
        } catch (java.io.IOException e) {
            // Failures of I/O are turned into AssertionError, so callers need no throws clause and
            // the test fails with the path attached.
            throw new AssertionError(path, e);
        }
    }
}
