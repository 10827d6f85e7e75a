// STUB GATEWAY: a small working stand-in for the IM gateway the MIDlet talks to over HTTP.
// It answers dispatch, sessions, per-session queues for cache.xml, message routing, presence
// fan-out, roster changes, display names and sign-out, for the accounts in accounts.txt.
// It listens on 127.0.0.1 only. Run: java stubs/gateway/Gateway.java [options]
//   --port N           port (default 22246)
//   --accounts FILE    account data (default stubs/gateway/accounts.txt)
//   --version V --url U   offer an upgrade to clients older than V
//   --notice TEXT      a notice for every dispatch (up to three)
//   --sms-number N     where unknown addresses are told to send their registration SMS
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class Gateway {
    static final class Account {
        final String address, password;
        String name, show = "";
        final Map<String, Boolean> contacts = new LinkedHashMap<>(); // address -> blocked
        final Set<String> removedAndBlocked = new HashSet<>();
        final List<String> pendingAsks = new ArrayList<>();
        String dispatchId, secret;

        Account(String address, String password, String name) {
            this.address = address;
            this.password = password;
            this.name = name;
        }
    }

    static final class Session {
        final String sid;
        final Account account;
        boolean signedIn;
        final List<String> queue = new ArrayList<>();

        Session(String sid, Account account) {
            this.sid = sid;
            this.account = account;
        }
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    public final List<String> notices = new ArrayList<>();
    public String version = "", url = "", smsNumber = "10658000";
    public HttpServer server;

    public static void main(String[] args) throws Exception {
        Gateway gateway = new Gateway();
        String accountsFile = "stubs/gateway/accounts.txt";
        int port = 22246;
        for (int i = 0; i < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--accounts": accountsFile = args[i + 1]; break;
                case "--version": gateway.version = args[i + 1]; break;
                case "--url": gateway.url = args[i + 1]; break;
                case "--notice": gateway.notices.add(args[i + 1]); break;
                case "--sms-number": gateway.smsNumber = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        gateway.load(Path.of(accountsFile));
        gateway.start(port);
        System.out.println("gateway listening on 127.0.0.1:" + gateway.server.getAddress().getPort());
    }

    public void load(Path file) throws Exception {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            Account a = new Account(f[0].trim(), f[1], f[2]);
            for (String c : f[3].split(",")) {
                if (!c.isBlank()) {
                    a.contacts.put(c.trim().replace("!", ""), c.trim().endsWith("!"));
                }
            }
            accounts.put(a.address, a);
        }
    }

    public void start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    void serve(HttpExchange ex) {
        try {
            String host = ex.getRequestHeaders().getFirst("X-Online-Host");
            int port = server.getAddress().getPort();
            byte[] body = ex.getRequestBody().readAllBytes();
            String reply;
            if (host != null && !host.equals("127.0.0.1:" + port) && !host.equals("localhost:" + port)) {
                reply = forward(host, ex, body); // serving as the operator proxy
            } else {
                reply = handle(ex.getRequestURI(), new String(body, StandardCharsets.UTF_8));
            }
            System.out.println(ex.getRequestURI() + (body.length > 0 ? " " + new String(body, StandardCharsets.UTF_8) : "")
                    + "\n  -> " + reply);
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.close();
        }
    }

    static String forward(String host, HttpExchange ex, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + ex.getRequestURI()).openConnection();
        c.setRequestMethod(ex.getRequestMethod());
        if (body.length > 0) {
            c.setDoOutput(true);
            c.getOutputStream().write(body);
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static Map<String, String> query(URI uri) {
        Map<String, String> q = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    synchronized String handle(URI uri, String body) throws Exception {
        Map<String, String> q = query(uri);
        String path = uri.getPath();
        if (path.equals("/dispatch.xml")) {
            return dispatch(q.getOrDefault("picaid", ""), q.getOrDefault("email", ""), q.getOrDefault("version", ""));
        }
        if (path.equals("/login-sid.xml")) {
            for (Account a : accounts.values()) {
                if (a.dispatchId != null && a.dispatchId.equals(q.get("jid")) && a.secret.equals(q.get("pass"))) {
                    Session s = new Session(UUID.randomUUID().toString().replace("-", ""), a);
                    sessions.put(s.sid, s);
                    return "<jabber><iq type='result' sid='" + s.sid + "'/></jabber>";
                }
            }
            return error("Unknown gateway credentials");
        }
        Session s = sessions.get(q.get("sid"));
        if (s == null) {
            return error("Session not found");
        }
        switch (path) {
            case "/cache.xml": {
                StringBuilder r = new StringBuilder("<jabber>");
                s.queue.forEach(r::append);
                s.queue.clear();
                return r.append("</jabber>").toString();
            }
            case "/logout-sid.xml":
                signOut(s);
                sessions.remove(s.sid);
                return "<jabber>" + ack() + "</jabber>";
            case "/raw.xml":
                return raw(s, body);
            default:
                return error("Unknown request " + path);
        }
    }

    String dispatch(String picaid, String email, String clientVersion) {
        Account a = accounts.get(email);
        String notice = notices.isEmpty() ? "" : "&notice=" + String.join("&notice=", notices.subList(0, Math.min(3, notices.size())));
        if (a == null) {
            return "dest=" + smsNumber + "&mo=REG " + email + notice;
        }
        if (a.dispatchId == null || !a.dispatchId.equals(picaid)) {
            a.dispatchId = String.valueOf(100000 + accounts.size() * 1000 + (int) (Math.random() * 900));
            a.secret = UUID.randomUUID().toString().substring(0, 8);
        }
        String r = "id=" + a.dispatchId + "&password=" + a.secret + "&ip=127.0.0.1:" + server.getAddress().getPort();
        if (!version.isEmpty() && compareVersions(version, clientVersion) > 0) {
            r += "&version=" + version + "&url=" + url;
        }
        return r + notice;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            try {
                int c = Integer.compare(Integer.parseInt(x[i]), Integer.parseInt(y[i]));
                if (c != 0) {
                    return c;
                }
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    String raw(Session s, String body) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Account me = s.account;
        StringBuilder r = new StringBuilder("<jabber>");
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            Element query = child(e, "query");
            String ns = query == null ? "" : query.getAttribute("xmlns");
            Element item = query == null ? null : child(query, "item");
            if (e.getTagName().equals("message")) {
                Account to = byJid(e.getAttribute("to"));
                if (to != null && !blocks(to, me.address)) {
                    queueTo(to, "<message from='" + esc(jid(me.address)) + "' type='chat'><body>"
                            + esc(text(child(e, "body"))) + "</body></message>");
                }
                r.append(ack());
            } else if (e.getTagName().equals("presence")) {
                if (child(e, "status") != null || child(e, "show") != null) { // modifymystate
                    me.show = text(child(e, "show"));
                    if (!text(child(e, "status")).isBlank()) {
                        me.name = text(child(e, "status")).trim();
                    }
                    fanOut(me, presence(me));
                    r.append(nickname(me));
                } else if (e.getAttribute("type").equals("available")) { // mypresence, after the roster
                    s.signedIn = true;
                    me.show = "";
                    for (String c : me.contacts.keySet()) {
                        if (signedIn(accounts.get(c))) {
                            r.append(presence(accounts.get(c)));
                        }
                    }
                    for (String asker : me.pendingAsks) {
                        r.append(ask(accounts.get(asker)));
                    }
                    me.pendingAsks.clear();
                    fanOut(me, presence(me));
                } else {
                    r.append(ack());
                }
            } else if (e.getAttribute("type").equals("get") && ns.equals("jabber:iq:roster")) { // mypresence
                r.append("<iq type='result'><query xmlns='jabber:iq:roster'>");
                me.contacts.forEach((c, blocked) -> r.append("<item jid='").append(esc(jid(c))).append("' name='")
                        .append(esc(accounts.containsKey(c) ? accounts.get(c).name : c)).append("' subscription='")
                        .append(blocked ? "block" : "normal").append("'/>"));
                r.append("</query></iq>").append(nickname(me));
            } else if (ns.equals("jabber:iq:register") && child(query, "remove") != null) { // logoutmsn
                signOut(s);
                r.append(ack());
            } else if (ns.equals("jabber:iq:register")) { // loginmsn
                if (!me.password.equals(text(child(query, "password")))) {
                    return error("Wrong password for " + me.address);
                }
                r.append(ack());
            } else if (ns.equals("vcard-temp")) { // modifymynickname
                me.name = text(child(query, "NICKNAME"));
                fanOut(me, presence(me));
                r.append(nickname(me));
            } else if (ns.equals("jabber:iq:roster") && item != null && item.hasAttribute("subscription")) {
                String type = item.getAttribute("subscription");
                String other = address(item.getAttribute("jid"));
                if (type.equals("rmblk")) {
                    me.removedAndBlocked.add(other);
                } else if (type.equals("unblock")) {
                    me.removedAndBlocked.remove(other);
                }
                if (type.equals("remove") || type.equals("rmblk")) {
                    me.contacts.remove(other);
                } else if (me.contacts.containsKey(other)) {
                    me.contacts.put(other, type.equals("block"));
                }
                r.append("<presence from='").append(esc(item.getAttribute("jid"))).append("' type='").append(esc(type)).append("'/>");
            } else if (ns.equals("jabber:iq:roster") && item != null) { // addContact
                String other = address(item.getAttribute("jid"));
                me.contacts.put(other, false);
                me.removedAndBlocked.remove(other);
                Account to = accounts.get(other);
                if (to != null && !to.contacts.containsKey(me.address) && !blocks(to, me.address)) {
                    if (signedIn(to)) {
                        queueTo(to, ask(me));
                    } else if (!to.pendingAsks.contains(me.address)) {
                        to.pendingAsks.add(me.address);
                    }
                }
                r.append("<presence from='").append(esc(item.getAttribute("jid"))).append("' type='normal'/>");
                if (signedIn(to)) {
                    r.append(presence(to));
                }
            } else if (ns.equals("jabber:iq:msnauth") && item != null) { // verifyContact
                Account other = byJid(item.getAttribute("jid"));
                if (item.getAttribute("subscription").equals("accept") && other != null) {
                    me.contacts.put(other.address, false);
                    other.contacts.putIfAbsent(me.address, false);
                    r.append("<presence from='").append(esc(jid(other.address))).append("' type='normal'/>");
                    if (signedIn(other)) {
                        r.append(presence(other));
                    }
                    queueTo(other, presence(me));
                } else {
                    r.append(ack());
                }
            } else {
                r.append(ack());
            }
        }
        return r.append("</jabber>").toString();
    }

    void signOut(Session s) {
        if (s.signedIn) {
            s.signedIn = false;
            if (!signedIn(s.account)) {
                fanOut(s.account, "<presence from='" + esc(jid(s.account.address)) + "' type='unavailable'/>");
            }
        }
    }

    boolean signedIn(Account a) {
        return a != null && sessions.values().stream().anyMatch(x -> x.account == a && x.signedIn);
    }

    void queueTo(Account a, String stanza) {
        sessions.values().stream().filter(x -> x.account == a && x.signedIn).forEach(x -> x.queue.add(stanza));
    }

    /** Tells every signed-in account that lists this one, unless this one has blocked it. */
    void fanOut(Account from, String stanza) {
        for (Account a : accounts.values()) {
            if (a != from && a.contacts.containsKey(from.address) && !blocks(from, a.address)) {
                queueTo(a, stanza);
            }
        }
    }

    /** Whether the account has blocked this address, in its list or removed with it. */
    static boolean blocks(Account a, String address) {
        return Boolean.TRUE.equals(a.contacts.get(address)) || a.removedAndBlocked.contains(address);
    }

    static String presence(Account a) {
        return "<presence from='" + esc(jid(a.address)) + "' type='available'>"
                + (a.show.isEmpty() ? "" : "<show>" + esc(a.show) + "</show>") + "<status>" + esc(a.name) + "</status></presence>";
    }

    static String ask(Account a) {
        return "<presence from='" + esc(jid(a.address)) + "' type='ask'><status>" + esc(a.name) + "</status></presence>";
    }

    static String nickname(Account a) {
        return "<iq type='result'><query xmlns='vcard-temp'><NICKNAME>" + esc(a.name) + "</NICKNAME></query></iq>";
    }

    static String ack() {
        return "<iq type='result'/>";
    }

    static String error(String text) {
        return "<jabber><iq type='error'><error>" + esc(text) + "</error></iq></jabber>";
    }

    Account byJid(String jid) {
        return accounts.get(address(jid));
    }

    /** bob@hotmail.com is the JID bob%hotmail.com@msn.pica. */
    static String jid(String address) {
        return address.replace('@', '%') + "@msn.pica";
    }

    static String address(String jid) {
        return jid.substring(0, jid.lastIndexOf('@')).replace('%', '@');
    }

    static Element child(Element e, String name) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    static String text(Element e) {
        return e == null ? "" : e.getTextContent();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
