// Stand-in for the app's REST server, which can't be had: this is NOT the real server.
// In-memory state and the business rules of notes/protocol.md (users, OTP, cards, money, requests,
// notifications, history, contacts). Every method runs under the caller's lock on this object.
package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class Bank {
    /** Business error: HTTP 200 with this cresol code. */
    static final class Fail extends RuntimeException {
        final String code;

        Fail(String code, String text) {
            super(text);
            this.code = code;
        }
    }

    /** One request as the HTTP layer hands it over. */
    static final class Call {
        String path, base, contentType;
        Map<String, String> q = new HashMap<>();
        byte[] body = new byte[0];
        User me;
    }

    static final class User {
        int id, phoneId;
        String pass, state = "PENDING", area = "+34", phone, phoneStatus = "PENDIENTE_VALIDAR", newPhone, newArea, otp;
        String name = "", surname1 = "", surname2 = "", nick = "", birth = "19000101", city = "", province = "";
        String cashInType = "T", ipf, iban, owner, lastIban;
        boolean autoCashOut;
        double balance;
        byte[] image;
        long imageTime;
        List<String> emails = new ArrayList<>();
        List<Card> cards = new ArrayList<>();
        Set<Integer> blocked = new LinkedHashSet<>();
        List<Net> nets = new ArrayList<>();
        List<Notif> notes = new ArrayList<>();
        List<Txn> txns = new ArrayList<>();
    }

    static final class Card {
        int id;
        String alias, masked, type, token, status = "PENDIENTE_VALIDAR", expiry, holder;
        double charge;
        boolean dflt;
    }

    static final class Net {
        long id;
        String type, uid, desc, token;
    }

    static final class Notif {
        int id, partner;
        Integer idExt;
        boolean reviewed;
        Double amount;
        long time;
        String text, sentido, categoria, tipo;
        List<String> messages;
    }

    static final class Txn {
        int id, partner;
        String type, date, time, msg, alias;
        double amount, fee;
    }

    /** One "each-request": one requester asking one payer. */
    static final class Req {
        int id, from, to, noteTo, noteFrom;
        double amount;
        String msg, state = "OPEN";
    }

    /** A send to someone who was not a user when it was made. */
    static final class Pending {
        int id, sender, recipient, note;
        String type, key, msg;
        double amount;
        boolean done;
    }

    /** How a payment is funded: from the balance (N) or partly/fully from a card (R/T). */
    static final class Plan {
        String mode = "N";
        double fromCard, fee;
        Card card;
    }

    static final double CARD_FEE_RATE = 0.01;
    static final double CASH_OUT_FEE_RATE = 0.01;
    static final int NOTES_PAGE = 10;
    static final int TXNS_PAGE = 20;
    static final String[] QUESTIONS = {"¿Cómo se llamaba tu primera mascota?", "¿En qué ciudad naciste?",
        "¿Cuál es el segundo apellido de tu madre?", "¿Cuál fue tu primer colegio?"};
    static final Object[][] FOUNDATIONS = {{1, "Cruz Azul", "CAZ", "Salud"}, {2, "Banco de Alimentos", "BAL", "Social"},
        {3, "Amigos del Bosque", "ADB", "Medio ambiente"}};

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Req> reqs = new HashMap<>();
    final Map<Integer, Pending> pendings = new LinkedHashMap<>();
    final List<String[]> invites = new ArrayList<>();
    final Map<String, String> otps = new HashMap<>();
    final Map<String, String> mails = new HashMap<>();
    final Random rnd = new Random();
    int nextUser = 1001;
    int seq = 1;
    String base = "";

    // ---------------------------------------------------------------- dispatch

    /** Returns a JSON object (Map), image bytes, or null for "no such resource" (404). */
    Object handle(Call c) {
        base = c.base;
        User me = c.me;
        switch (c.path) {
            case "/rest/public/user/registerUser": return register(c);
            case "/rest/public/user/getSecurityQuestions": return questions();
            case "/rest/public/user/passForgotten": return passForgotten(c);
            case "/rest/private/user/logIn": return login(c);
            case "/rest/private/user/validateOTP": return validateOtp(c);
            case "/rest/private/user/sendOTP": return sendOtp(c);
            case "/rest/private/user/setMoneyAccess": return m();
            case "/rest/private/user/cancelUser": return cancelUser(me);
            case "/rest/private/user/getUserInfo": return withInfo(me, m());
            case "/rest/private/user/setUserInfo": return setUserInfo(c);
            case "/rest/private/user/upload": return upload(c);
            case "/rest/private/user/getImage": return image(c);
            case "/rest/private/user/blockYaapContact": return block(c, true);
            case "/rest/private/user/unBlockYaapContact": return block(c, false);
            case "/rest/private/aux/updatePhone": return updatePhone(c);
            case "/rest/private/aux/updateUserPass": me.pass = req(c, "userPass"); return withInfo(me, m());
            case "/rest/private/aux/updateEMail": return updateEmail(c);
            case "/rest/private/aux/addSnUser": return addSnUser(c);
            case "/rest/private/aux/removeSnUser": return removeSnUser(c);
            case "/rest/private/aux/updateSnUser": return updateSnUser(c);
            case "/rest/private/money/addAccount": return addAccount(c);
            case "/rest/private/money/verifyAccount": return verifyAccount(c);
            case "/rest/private/money/updateAccount": return updateAccount(c);
            case "/rest/private/money/setDefaultAccount": return setDefault(c);
            case "/rest/private/money/deleteAccount": return deleteAccount(c);
            case "/rest/private/money/setMyBankAccount": return setBankAccount(c);
            case "/rest/private/money/cashInFee": return cashIn(c, false);
            case "/rest/private/money/cashInDo": return cashIn(c, true);
            case "/rest/private/money/cashOutFee": return cashOut(c, false);
            case "/rest/private/money/cashOutDo": return cashOut(c, true);
            case "/rest/private/money/getAvailableBalance": return withInfo(me, m("amount", money(me.balance)));
            case "/rest/private/money/sendMoneyFee": return sendMoneyFee(c);
            case "/rest/private/money/sendMoneyDo": return sendMoneyDo(c);
            case "/rest/private/money/sendMoneyInducido": return sendMoneyInducido(c);
            case "/rest/private/money/requestMoney": return requestMoney(c);
            case "/rest/private/money/acceptRequestMoneyDo": return acceptRequestDo(c);
            case "/rest/private/money/getTxHistory": return history(c);
            case "/rest/private/notification/getNotificationList": return notifications(c);
            case "/rest/private/notification/startSendMoneyPending": return startPending(c);
            case "/rest/private/notification/acceptRequestReceived": return acceptRequestQuote(c);
            case "/rest/private/notification/cancelReceivedRequest": return closeRequest(c, true);
            case "/rest/private/notification/cancelSentRequest": return closeRequest(c, false);
            case "/rest/private/notification/repeatNotification": return remind(c);
            case "/rest/private/notification/replySendMoneyReceived": return reply(c);
            case "/rest/private/contactlist/getYaapUserFromLocalList": return localList(c);
            case "/rest/private/contactlist/getYaapUserFromTwitterList": return twitterList(c);
            case "/rest/private/contactlist/getSnFriendList": return snFriends(c);
            case "/rest/private/contactlist/invite": return invite(c);
            case "/rest/private/foundation/getContactInfo": return foundations();
            case "/rest/private/foundation/sendMoneyContactFee": return donation(c, false);
            case "/rest/private/foundation/sendMoneyContactDo": return donation(c, true);
            default: return null;
        }
    }

    /** HTTP Basic check; null means 401. */
    User auth(String header) {
        if (header == null || !header.trim().regionMatches(true, 0, "Basic", 0, 5)) return null;
        String token = header.trim().substring(5).replaceAll("\\s", "");
        String plain;
        try {
            plain = new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = plain.indexOf(':');
        if (colon < 0) return null;
        User u = byEmail(plain.substring(0, colon));
        return u != null && u.pass.equals(plain.substring(colon + 1)) ? u : null;
    }

    // ---------------------------------------------------------------- users, login, OTP

    Object register(Call c) {
        String email = s(c, "eMail") != null ? s(c, "eMail") : req(c, "userName");
        String pass = req(c, "userPass");
        String phone = phoneParam(req(c, "phoneNumber"));
        if (!email.matches("[^@\\s]+@[^@\\s]+")) throw new Fail("W2001", "Invalid e-mail: " + email);
        if (byEmail(email) != null) throw new Fail("W2004", "E-mail already registered: " + email);
        if (byPhone(phone) != null) throw new Fail("W2005", "Phone already registered: " + phone);
        String cashIn = s(c, "cashInType") == null ? "T" : cashInType(s(c, "cashInType"));
        String birth = s(c, "dateOfBirth") == null ? "19000101" : date(s(c, "dateOfBirth"));
        String q = s(c, "securityQuestion");
        if (q != null && !q.matches("[1-9]\\d*") || q != null && Integer.parseInt(q) > QUESTIONS.length) {
            throw new Fail("W2001", "Unknown security question: " + q);
        }
        User u = new User();
        u.id = nextUser++;
        u.pass = pass;
        u.emails.add(email);
        u.phoneId = seq++;
        u.phone = phone;
        if (s(c, "areaCode") != null) u.area = s(c, "areaCode");
        u.name = or(s(c, "name"), "");
        u.surname1 = or(s(c, "surname1"), "");
        u.surname2 = or(s(c, "surname2"), "");
        u.nick = or(s(c, "nickName"), "");
        u.city = or(s(c, "city"), "");
        u.province = or(s(c, "province"), "");
        u.birth = birth;
        u.cashInType = cashIn;
        String snType = s(c, "snType");
        String snId = s(c, "snUniqueId");
        if (snType != null && snId != null && byNet(snType, snId) == null) {
            u.nets.add(net(snType, snId, s(c, "snDescription"), s(c, "snSessionToken")));
        }
        users.put(u.id, u);
        issueOtp(u, phone);
        newcomer(u);
        return withInfo(u, m("userId", String.valueOf(u.id)));
    }

    Object questions() {
        List<Object> l = new ArrayList<>();
        for (int i = 0; i < QUESTIONS.length; i++) {
            l.add(m("idSecurityQuestions", i + 1, "question", QUESTIONS[i]));
        }
        return m("securityQuestions", l);
    }

    Object passForgotten(Call c) {
        String email = req(c, "eMail");
        User u = byEmail(email);
        if (u == null) throw new Fail("W2002", "No user with e-mail " + email);
        // A new random password (letters and digits, as the app's rule asks), mailed: here printed on the console.
        u.pass = String.format("clave%06d", rnd.nextInt(1000000));
        mails.put(email.trim().toLowerCase(), u.pass);
        System.out.println("MAIL " + email + " " + u.pass);
        System.out.flush();
        return m();
    }

    Object login(Call c) {
        User me = c.me;
        Map<String, Object> r = withInfo(me, m());
        if (me.state.equals("PENDING")) r.put("cresol", cresol("I1006", "Pending activation by OTP"));
        return r;
    }

    Object validateOtp(Call c) {
        User me = c.me;
        String otp = req(c, "otp");
        if (me.otp == null) throw new Fail("W2003", "No OTP pending");
        if (!me.otp.equals(otp)) throw new Fail("W2003", "Wrong OTP");
        if (me.newPhone != null) {
            me.phone = me.newPhone;
            me.area = me.newArea;
            me.newPhone = null;
        }
        me.otp = null;
        me.phoneStatus = "VALIDADO";
        if (me.state.equals("PENDING")) {
            // Stand-in choice: a welcome credit on activation (system property welcome.credit, default 0), the
            // balance the induced registration needs to send its first euro.
            me.balance = round(me.balance + Double.parseDouble(System.getProperty("welcome.credit", "0")));
        }
        me.state = "ACTIVE";
        newcomer(me);
        return m();
    }

    Object sendOtp(Call c) {
        User me = c.me;
        String id = s(c, "idPhone");
        if (id != null && !id.equals(String.valueOf(me.phoneId))) throw new Fail("W2012", "Unknown phone id " + id);
        issueOtp(me, me.newPhone != null ? me.newPhone : me.phone);
        return m();
    }

    void issueOtp(User u, String phone) {
        u.otp = String.format("%04d", rnd.nextInt(10000));
        otps.put(phone, u.otp);
        // The code is only printed on the console and kept in otps; no SMS reaches the phone, as
        // it would from the real server.
        System.out.println("OTP " + phone + " " + u.otp);
        System.out.flush();
    }

    Object cancelUser(User me) {
        if (me.balance > 0) throw new Fail("W2014", "The balance must be zero to close the account");
        me.state = "CANCELLED";
        return m();
    }

    Object setUserInfo(Call c) {
        User me = c.me;
        String cashIn = s(c, "cashInType") == null ? null : cashInType(s(c, "cashInType"));
        String birth = s(c, "dateOfBirth") == null ? null : date(s(c, "dateOfBirth"));
        me.name = or(s(c, "name"), me.name);
        me.surname1 = or(s(c, "surname1"), me.surname1);
        me.surname2 = or(s(c, "surname2"), me.surname2);
        me.nick = or(s(c, "nickName"), me.nick);
        me.city = or(s(c, "city"), me.city);
        me.province = or(s(c, "province"), me.province);
        me.birth = or(birth, me.birth);
        me.cashInType = or(cashIn, me.cashInType);
        me.ipf = or(s(c, "ipf"), me.ipf);
        return withInfo(me, m());
    }

    Object updatePhone(Call c) {
        User me = c.me;
        String phone = phoneParam(req(c, "phoneNumber"));
        User other = byPhone(phone);
        if (other != null && other != me) throw new Fail("W2005", "Phone already registered: " + phone);
        String area = or(s(c, "areaCode"), me.area);
        if (me.state.equals("PENDING")) {
            me.phone = phone;
            me.area = area;
            me.phoneStatus = "PENDIENTE_VALIDAR";
        } else if (!phone.equals(me.phone)) {
            me.newPhone = phone;
            me.newArea = area;
            me.phoneStatus = "PENDIENTE_VALIDAR_CAMBIO";
        }
        issueOtp(me, phone);
        return withInfo(me, m());
    }

    Object updateEmail(Call c) {
        User me = c.me;
        String email = req(c, "eMail");
        User other = byEmail(email);
        if (other != null && other != me) throw new Fail("W2004", "E-mail already registered: " + email);
        if (other == null) me.emails.add(email);
        if ("true".equalsIgnoreCase(s(c, "flagDefault"))) {
            me.emails.removeIf(e -> e.equalsIgnoreCase(email));
            me.emails.add(0, email);
        }
        newcomer(me);
        return withInfo(me, m());
    }

    Object upload(Call c) {
        String ct = or(c.contentType, "");
        int b = ct.indexOf("boundary=");
        if (b < 0) throw new Fail("W2001", "multipart/form-data with a boundary expected");
        String boundary = "--" + ct.substring(b + 9).replace("\"", "").trim();
        String raw = new String(c.body, StandardCharsets.ISO_8859_1);
        int part = raw.indexOf(boundary);
        int start = part < 0 ? -1 : raw.indexOf("\r\n\r\n", part);
        int end = start < 0 ? -1 : raw.indexOf("\r\n" + boundary, start + 4);
        if (end < 0) throw new Fail("W2001", "No file part in the upload");
        c.me.image = raw.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
        c.me.imageTime = System.currentTimeMillis();
        return m();
    }

    Object image(Call c) {
        String id = s(c, "userId");
        User u = id == null ? c.me : users.get(parseInt(id, "userId"));
        return u == null || u.image == null ? null : u.image;
    }

    Object block(Call c, boolean block) {
        User me = c.me;
        User other = live(parseInt(req(c, "idUser"), "idUser"));
        if (other == me) throw new Fail("W2016", "You cannot block yourself");
        if (block) {
            me.blocked.add(other.id);
        } else {
            me.blocked.remove(other.id);
        }
        return withInfo(me, m());
    }

    // ---------------------------------------------------------------- social networks and contacts

    Object addSnUser(Call c) {
        User me = c.me;
        String type = snType(req(c, "contactType"));
        String uid = req(c, "contactCode");
        User owner = byNet(type, uid);
        if (owner != null && owner != me) throw new Fail("W2001", type + " account " + uid + " is linked to another user");
        me.nets.removeIf(n -> n.type.equals(type));
        me.nets.add(net(type, uid, or(s(c, "snDescripcion"), s(c, "contactDetail")), s(c, "snSessionToken")));
        newcomer(me);
        return withInfo(me, m());
    }

    Object removeSnUser(Call c) {
        long id = parseInt(req(c, "idSnUser"), "idSnUser");
        if (!c.me.nets.removeIf(n -> n.id == id)) throw new Fail("W2012", "No linked network " + id);
        return m();
    }

    Object updateSnUser(Call c) {
        long id = parseInt(req(c, "snUserId"), "snUserId");
        for (Net n : c.me.nets) {
            if (n.id == id) {
                n.token = s(c, "snSessionToken");
                return m();
            }
        }
        throw new Fail("W2012", "No linked network " + id);
    }

    Net net(String type, String uid, String desc, String token) {
        Net n = new Net();
        n.id = seq++;
        n.type = type.toUpperCase(Locale.ROOT);
        n.uid = uid;
        n.desc = desc;
        n.token = token;
        return n;
    }

    Object localList(Call c) {
        List<Object> friends = new ArrayList<>();
        for (Object o : list(Json.parse(text(c)))) {
            Map<?, ?> entry = map(o);
            User found = null;
            for (Object p : list(or(entry.get("phoneList"), new ArrayList<>()))) {
                found = found != null ? found : byPhone(normPhone(str(map(p).get("phoneNumber"))));
            }
            for (Object e : list(or(entry.get("emailList"), new ArrayList<>()))) {
                found = found != null ? found : byEmail(str(map(e).get("email")));
            }
            if (found != null && found != c.me) {
                friends.add(m("localId", entry.get("localId"), "userIdYaap", String.valueOf(found.id), "contactInfo", contact(found)));
            }
        }
        return m("friendList", friends);
    }

    Object twitterList(Call c) {
        List<Object> friends = new ArrayList<>();
        for (Object o : list(Json.parse(text(c)))) {
            User u = byNet("TWITTER", str(o));
            if (u != null && u != c.me) friends.add(snFriend(u, "TWITTER", str(o)));
        }
        return m("friendList", friends);
    }

    Object snFriends(Call c) {
        String type = snType(req(c, "snType"));
        List<Object> friends = new ArrayList<>();
        boolean linked = c.me.nets.stream().anyMatch(n -> n.type.equals(type));
        for (User u : users.values()) {
            for (Net n : u.nets) {
                if (linked && u != c.me && !u.state.equals("CANCELLED") && n.type.equals(type)) {
                    friends.add(snFriend(u, type, n.uid));
                }
            }
        }
        return m("friendList", friends);
    }

    Map<String, Object> snFriend(User u, String type, String uid) {
        return m("userIdYaap", String.valueOf(u.id), "contactInfo", m("contactType", type, "contactCode", uid,
            "contactDetail", display(u)));
    }

    Object invite(Call c) {
        for (Object o : list(Json.parse(text(c)))) {
            Map<?, ?> contact = map(o);
            String type = str(contact.get("contactType"));
            String key = type == null ? null : key(type, str(contact.get("contactCode")), str(contact.get("phoneNumber")));
            if (key != null && !type.equalsIgnoreCase("YAAP") && find(type, key) == null) {
                invites.add(new String[] {String.valueOf(c.me.id), type.toUpperCase(Locale.ROOT), key});
            }
        }
        return m();
    }

    /** Runs whenever a user appears or gains an e-mail, phone or network: pending sends and invitations. */
    void newcomer(User u) {
        for (Pending p : pendings.values()) {
            if (p.recipient == 0 && !p.done && p.sender != u.id && matches(u, p.type, p.key)) {
                p.recipient = u.id;
                p.note = note(users.get(p.sender), "CONTINUESENDMONEY", "Notification", "S", p.id, p.amount, p.msg,
                    msgs(p.msg), u).id;
            }
        }
        for (Iterator<String[]> it = invites.iterator(); it.hasNext();) {
            String[] inv = it.next();
            User host = users.get(Integer.parseInt(inv[0]));
            if (host != u && matches(u, inv[1], inv[2])) {
                it.remove();
                note(host, "OTHERS", "Notification", "R", null, null, display(u) + " se ha unido a Yaap Money", null, u);
            }
        }
    }

    // ---------------------------------------------------------------- cards and bank account

    Object addAccount(Call c) {
        User me = c.me;
        String pan = req(c, "accPan").replaceAll("[\\s-]", "");
        String expiry = req(c, "expiryDate");
        String cvv = s(c, "cvv2");
        if (!pan.matches("\\d{10,19}")) throw new Fail("W2001", "The card number must have 10 to 19 digits");
        if (!expiry.matches("\\d{4}(0[1-9]|1[0-2])") || expiry.compareTo(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMM"))) < 0) {
            throw new Fail("W2001", "Invalid or past expiry date (yyyyMM): " + expiry);
        }
        if (cvv != null && !cvv.matches("\\d{3,4}")) throw new Fail("W2001", "Invalid CVV");
        Card k = new Card();
        k.id = seq++;
        k.masked = mask(pan);
        k.alias = or(s(c, "alias"), "Card " + pan.substring(pan.length() - 4));
        k.type = pan.startsWith("4") ? "VISA" : pan.startsWith("5") ? "master" : "OTHER";
        k.token = "tok-" + k.id + "-" + Integer.toHexString(rnd.nextInt(0x10000));
        k.expiry = expiry;
        k.holder = s(c, "cardHolderName");
        // The micro-charge is a random amount from 0.01 to 0.99 that is only printed on the
        // console; no card is charged.
        k.charge = (rnd.nextInt(99) + 1) / 100.0;
        boolean dflt = !"false".equalsIgnoreCase(s(c, "defaultAccount")) || defaultCard(me) == null;
        if (dflt) me.cards.forEach(x -> x.dflt = false);
        k.dflt = dflt;
        me.cards.add(k);
        System.out.println("CHARGE " + k.masked + " " + fmt(k.charge));
        System.out.flush();
        return withInfo(me, m("accInfo", m("id", k.id, "tokenId", k.token, "accStatus", k.status, "expiryDate", k.expiry,
            "cardHolderName", k.holder)));
    }

    Object verifyAccount(Call c) {
        User me = c.me;
        double typed = number(req(c, "microChargeAmount"), "microChargeAmount");
        boolean pending = false;
        for (int i = me.cards.size() - 1; i >= 0; i--) {
            Card k = me.cards.get(i);
            if (!k.status.equals("VALIDADO")) {
                pending = true;
                if (Math.abs(k.charge - typed) < 0.005) {
                    k.status = "VALIDADO";
                    return withInfo(me, m());
                }
            }
        }
        throw pending ? new Fail("W2011", "Wrong micro-charge amount") : new Fail("W2008", "No card is waiting for validation");
    }

    Object updateAccount(Call c) {
        Card k = card(c.me, parseInt(req(c, "accId"), "accId"));
        String expiry = s(c, "expiryDate");
        if (expiry != null && !expiry.matches("\\d{4}(0[1-9]|1[0-2])")) {
            throw new Fail("W2001", "Invalid expiry date (yyyyMM): " + expiry);
        }
        k.alias = or(s(c, "alias"), k.alias);
        k.expiry = or(expiry, k.expiry);
        k.holder = or(s(c, "cardHolderName"), k.holder);
        return withInfo(c.me, m());
    }

    Object setDefault(Call c) {
        Card k = card(c.me, parseInt(req(c, "accId"), "accId"));
        c.me.cards.forEach(x -> x.dflt = x == k);
        return withInfo(c.me, m());
    }

    Object deleteAccount(Call c) {
        Card k = card(c.me, parseInt(req(c, "accId"), "accId"));
        c.me.cards.remove(k);
        if (k.dflt && !c.me.cards.isEmpty()) c.me.cards.get(c.me.cards.size() - 1).dflt = true;
        return m();
    }

    Object setBankAccount(Call c) {
        User me = c.me;
        String iban = iban(req(c, "ibanCode"));
        me.iban = iban;
        me.owner = or(s(c, "accOwner"), me.owner);
        me.autoCashOut = "true".equalsIgnoreCase(s(c, "automaticCashOut"));
        return m();
    }

    Object cashIn(Call c, boolean run) {
        User me = c.me;
        Card k = payCard(me, s(c, "tokenId"));
        double amount = amount(c);
        double fee = round(amount * CARD_FEE_RATE);
        if (!run) return m("amount", money(amount), "amountFee", money(fee), "tokenId", k.token);
        checkFee(c, "amountFee", fee);
        me.balance = round(me.balance + amount);
        txn(me, "LO2OPE00044", amount, fee, null, null, k.alias);
        return withInfo(me, m("amount", money(amount)));
    }

    Object cashOut(Call c, boolean run) {
        User me = c.me;
        String given = s(c, "ibanCode");
        if (given == null && me.iban == null) throw new Fail("W2007", "No IBAN given and no bank account set");
        String iban = iban(given != null ? given : me.iban);
        double amount = amount(c);
        if (amount > me.balance + 0.001) {
            throw new Fail("W2006", "Amount " + fmt(amount) + " exceeds the balance " + fmt(me.balance));
        }
        double fee = round(amount * CASH_OUT_FEE_RATE);
        if (!run) return m("amount", money(amount), "amountFee", money(fee));
        checkFee(c, "amountFee", fee);
        me.balance = round(me.balance - amount);
        me.lastIban = iban;
        txn(me, "LO2OPE00046", amount, fee, null, null, iban);
        return withInfo(me, m("amount", money(amount)));
    }

    // ---------------------------------------------------------------- sending money

    Object sendMoneyFee(Call c) {
        User me = c.me;
        String type = req(c, "contactType").toUpperCase(Locale.ROOT);
        double amount = amount(c);
        if (type.equals("YAAP")) {
            User to = payee(me, parseInt(req(c, "contactCode"), "contactCode"));
            return quote(me, to, amount, s(c, "tokenId"), false);
        }
        pending(me, type, c, amount);
        return m("amount", money(amount), "amountFee", money(0));
    }

    Object sendMoneyDo(Call c) {
        User me = c.me;
        User to = payee(me, parseInt(req(c, "idYaap"), "idYaap"));
        double amount = amount(c);
        Plan p = plan(me, amount, s(c, "tokenId"));
        checkFee(c, "amountFee", p.fee);
        String msg = s(c, "message");
        int op = transfer(me, to, amount, p, msg);
        for (Pending pd : pendings.values()) {
            if (!pd.done && pd.sender == me.id && pd.recipient == to.id && Math.abs(pd.amount - amount) < 0.005) {
                pd.done = true;
                me.notes.removeIf(n -> n.id == pd.note);
                break;
            }
        }
        return withInfo(me, m("amount", money(amount), "operationNumber", op));
    }

    Object sendMoneyInducido(Call c) {
        User me = c.me;
        String type = req(c, "contactType").toUpperCase(Locale.ROOT);
        double amount = amount(c);
        User to = type.equals("YAAP") ? payee(me, parseInt(req(c, "contactCode"), "contactCode"))
            : find(type, key(type, s(c, "contactCode"), s(c, "phoneNumber")));
        if (to == null) {
            pending(me, type, c, amount);
            return withInfo(me, m());
        }
        to = payee(me, to.id);
        if (me.balance + 0.001 < amount) throw new Fail("W2006", "Insufficient balance");
        transfer(me, to, amount, new Plan(), s(c, "message"));
        return withInfo(me, m("amount", money(amount)));
    }

    /** Records a send to a non-user; if the contact is a user already, the sender is asked to confirm at once. */
    void pending(User me, String type, Call c, double amount) {
        String key = key(type, s(c, "contactCode"), s(c, "phoneNumber"));
        if (key == null) throw new Fail("W2001", "Unknown contact type or missing contact: " + type);
        User known = find(type, key);
        if (known == me) throw new Fail("W2016", "You cannot send money to yourself");
        if (known != null && blocked(me, known)) throw new Fail("W2010", "This contact is blocked");
        Pending p = new Pending();
        p.id = seq++;
        p.sender = me.id;
        p.type = type;
        p.key = key;
        p.amount = amount;
        p.msg = s(c, "message");
        pendings.put(p.id, p);
        if (known != null) newcomer(known);
    }

    Object startPending(Call c) {
        Pending p = pendings.get(parseInt(req(c, "sendMoneyPendingId"), "sendMoneyPendingId"));
        if (p == null || p.sender != c.me.id || p.done || p.recipient == 0) throw new Fail("W2012", "No pending send to confirm");
        return quote(c.me, payee(c.me, p.recipient), p.amount, null, false);
    }

    Object donation(Call c, boolean run) {
        User me = c.me;
        int id = parseInt(req(c, "idContact"), "idContact");
        if (id < 1 || id > FOUNDATIONS.length) throw new Fail("W2002", "Unknown foundation " + id);
        Object[] f = FOUNDATIONS[id - 1];
        double amount = amount(c);
        Plan p = plan(me, amount, null);
        if (!run) {
            return m("amount", money(amount), "amountInFee", money(p.fee), "amountOutFee", money(0), "ibanCode", foundationIban(id));
        }
        checkFee(c, "amountInFee", p.fee);
        pay(me, amount, p);
        txn(me, "LO2OPE00049", amount, 0, s(c, "texto"), null, (String) f[1]);
        return withInfo(me, m("amount", money(amount)));
    }

    Object foundations() {
        List<Object> l = new ArrayList<>();
        for (Object[] f : FOUNDATIONS) {
            l.add(m("idFoundation", f[0], "foundationName", f[1], "shortName", f[2], "category", f[3]));
        }
        return m("foundationInfoData", l);
    }

    Map<String, Object> quote(User me, User to, double amount, String token, boolean acceptNames) {
        Plan p = plan(me, amount, token);
        String exp = LocalDate.now().plusYears(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        return m("amount", money(amount), "amountFee", money(p.fee), "cashInType", p.mode,
            "tokenId", p.card == null ? null : p.card.token,
            acceptNames ? "expirySVA" : "newExpirySVA", exp, acceptNames ? "expiryDestSVA" : "newExpirySVADest", exp);
    }

    /** Balance first; otherwise the automatic top-up mode decides what the card pays. */
    Plan plan(User me, double amount, String token) {
        Plan p = new Plan();
        if (me.balance + 0.001 >= amount) return p;
        if (me.cashInType.equals("N")) throw new Fail("W2006", "Insufficient balance and automatic top-up is off");
        p.mode = me.cashInType;
        p.card = payCard(me, token);
        p.fromCard = p.mode.equals("R") ? round(amount - me.balance) : amount;
        p.fee = round(p.fromCard * CARD_FEE_RATE);
        return p;
    }

    void pay(User me, double amount, Plan p) {
        if (p.fromCard > 0) {
            me.balance = round(me.balance + p.fromCard);
            txn(me, "LO2OPE00044", p.fromCard, p.fee, null, null, p.card.alias);
        }
        me.balance = round(me.balance - amount);
    }

    int transfer(User from, User to, double amount, Plan p, String msg) {
        pay(from, amount, p);
        to.balance = round(to.balance + amount);
        Txn out = txn(from, "LO2OPE00049", amount, 0, msg, to, null);
        txn(to, "LO2OPE00050", amount, 0, msg, from, null);
        note(to, "MONEYRECEIVED", "Notification", "R", null, amount, msg, msgs(msg), from);
        note(from, "SENTMONEYTOYAAPUSER", "Notification", "S", null, amount, msg, msgs(msg), to);
        return out.id;
    }

    // ---------------------------------------------------------------- requests

    Object requestMoney(Call c) {
        User me = c.me;
        Map<?, ?> body = map(Json.parse(text(c)));
        String msg = str(body.get("message"));
        List<Object[]> todo = new ArrayList<>();
        int skipped = 0;
        for (Object o : list(or(body.get("contacts"), new ArrayList<>()))) {
            Map<?, ?> ct = map(o);
            String type = or(str(ct.get("contactType")), "").toUpperCase(Locale.ROOT);
            double amount = round(number(or(str(ct.get("amount")), str(body.get("totalAmount"))), "amount"));
            if (!(amount > 0)) throw new Fail("W2001", "The amount must be positive");
            User payer = type.equals("YAAP") ? live(parseInt(str(ct.get("contactCode")), "contactCode"))
                : find(type, key(type, str(ct.get("contactCode")), str(ct.get("phoneNumber"))));
            if (payer == me) throw new Fail("W2016", "You cannot request money from yourself");
            if (payer != null && blocked(me, payer)) throw new Fail("W2010", "This contact is blocked");
            if (payer == null) {
                skipped++;
            } else {
                todo.add(new Object[] {payer, amount});
            }
        }
        if (todo.isEmpty() && skipped == 0) throw new Fail("W2001", "No contacts");
        for (Object[] t : todo) {
            User payer = (User) t[0];
            Req r = new Req();
            r.id = seq++;
            r.from = me.id;
            r.to = payer.id;
            r.amount = (Double) t[1];
            r.msg = msg;
            r.noteTo = note(payer, "REQUESTRECEIVED", "Notification", "R", r.id, r.amount, msg, msgs(msg), me).id;
            r.noteFrom = note(me, "REQUESTSENT", "Notification", "S", r.id, r.amount, msg, msgs(msg), payer).id;
            reqs.put(r.id, r);
        }
        return skipped == 0 ? m() : m("cresol", cresol("I1003", skipped + " contact(s) are not users and were not asked"));
    }

    Req openReq(int id) {
        Req r = reqs.get(id);
        if (r == null || !r.state.equals("OPEN")) throw new Fail("W2012", "No open request " + id);
        return r;
    }

    Object acceptRequestQuote(Call c) {
        Req r = openReq(parseInt(req(c, "eachRequestId"), "eachRequestId"));
        if (r.to != c.me.id) throw new Fail("W2012", "Only the payer can pay this request");
        return quote(c.me, payee(c.me, r.from), r.amount, null, true);
    }

    Object acceptRequestDo(Call c) {
        User me = c.me;
        Req r = openReq(parseInt(req(c, "eachRequestId"), "eachRequestId"));
        String target = s(c, "targetUserId");
        if (r.to != me.id || target != null && !target.equals(String.valueOf(r.from))) {
            throw new Fail("W2012", "Only the payer can pay this request");
        }
        User requester = payee(me, r.from);
        Plan p = plan(me, r.amount, s(c, "tokenId"));
        checkFee(c, "amountFee", p.fee);
        String reply = s(c, "message");
        pay(me, r.amount, p);
        requester.balance = round(requester.balance + r.amount);
        Txn out = txn(me, "LO2OPE00049", r.amount, 0, or(reply, r.msg), requester, null);
        txn(requester, "LO2OPE00050", r.amount, 0, or(reply, r.msg), me, null);
        r.state = "PAID";
        dropNotes(r);
        note(requester, "MONEYRECEIVED", "Notification", "R", r.id, r.amount, or(reply, r.msg), msgs(or(reply, r.msg)), me);
        note(me, "REQUESTACCEPTED", "Message", "S", r.id, r.amount, r.msg, msgs(r.msg), requester);
        return withInfo(me, m("amount", money(r.amount), "operationNumber", out.id));
    }

    /** Reject (by the payer) or cancel (by the requester). */
    Object closeRequest(Call c, boolean byPayer) {
        User me = c.me;
        Req r = openReq(parseInt(req(c, "requestId"), "requestId"));
        if ((byPayer ? r.to : r.from) != me.id) {
            throw new Fail("W2012", byPayer ? "Only the payer can reject this request" : "Only the requester can cancel this request");
        }
        String reply = s(c, "message");
        User requester = users.get(r.from);
        User payer = users.get(r.to);
        List<String> both = msgs(r.msg, reply);
        r.state = byPayer ? "REJECTED" : "CANCELLED";
        dropNotes(r);
        if (byPayer) {
            note(requester, "REQUESTREJECTEDBYDESTINATION", "Message", "R", r.id, r.amount, or(reply, r.msg), both, payer);
            note(payer, "REQUESTREJECTEDBYME", "Message", "S", r.id, r.amount, or(reply, r.msg), both, requester);
        } else {
            note(requester, "REQUESTREJECTEDBYME", "Message", "S", r.id, r.amount, or(reply, r.msg), both, payer);
            note(payer, "OTHERS", "Notification", "R", r.id, r.amount,
                display(requester) + " ha cancelado la solicitud" + (reply == null ? "" : ": " + reply), null, requester);
        }
        return m();
    }

    Object remind(Call c) {
        int nid = parseInt(req(c, "notificationId"), "notificationId");
        Notif sent = c.me.notes.stream().filter(n -> n.id == nid && n.tipo.equals("REQUESTSENT")).findFirst()
            .orElseThrow(() -> new Fail("W2012", "No sent request with notification " + nid));
        Req r = openReq(sent.idExt);
        String msg = s(c, "message");
        for (Notif n : users.get(r.to).notes) {
            if (n.id == r.noteTo) {
                n.time = Math.max(System.currentTimeMillis(), n.time + 1);
                n.reviewed = false;
                if (msg != null) {
                    n.text = msg;
                    n.messages = msgs(msg);
                }
            }
        }
        return m();
    }

    Object reply(Call c) {
        User me = c.me;
        int nid = parseInt(req(c, "idInbox"), "idInbox");
        String msg = req(c, "message");
        Notif got = me.notes.stream().filter(n -> n.id == nid && n.tipo.equals("MONEYRECEIVED")).findFirst()
            .orElseThrow(() -> new Fail("W2012", "No money-received notification " + nid));
        User sender = users.get(got.partner);
        List<String> both = msgs(or(got.text, fmt(got.amount) + " EUR"), msg);
        note(sender, "REPLYSENT", "Message", "R", got.idExt, got.amount, msg, both, me);
        note(me, "REPLYSENT", "Message", "S", got.idExt, got.amount, msg, both, sender);
        return m();
    }

    void dropNotes(Req r) {
        users.get(r.to).notes.removeIf(n -> n.id == r.noteTo);
        users.get(r.from).notes.removeIf(n -> n.id == r.noteFrom);
    }

    // ---------------------------------------------------------------- notifications and history

    Notif note(User owner, String tipo, String cat, String sentido, Integer idExt, Double amount, String text,
        List<String> messages, User other) {
        Notif n = new Notif();
        n.id = seq++;
        n.tipo = tipo;
        n.categoria = cat;
        n.sentido = sentido;
        n.idExt = idExt;
        n.amount = amount;
        n.text = text;
        n.messages = messages;
        n.partner = other.id;
        n.time = System.currentTimeMillis();
        owner.notes.add(n);
        return n;
    }

    Object notifications(Call c) {
        List<Notif> all = new ArrayList<>(c.me.notes);
        all.sort(Comparator.comparingLong((Notif n) -> n.time).thenComparingInt(n -> n.id).reversed());
        String dt = s(c, "dateTime");
        if (dt != null) {
            long t = (long) number(dt, "dateTime");
            int id = s(c, "notificationId") == null ? Integer.MAX_VALUE : parseInt(s(c, "notificationId"), "notificationId");
            all.removeIf(n -> n.time > t || n.time == t && n.id >= id);
        }
        List<Notif> page = all.subList(0, Math.min(NOTES_PAGE, all.size()));
        List<Object> out = new ArrayList<>();
        for (Notif n : page) {
            out.add(m("notificationId", n.id, "idExt", n.idExt, "reviewed", n.reviewed, "amount", n.amount == null ? null : money(n.amount),
                "dateTime", n.time, "text", n.text, "sentido", n.sentido, "categoria", n.categoria, "tipo", n.tipo,
                "messages", n.messages, "contactInfo", contact(users.get(n.partner))));
            n.reviewed = true;
        }
        Notif last = page.isEmpty() ? null : page.get(page.size() - 1);
        return m("notifications", out, "moreToken", all.size() > page.size() ? m("dateTime", last.time, "notificactionId", last.id) : null);
    }

    Txn txn(User owner, String type, double amount, double fee, String msg, User other, String alias) {
        LocalDateTime now = LocalDateTime.now();
        Txn t = new Txn();
        t.id = seq++;
        t.type = type;
        t.amount = amount;
        t.fee = fee;
        t.msg = msg;
        t.partner = other == null ? 0 : other.id;
        t.alias = other == null ? alias : display(other);
        t.date = now.format(DateTimeFormatter.BASIC_ISO_DATE);
        t.time = now.format(DateTimeFormatter.ofPattern("HHmmss"));
        owner.txns.add(t);
        return t;
    }

    Object history(Call c) {
        String from = s(c, "startDate");
        String to = s(c, "endDate");
        Double low = s(c, "lowerAmount") == null ? null : number(s(c, "lowerAmount"), "lowerAmount");
        Double high = s(c, "upperAmount") == null ? null : number(s(c, "upperAmount"), "upperAmount");
        Integer partner = s(c, "partnerYappId") == null ? null : parseInt(s(c, "partnerYappId"), "partnerYappId");
        String after = or(s(c, "txnNumber"), s(c, "txnInsert"));
        int before = after == null ? Integer.MAX_VALUE : parseInt(after, "txnNumber");
        List<Txn> all = new ArrayList<>();
        for (int i = c.me.txns.size() - 1; i >= 0; i--) {
            Txn t = c.me.txns.get(i);
            if (t.id < before && (from == null || t.date.compareTo(from) >= 0) && (to == null || t.date.compareTo(to) <= 0)
                && (low == null || t.amount >= low - 0.001) && (high == null || t.amount <= high + 0.001)
                && (partner == null || t.partner == partner)) {
                all.add(t);
            }
        }
        List<Txn> page = all.subList(0, Math.min(TXNS_PAGE, all.size()));
        List<Object> out = new ArrayList<>();
        for (Txn t : page) {
            User o = users.get(t.partner);
            out.add(m("txnType", t.type, "amount", money(t.amount), "fee", money(t.fee), "insertDate", t.date, "txnTime", t.time,
                "confirmationDate", t.date, "endDate", t.date, "txnStatus", "OK", "customizedMsg", t.msg, "txnDescription", t.msg,
                "senderAlias", t.alias, "areaCode", o == null ? null : o.area, "phoneNumber", o == null ? null : o.phone,
                "txtNumber", t.id, "yaapUserInfo", o == null ? null : m("userId", o.id, "name", o.name, "surname1", o.surname1)));
        }
        Txn last = page.isEmpty() ? null : page.get(page.size() - 1);
        return m("txns", out, "nextToken", all.size() > page.size()
            ? m("txnDate", last.date, "txnInsert", String.valueOf(last.id), "txnNumber", last.id) : null);
    }

    // ---------------------------------------------------------------- JSON views

    Map<String, Object> withInfo(User u, Map<String, Object> r) {
        Card d = defaultCard(u);
        List<Object> cards = new ArrayList<>();
        for (Card k : u.cards) {
            cards.add(m("id", k.id, "flagDefault", k.dflt, "alias", k.alias, "accStatus", k.status, "accMaskedPan", k.masked,
                "accType", k.type, "panToken", k.token));
        }
        List<Object> emails = new ArrayList<>();
        for (int i = 0; i < u.emails.size(); i++) {
            emails.add(m("id", u.id * 100 + i, "email", u.emails.get(i)));
        }
        List<Object> nets = new ArrayList<>();
        for (Net n : u.nets) {
            nets.add(m("id", n.id, "snType", n.type, "snUniqueId", n.uid, "description", n.desc, "snSessionToken", n.token));
        }
        List<Object> blocked = new ArrayList<>();
        u.blocked.forEach(id -> blocked.add(contact(users.get(id))));
        String img = u.image == null ? null : base + "/rest/private/user/getImage?userId=" + u.id + "&res=";
        r.put("userInfo", m("idYaap", u.id, "userName", u.emails.get(0), "defaultEMail", u.emails.get(0), "name", u.name,
            "surname1", u.surname1, "surname2", u.surname2, "nickName", u.nick, "dateOfBirth", u.birth, "city", u.city,
            "province", u.province, "svaAvailableBalance", money(u.balance), "cashInType", u.cashInType,
            "accBasicInfoes", cards, "mgMInfo", m("guestAmount", "0", "hostAmount", "0", "active", false),
            "phoneInfoes", List.of(m("id", u.phoneId, "areaCode", u.area, "phoneNumber", u.phone, "status", u.phoneStatus)),
            "emailInfoes", emails, "snNetworksInfoes", nets, "noteInfoes", List.of(),
            "myBankAccount", u.iban == null ? null : m("ibanCode", u.iban, "accOwner", or(u.owner, ""), "automaticCashOut", u.autoCashOut),
            "lastIban", u.lastIban, "myBlockedContacts", blocked, "flagIPF", u.ipf != null,
            "urlImage", img == null ? null : img + "hd", "urlImageLD", img == null ? null : img + "ld",
            "defaultAreaPhone", u.area, "defaulPhoneNumber", u.phone, "defaultAccAlias", d == null ? null : d.alias,
            "nonReviewedNotifications", u.notes.stream().filter(n -> !n.reviewed).count(),
            "notificaciones_pendientes", u.notes.stream().filter(n -> n.tipo.equals("REQUESTRECEIVED") || n.tipo.equals("CONTINUESENDMONEY")).count()));
        return r;
    }

    Map<String, Object> contact(User u) {
        String img = u.image == null ? null : base + "/rest/private/user/getImage?userId=" + u.id + "&res=";
        return m("contactType", "YAAP", "contactCode", String.valueOf(u.id), "contactDetail", display(u), "areaCode", u.area,
            "phoneNumber", u.phone, "urlImage", img == null ? null : img + "hd", "urlImageLD", img == null ? null : img + "ld",
            "uploadImageDate", u.image == null ? null : u.imageTime);
    }

    static String display(User u) {
        String n = (u.name + " " + u.surname1).trim();
        return !n.isEmpty() ? n : !u.nick.isEmpty() ? u.nick : u.emails.get(0);
    }

    static Map<String, Object> cresol(String strCode, String text) {
        return m("code", strCode.substring(1), "text", text, "strCode", strCode);
    }

    /** Test accessor: the micro-charge of the newest card matching a masked PAN, a full PAN or its last 4 digits. */
    String microCharge(String pan) {
        String p = pan.replaceAll("[\\s-]", "");
        Card found = null;
        for (User u : users.values()) {
            for (Card k : u.cards) {
                boolean hit = k.masked.equals(p) || p.matches("\\d{10,19}") && k.masked.equals(mask(p))
                    || p.length() <= 4 && k.masked.endsWith(p);
                if (hit && (found == null || k.id > found.id)) found = k;
            }
        }
        return found == null ? null : fmt(found.charge);
    }

    // ---------------------------------------------------------------- lookups

    User byEmail(String email) {
        for (User u : users.values()) {
            if (!u.state.equals("CANCELLED") && u.emails.stream().anyMatch(e -> e.equalsIgnoreCase(email.trim()))) return u;
        }
        return null;
    }

    User byPhone(String phone) {
        for (User u : users.values()) {
            if (!u.state.equals("CANCELLED") && u.phone.equals(phone)) return u;
        }
        return null;
    }

    User byNet(String type, String uid) {
        for (User u : users.values()) {
            if (!u.state.equals("CANCELLED") && matches(u, type, uid)) return u;
        }
        return null;
    }

    /** Whether a user is the person behind a contact key (normalised phone, e-mail or network id). */
    static boolean matches(User u, String type, String key) {
        switch (type.toUpperCase(Locale.ROOT)) {
            case "PHONE": return u.phone.equals(key);
            case "EMAIL": return u.emails.stream().anyMatch(e -> e.equalsIgnoreCase(key));
            default: return u.nets.stream().anyMatch(n -> n.type.equalsIgnoreCase(type) && n.uid.equals(key));
        }
    }

    User find(String type, String key) {
        if (key == null) return null;
        if (type.equalsIgnoreCase("YAAP")) {
            User u = users.get(parseInt(key, "contactCode"));
            return u == null || u.state.equals("CANCELLED") ? null : u;
        }
        return type.equalsIgnoreCase("EMAIL") ? byEmail(key) : type.equalsIgnoreCase("PHONE") ? byPhone(key) : byNet(type, key);
    }

    static String key(String type, String code, String phone) {
        switch (type.toUpperCase(Locale.ROOT)) {
            case "PHONE": return normPhone(or(phone, code));
            case "EMAIL": return code == null ? null : code.trim().toLowerCase(Locale.ROOT);
            case "YAAP": case "FACEBOOK": case "TWITTER": case "GOOGLEPLUS": return code;
            default: return null;
        }
    }

    User live(int id) {
        User u = users.get(id);
        if (u == null || u.state.equals("CANCELLED")) throw new Fail("W2002", "No user " + id);
        return u;
    }

    /** The other party of a payment or request: an existing user, not me, no block either way. */
    User payee(User me, int id) {
        User to = live(id);
        if (to == me) throw new Fail("W2016", "You cannot send money to yourself");
        if (blocked(me, to)) throw new Fail("W2010", "This contact is blocked");
        return to;
    }

    static boolean blocked(User a, User b) {
        return a.blocked.contains(b.id) || b.blocked.contains(a.id);
    }

    static Card defaultCard(User u) {
        return u.cards.stream().filter(k -> k.dflt).findFirst().orElse(null);
    }

    static Card card(User u, int id) {
        return u.cards.stream().filter(k -> k.id == id).findFirst().orElseThrow(() -> new Fail("W2008", "No card " + id));
    }

    /** The card that pays: the one with that token, else the default; it must be validated. */
    static Card payCard(User u, String token) {
        Card k = token == null ? defaultCard(u)
            : u.cards.stream().filter(x -> x.token.equals(token)).findFirst().orElseThrow(() -> new Fail("W2008", "Unknown card " + token));
        if (k == null) throw new Fail("W2008", "No card");
        if (!k.status.equals("VALIDADO")) throw new Fail("W2008", "The card " + k.masked + " is not validated yet");
        return k;
    }

    // ---------------------------------------------------------------- parameters and formats

    static String s(Call c, String k) {
        String v = c.q.get(k);
        return v == null || v.trim().isEmpty() ? null : v.trim();
    }

    static String req(Call c, String k) {
        String v = s(c, k);
        if (v == null) throw new Fail("W2001", "Missing parameter " + k);
        return v;
    }

    static String text(Call c) {
        return new String(c.body, StandardCharsets.UTF_8);
    }

    static int parseInt(String v, String what) {
        try {
            return Integer.parseInt(v == null ? "" : v.trim());
        } catch (NumberFormatException e) {
            throw new Fail("W2001", "Not a whole number for " + what + ": " + v);
        }
    }

    static double number(String v, String what) {
        try {
            double d = Double.parseDouble(v == null ? "" : v.trim());
            if (Double.isNaN(d) || Double.isInfinite(d)) throw new NumberFormatException();
            return d;
        } catch (NumberFormatException e) {
            throw new Fail("W2001", "Not a number for " + what + ": " + v);
        }
    }

    static double amount(Call c) {
        double a = round(number(req(c, "amount"), "amount"));
        if (!(a > 0)) throw new Fail("W2001", "The amount must be positive");
        return a;
    }

    static void checkFee(Call c, String k, double fee) {
        String v = s(c, k);
        if (v != null && Math.abs(number(v, k) - fee) > 0.005) {
            throw new Fail("W2015", "The fee is now " + fmt(fee) + ", not " + v);
        }
    }

    static String cashInType(String v) {
        String t = v.toUpperCase(Locale.ROOT);
        if (!t.matches("[TRN]")) throw new Fail("W2001", "cashInType must be T, R or N");
        return t;
    }

    static String snType(String v) {
        String t = v.toUpperCase(Locale.ROOT);
        if (!t.matches("FACEBOOK|TWITTER|GOOGLEPLUS")) throw new Fail("W2001", "Unknown social network " + v);
        return t;
    }

    static String date(String v) {
        if (!v.matches("\\d{8}")) throw new Fail("W2001", "Dates are yyyyMMdd: " + v);
        return v;
    }

    static String normPhone(String p) {
        if (p == null) return null;
        String d = p.replaceAll("[^0-9+]", "");
        d = d.startsWith("+34") ? d.substring(3) : d.startsWith("0034") ? d.substring(4) : d;
        return d.replace("+", "");
    }

    static String phoneParam(String p) {
        String d = normPhone(p);
        if (!d.matches("\\d{6,15}")) throw new Fail("W2001", "Invalid phone number: " + p);
        return d;
    }

    /** Spanish IBAN, 24 characters, ISO 7064 mod-97 check. */
    static String iban(String v) {
        String i = v.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
        if (!i.matches("ES\\d{22}") || mod97(i.substring(4) + i.substring(0, 4)) != 1) {
            throw new Fail("W2007", "Invalid IBAN: " + v);
        }
        return i;
    }

    static int mod97(String s) {
        int r = 0;
        for (char ch : s.toCharArray()) {
            int d = Character.isDigit(ch) ? ch - '0' : ch - 'A' + 10;
            r = (d > 9 ? r * 100 + d : r * 10 + d) % 97;
        }
        return r;
    }

    static String foundationIban(int id) {
        String bban = "00491500" + "05" + String.format("%010d", 2000000 + id);
        return "ES" + String.format("%02d", 98 - mod97(bban + "ES00")) + bban;
    }

    static String mask(String pan) {
        return pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
    }

    static double round(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    static BigDecimal money(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP);
    }

    static String fmt(double v) {
        return money(v).toPlainString();
    }

    static List<String> msgs(String... texts) {
        List<String> l = new ArrayList<>();
        for (String t : texts) {
            if (t != null && !t.trim().isEmpty()) l.add(t);
        }
        return l.isEmpty() ? null : l;
    }

    static <T> T or(T v, T dflt) {
        return v != null ? v : dflt;
    }

    static String str(Object o) {
        if (o == null) return null;
        if (o instanceof Double && ((Double) o) == Math.rint((Double) o) && Math.abs((Double) o) < 1e15) {
            return String.valueOf(((Double) o).longValue());
        }
        return String.valueOf(o).trim();
    }

    static Map<?, ?> map(Object o) {
        if (!(o instanceof Map)) throw new Fail("W2001", "JSON object expected");
        return (Map<?, ?>) o;
    }

    static List<?> list(Object o) {
        if (!(o instanceof List)) throw new Fail("W2001", "JSON array expected");
        return (List<?>) o;
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            r.put((String) kv[i], kv[i + 1]);
        }
        return r;
    }
}
