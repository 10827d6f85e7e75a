/*
 * Runs the client's HTTP session on its own thread. run() prepares the session through the
 * SessionController, asks the dispatch server for an address when none is known, shows any notice
 * or version prompt and waits to be notified, then logs in and hands over to processQueue. The
 * public send, add and register methods only build XML bodies and append them to pendingRequests.
 * processQueue drains that vector in order on this thread and polls the cache path when idle.
 * sendRequest makes each HTTP call with retries, parses dispatch replies into LoginForm and the
 * notice fields, and passes other replies to the MainScreen handler.
 */
package unnamed;

import java.util.Vector;

import pica.Pica;

public final class ConnectionThread extends Thread {

    /**
     * Set by finishLogout. Once true, processQueue stops polling, sends only requests whose title
     * starts with "logout", and leaves its loop when the queue is empty; sendRequest also stops
     * retrying.
     */
    public boolean disconnecting = false;
    /**
     * Ends processQueue at its next loop check and keeps run from reporting a lost connection;
     * onConnectionLost sets it before starting a new session.
     */
    public boolean stopRequested = false;
    /**
     * finishLogout does nothing while this is false; run clears it at start.
     */
    public boolean loggedIn;
    /**
     * Appended as "?sid=" to every request path except login, dispatch and auth.
     */
    public String sessionId;
    /**
     * When set, a failed login or dispatch throws lastError instead of the generic string, and
     * other requests stop retrying and end the session with "disconnected".
     */
    public boolean cancelled = false;
    /**
     * processQueue clears this at start; while it is false, every idle pass polls the cache at
     * once instead of waiting out the interval.
     */
    public boolean waiting;
    public SessionController controller;
    /**
     * FIFO of ListItem requests whose title, subtitle and detail are read as name, path and body;
     * every change is made under the vector's own lock.
     */
    public Vector pendingRequests;
    public String lastError;
    /**
     * Filled from a normal dispatch reply; a non-empty version makes run show the version prompt
     * and wait.
     */
    public String version = "";
    public String url = "";
    /**
     * Receives the parsed form of every non-empty reply other than dispatch, together with the
     * request title.
     */
    public MainScreen responseHandler;
    /**
     * Filled from "notice=" keys of a dispatch reply; a non-empty notice makes run show it before
     * logging in.
     */
    public String notice = "";
    public String secondaryNotice = "";
    public String extraNotice = "";
    /**
     * Both parsed from a dispatch reply containing "dest=".
     */
    public String smsText = "";
    public String destination = "";

    /**
     * Sends queued requests one at a time until stopped, until a logout request has been handled,
     * or until disconnecting with nothing left; failed requests may be requeued.
     */
    private void processQueue() throws Exception {
        long lastPoll = System.currentTimeMillis();
        this.waiting = false;
        // While disconnecting, the loop keeps going only until the queue is drained.
        while (!stopRequested && (!disconnecting || pendingRequests.size() > 0)) {
            // Placeholder, replaced below when a request is taken or a cache poll is due.
            ListItem request = new ListItem();
            try {
                if (!pendingRequests.isEmpty()) {
                    request = null;
                    // Taking and removing the head happen under the same lock enqueue uses, so
                    // both are one step.
                    synchronized (pendingRequests) {
                        request = (ListItem) pendingRequests.firstElement();
                        pendingRequests.removeElementAt(0);
                    }
                } else if (!disconnecting) {
                    // Nothing queued: poll the server cache once the interval has passed
                    if (System.currentTimeMillis() - lastPoll > Pica.refreshInterval * 1000 || !waiting) {
                        request = new ListItem();
                        request.title = "cache";
                        request.subtitle = "/cache.xml";
                        request.detail = null;
                        lastPoll = System.currentTimeMillis();
                    } else {
                        Thread.sleep(200L);
                    }
                }
                if (request.subtitle != null) {
                    // While disconnecting, a dequeued request is sent only if its title starts
                    // with "logout"; any other is dropped, having already been removed.
                    if (!disconnecting || disconnecting && request.title.startsWith("logout")) {
                        sendRequest(request.title, request.subtitle, request.detail);
                        if (!request.title.startsWith("cache")) {
                            // After a real request, the next cache poll is due 4 seconds later
                            // rather than a full interval. With refreshInterval = 30:
                            // lastPoll = now - 26000, and 30000 - 26000 = 4000 ms.
                            lastPoll = System.currentTimeMillis() - (Pica.refreshInterval * 1000 - 4000);
                        }
                    }
                    // Only the exact title "logout" ends the loop; "logoutmsn" does not.
                    if (request.title.equals("logout")) {
                        break;
                    }
                }
                // Short pause between passes so an empty queue does not spin.
                Thread.yield();
                Thread.sleep(50L);
            } catch (Exception e) {
                String error = e.getMessage();
                // "disconnected" comes from sendRequest once retries are used up or cancelled; a
                // failing logout also ends the loop.
                if (error != null && error.equals("disconnected") || request.subtitle != null && request.title.equals("logout")) {
                    break;
                }
                // Put the failed request back so it is retried
                if (request.subtitle != null && !request.title.equals("cache")) {
                    synchronized (pendingRequests) {
                        // When the head is a login request, the failed one goes right after it;
                        // with another request at the head it is not put back.
                        if (pendingRequests.size() > 0) {
                            if (((ListItem) pendingRequests.firstElement()).title.equals("login")) {
                                pendingRequests.insertElementAt(request, 1);
                            }
                        } else {
                            // Empty queue: the failed request becomes the head again.
                            pendingRequests.insertElementAt(request, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Session lifecycle: setup, optional dispatch, prompts, login, then the queue loop, then the
     * report of loss or a quiet logout.
     */
    public final void run() {
        stopRequested = false;
        disconnecting = false;
        loggedIn = false;
        // Created on the first run and kept afterwards, so requests queued before a later run are
        // not lost.
        if (pendingRequests == null) {
            pendingRequests = new Vector();
        }
        try {
            controller.initSession();
            // Dispatch is asked only when no server address is known; the dispatch host serves as
            // the address for that call.
            if (LoginForm.serverAddress == null || LoginForm.serverAddress.length() == 0) {
                LoginForm.serverAddress = LoginForm.dispatchHost;
                requestDispatch();
            }
            try {
                // Pica.needsRegistration is set when dispatch answered with "dest=". Then any notice
                // is shown and the thread ends without logging in.
                if (Pica.needsRegistration) {
                    if (notice != null && notice.length() > 0 && !Pica.exitRequested) {
                        Pica.display.setCurrent(new LoginForm(notice));
                    }
                    return;
                }
                // Shows the notice and blocks in wait() until another thread calls notify on this
                // thread object.
                if (notice != null && notice.length() > 0 && !Pica.exitRequested) {
                    Pica.display.setCurrent(new LoginForm(notice));
                    synchronized (this) {
                        wait();
                    }
                }
                // The wait happens whenever a version is present, even if no url is shown.
                if (Pica.connection.version != null && Pica.connection.version.length() > 0 && !Pica.exitRequested) {
                    if (Pica.connection.url != null && Pica.connection.url.length() > 0) {
                        Pica.display.setCurrent(new LoginForm(Pica.connection.version, Pica.connection.url));
                    }
                    synchronized (this) {
                        wait();
                    }
                }
            } catch (Exception e) {
            }
            if (!Pica.exitRequested) {
                Pica.display.setCurrent(Pica.loadingCanvas);
            }
            requestLogin(true);
        } catch (Exception e) {
            controller.showErrorAndReset(e.getMessage());
            return;
        }
        try {
            processQueue();
        } catch (Exception e) {
        }
        // Reached after the loop ends for any reason; lastError is reported unless a stop was
        // requested.
        try {
            if (!stopRequested) {
                controller.onConnectionLost(lastError);
            }
        } catch (Exception e) {
        }
        if (disconnecting) {
            controller.logoutQuietly();
        }
    }

    /**
     * Values are appended as given, without URL encoding; the reply is parsed by sendRequest's
     * dispatch branch.
     */
    private void requestDispatch() throws Exception {
        sendRequest("dispatch", new StringBuffer("/dispatch.xml?picaid=").append(LoginForm.sessionId).append("&email=")
            .append(Pica.mainScreen.loginName).append("&version=").append(LoginForm.clientVersion).append("&type=h").toString(), null);
    }

    /**
     * With send false nothing happens.
     */
    private void requestLogin(boolean send) throws Exception {
        if (send) {
            sendRequest("login", new StringBuffer("/login-sid.xml?jid=").append(LoginForm.sessionId).append("&pass=")
                .append(LoginForm.sessionSecret).append("&version=").append(LoginForm.clientVersion).toString(), null);
        }
    }

    /**
     * Does nothing once disconnecting; otherwise sets the sender's state to 2 and has the
     * controller queue the registration request.
     */
    public final void setConnected() throws Exception {
        if (Pica.connection.disconnecting) {
            return;
        }
        Pica.sender.state = 2;
        controller.requestRoster();
    }

    /**
     * title names the request, path is its path and body an optional XML body.
     */
    private void sendRequest(String title, String path, String body) throws Exception {
        // Dispatch bodies are sent as given; all other bodies are wrapped in a jabber element.
        if (body != null && !title.equals("dispatch")) {
            body = new StringBuffer("<jabber>").append(body).append("</jabber>").toString();
        }
        // Example: "/raw.xml" becomes "/raw.xml?sid=" followed by sessionId.
        if (!title.equals("login") && !title.equals("dispatch") && !title.equals("auth")) {
            path = new StringBuffer(path).append("?sid=").append(sessionId).toString();
        }
        // Up to 36 attempts; only failures are retried
        for (int attempt = 0; attempt < 36; attempt++) {
            try {
                // The proxy choice is read again on every attempt, so a change takes effect on the
                // next retry.
                boolean useProxy = LoginForm.proxyChoice.isSelected(0);
                String reply = Utils.httpRequest(path, body, useProxy);
                if (title.equals("dispatch")) {
                    // Redirect reply, e.g. "dest=D&mo=M&notice=A&notice=B&notice=C". The "&mo="
                    // key must follow dest or substring throws.
                    if (reply.indexOf("dest=") != -1) {
                        Pica.needsRegistration = true;
                        destination = reply.substring(reply.indexOf("dest=") + 5, reply.indexOf("&mo="));
                        smsText = reply.substring(reply.indexOf("&mo=") + 4, reply.indexOf("&notice=") != -1 ? reply.indexOf("&notice=") : reply.length());
                        // A redirect without any notice shows an empty LoginForm and returns
                        // without parsing further.
                        if (reply.indexOf("notice=") <= 0) {
                            Pica.display.setCurrent(new LoginForm(""));
                            return;
                        }
                        reply = reply.substring(reply.indexOf("notice=") + 7);
                        notice = reply.substring(0, reply.indexOf("&notice=") != -1 ? reply.indexOf("&notice=") : reply.length());
                        // Drop the consumed text so the next indexOf finds the following
                        // "&notice=".
                        reply = reply.substring(notice.length());
                        if (reply.indexOf("&notice") != -1) {
                            reply = reply.substring(reply.indexOf("&notice=") + 8);
                            secondaryNotice = reply.substring(0, reply.indexOf("&notice=") != -1 ? reply.indexOf("&notice=") : reply.length());
                            reply = reply.substring(secondaryNotice.length());
                        }
                        if (reply.indexOf("&notice") != -1) {
                            reply = reply.substring(reply.indexOf("&notice=") + 8);
                            extraNotice = reply.substring(0, reply.length());
                        }
                        return;
                    }
                    // Normal reply order: "id=I&password=P&ip=A&version=V&url=U&notice=N...". The
                    // id ends at the first '&', so password must not come before it.
                    LoginForm.sessionId = reply.substring(reply.indexOf("id=") + 3, reply.indexOf('&'));
                    // The password ends at "&ip=", so that key must follow it.
                    if (reply.indexOf("&password") != -1) {
                        LoginForm.sessionSecret = reply.substring(reply.indexOf("&password=") + 10, reply.indexOf("&ip="));
                    }
                    // The rest of the parsing works on the text after the first "ip=".
                    reply = reply.substring(reply.indexOf("ip=") + 3);
                    // The address ends at "&version", else at "&notice", else at the end, and is
                    // trimmed; "ip=H:P&version=V" gives "H:P".
                    LoginForm.serverAddress = reply.substring(
                        0,
                        reply.indexOf("&version") != -1 ? reply.indexOf("&version") : reply.indexOf("&notice") != -1 ? reply.indexOf("&notice") : reply.length()).
                            trim();
                    // The version ends at "&url=", which must follow it.
                    if (reply.indexOf("version=") != -1) {
                        reply = reply.substring(reply.indexOf("version=") + 8);
                        version = reply.substring(0, reply.indexOf("&url=")).trim();
                    }
                    if (reply.indexOf("&url=") != -1) {
                        reply = reply.substring(reply.indexOf("&url=") + 5);
                        url = reply.substring(0, reply.indexOf("&notice") != -1 ? reply.indexOf("&notice") : reply.length());
                    }
                    if (reply.indexOf("&notice") != -1) {
                        reply = reply.substring(reply.indexOf("&notice=") + 8);
                        notice = reply.substring(0, reply.indexOf("&notice=") != -1 ? reply.indexOf("&notice=") : reply.length());
                        reply = reply.substring(notice.length());
                    }
                    if (reply.indexOf("&notice") != -1) {
                        reply = reply.substring(reply.indexOf("&notice=") + 8);
                        secondaryNotice = reply.substring(0, reply.indexOf("&notice=") != -1 ? reply.indexOf("&notice=") : reply.length());
                        reply = reply.substring(secondaryNotice.length());
                    }
                    if (reply.indexOf("&notice") != -1) {
                        reply = reply.substring(reply.indexOf("&notice=") + 8);
                        extraNotice = reply.substring(0, reply.length());
                    }
                    // This exception is caught by the catch below, which for dispatch rethrows
                    // lastError or the generic string.
                    if (LoginForm.serverAddress.equals("0.0.0.0:0")) {
                        throw new Exception(lastError);
                    }
                    // Success for dispatch: the retry loop ends and the method returns normally.
                    break;
                }
                // Any other non-empty reply is parsed and handed to the response handler; an empty
                // reply counts as success with nothing to handle.
                if (reply.length() > 0) {
                    ServerResponse response = new ServerResponse(reply);
                    responseHandler.handleResponse(response, title);
                    return;
                }
                break;
            } catch (Exception e) {
                // Login and dispatch are never retried; a failure ends the call at once.
                if (title != null && (title.equals("login") || title.equals("dispatch"))) {
                    if (cancelled) {
                        throw new Exception(lastError);
                    } else {
                        throw new Exception(Pica.strings[20]);
                    }
                }
                // Attempts 0 to 34 wait up to 20 × 500 ms = 10 s before retrying, checking
                // disconnecting each half second; disconnecting stops retrying and returns without
                // error.
                if (attempt != 35 && !cancelled) {
                    if (disconnecting) {
                        break;
                    }
                    for (int k = 0; k < 20 && !disconnecting; k++) {
                        Thread.sleep(500L);
                    }

                } else {
                    // The last attempt waits once more and then throws; with cancelled set, it
                    // throws at once. Worst case is 36 pauses × 10 s = 360 s plus request time.
                    if (attempt == 35) {
                        for (int l = 0; l < 20 && !disconnecting; l++) {
                            Thread.sleep(500L);
                        }

                    }
                    throw new Exception("disconnected");
                }
            }
        }

    }

    /**
     * Only records the request; processQueue sends it later, in the order added.
     */
    private void enqueue(String title, String path, String body) {
        synchronized (pendingRequests) {
            pendingRequests.addElement(new ListItem(path, body, title));
        }
    }

    /**
     * Queued as "modifymystate".
     */
    public final void sendPresence(String status, String show) throws Exception {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<presence type='available' to='msn.pica'>");
        // The <show> element is added only when Pica.lastText is non-empty, not based on show.
        if (Pica.lastText != null && Pica.lastText.length() > 0) {
            buffer.append("<show>");
            buffer.append(show);
            buffer.append("</show>");
        }
        // An empty or null status is sent as a status element holding one space.
        if (status != null && status.length() > 0) {
            buffer.append("<status>");
            buffer.append(Utils.escapeXml(status));
            buffer.append("</status>");
        } else {
            buffer.append("<status> </status>");
        }
        buffer.append("</presence>");
        enqueue("modifymystate", "/raw.xml", buffer.toString());
    }

    /**
     * The nickname is XML-escaped before being queued.
     */
    public final void sendNickname(String nickname) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<iq type='set' to='msn.pica'><query xmlns='vcard-temp'><NICKNAME>").append(Utils.escapeXml(nickname))
            .append("</NICKNAME></query></iq>");
        enqueue("modifymynickname", "/raw.xml", buffer.toString());
    }

    /**
     * Recipient and body are escaped; type is inserted as given.
     */
    public final void sendMessage(String to, String body, String type) throws Exception {
        StringBuffer buffer = new StringBuffer();
        buffer.append(new StringBuffer("<message to='").append(Utils.escapeXml(to)).append("' type='").append(type).append("'>").toString());
        buffer.append(new StringBuffer("<body>").append(Utils.escapeXml(body)).append("</body>").toString());
        buffer.append("</message>");
        enqueue("sendmessage", "/raw.xml", buffer.toString());
    }

    /**
     * Adds a roster item with no subscription attribute; the jid is escaped.
     */
    public final void addContact(String jid) throws Exception {
        StringBuffer buffer = new StringBuffer();
        buffer.append(new StringBuffer("<iq type='set' to='msn.pica'><query xmlns='jabber:iq:roster'><item jid='").append(Utils.escapeXml(jid)).append("'").toString());
        buffer.append("/>");
        buffer.append("</query></iq>");
        enqueue("addContact", "/raw.xml", buffer.toString());
    }

    /**
     * The jid is escaped, the subscription value is not; queued under the title "modifyMystate".
     */
    public final void sendSubscription(String jid, String subscription) throws Exception {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<iq type='set' to='msn.pica'><query xmlns='jabber:iq:roster'>");
        buffer.append(new StringBuffer("<item jid='").append(Utils.escapeXml(jid)).append("' subscription='").append(subscription).append("'/>").toString());
        buffer.append("</query>");
        buffer.append("</iq>");
        enqueue("modifyMystate", "/raw.xml", buffer.toString());
    }

    /**
     * Both jid and answer are inserted without escaping.
     */
    public final void verifyContact(String answer, String jid) throws Exception {
        StringBuffer buffer = new StringBuffer();
        buffer.append(new StringBuffer("<iq type='set' to='msn.pica'><query xmlns='jabber:iq:msnauth'><item jid='").append(jid).append("' subscription='").append(answer).append("'/>").append("</query>").append("</iq>").toString());
        enqueue("verifyContact", "/raw.xml", buffer.toString());
    }

    /**
     * One body carrying two stanzas: a roster get and a presence of the given type.
     */
    public final void requestPresence(String type) throws Exception {
        StringBuffer buffer = new StringBuffer();
        buffer.append(new StringBuffer("<iq type='get'><query xmlns='jabber:iq:roster'/></iq><presence type='").append(type).append("'/>").toString());
        enqueue("mypresence", "/raw.xml", buffer.toString());
    }

    /**
     * Username, password and roster are escaped; requestRoster calls this with roster "all" right
     * after login.
     */
    public final void registerAccount(String username, String password, String roster) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(new StringBuffer("<iq type='set' to='msn.pica'><query xmlns='jabber:iq:register'><username>").append(Utils.escapeXml(username)).append("</username>").append("<password>").append(Utils.escapeXml(password)).append("</password>").append("<xroster>").append(Utils.escapeXml(roster)).append("</xroster>").append("<uastring>WVGateway-MMIMGatewaySE.K700c_0100-0.800.360.cn</uastring>").append("<version>").append(LoginForm.clientVersion).append("</version>").append("</query>").append("</iq>").toString());
        enqueue("loginmsn", "/raw.xml", buffer.toString());
    }

    /**
     * Only acts while logged in. The logout request is queued before disconnecting is set;
     * processQueue still sends requests titled "logout" then exits.
     */
    public final void finishLogout(boolean sendLogout) throws Exception {
        if (!loggedIn) {
            return;
        }
        if (sendLogout) {
            sendLogoutRequest();
        }
        loggedIn = false;
        disconnecting = true;
    }

    /**
     * The removal request is always queued, but the session is closed right away only when
     * Pica.mode is 16.
     */
    public final void logout() throws Exception {
        enqueue("logoutmsn", "/raw.xml", "<iq type='set' to='msn.pica'><query xmlns='jabber:iq:register'><remove/></query></iq>");
        if (Pica.mode == 16) {
            finishLogout(true);
        }
        Pica.signOutRequested = true;
    }

    /**
     * The body is null, so nothing is wrapped, and sessionId is appended to the path.
     */
    private void sendLogoutRequest() throws Exception {
        enqueue("logout", "/logout-sid.xml", null);
    }

    /**
     * Acknowledges with a presence of the given type, inserted as given.
     */
    public final void sendSubscribeAck(String type) throws Exception {
        StringBuffer buffer = new StringBuffer();
        buffer.append(new StringBuffer("<presence type='").append(type).append("' to='msn.pica'/>").toString());
        enqueue("subscribeok", "/raw.xml", buffer.toString());
    }

    /**
     * The MainScreen made here is bound to this thread and receives its replies.
     */
    public ConnectionThread(SessionController controller) {
        this.controller = controller;
        responseHandler = new MainScreen(this);
    }
}
