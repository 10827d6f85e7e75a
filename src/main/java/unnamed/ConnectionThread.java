package unnamed;

import java.util.Vector;

import pica.Pica;

public final class ConnectionThread extends Thread {

    public boolean disconnecting = false;
    public boolean stopRequested = false;
    public boolean loggedIn;
    public String sessionId;
    public boolean cancelled = false;
    public boolean waiting;
    public SessionController controller;
    public Vector pendingRequests;
    public String lastError;
    public String version = "";
    public String url = "";
    public MainScreen responseHandler;
    public String notice = "";
    public String secondaryNotice = "";
    public String extraNotice = "";
    public String smsText = "";
    public String destination = "";

    /**
     * Sends queued requests one at a time until stopped; while disconnecting it keeps running
     * until the queue is drained.
     */
    private void processQueue() throws Exception {
        Object object = null;
        long l = System.currentTimeMillis();
        this.waiting = false;
        // Once disconnecting starts, the loop ends as soon as the queue is empty, so queued work
        // is flushed before exit.
        while (!stopRequested && (!disconnecting || pendingRequests.size() > 0)) {
            ListItem listitem = new ListItem();
            try {
                if (!pendingRequests.isEmpty()) {
                    listitem = null;
                    // Take and remove the head under the same lock that enqueue and the retry path
                    // use, so no item is lost or taken twice.
                    synchronized (pendingRequests) {
                        listitem = (ListItem) pendingRequests.firstElement();
                        pendingRequests.removeElementAt(0);
                    }
                } else if (!disconnecting) {
                    // Nothing queued: poll the server cache once the interval has passed
                    if (System.currentTimeMillis() - l > Pica.refreshInterval * 1000 || !waiting) {
                        listitem = new ListItem();
                        listitem.title = "cache";
                        listitem.subtitle = "/cache.xml";
                        listitem.detail = null;
                        // Restart the poll interval from the moment this poll is issued.
                        l = System.currentTimeMillis();
                    } else {
                        Thread.sleep(200L);
                    }
                }
                // Only items with a subtitle (a request path) are sent.
                if (listitem.subtitle != null) {
                    // While disconnecting, only titles starting with "logout" go out; any other
                    // item is removed from the queue without being sent.
                    if (!disconnecting || disconnecting && listitem.title.startsWith("logout")) {
                        sendRequest(listitem.title, listitem.subtitle, listitem.detail);
                        if (!listitem.title.startsWith("cache")) {
                            // After a real request, the next cache poll is due 4 seconds later
                            // rather than a full interval. With refreshInterval = 30:
                            // l = now - 26000, and 30000 - 26000 = 4000 ms.
                            l = System.currentTimeMillis() - (Pica.refreshInterval * 1000 - 4000);
                        }
                    }
                    // A completed logout ends the loop even if more items are queued.
                    if (listitem.title.equals("logout")) {
                        break;
                    }
                }
                Thread.yield();
                Thread.sleep(50L);
            } catch (Exception exception) {
                String s = exception.getMessage();
                // "disconnected" is thrown by sendRequest when its retries run out or the request
                // was cancelled. A failure on logout also ends the loop instead of requeueing.
                if (s != null && s.equals("disconnected") || listitem.subtitle != null && listitem.title.equals("logout")) {
                    break;
                }
                // Put the failed request back so it is retried
                if (listitem.subtitle != null && !listitem.title.equals("cache")) {
                    ListItem listitem1;
                    synchronized (pendingRequests) {
                        if (pendingRequests.size() > 0) {
                            // A failed request is requeued in only two cases: right behind a
                            // queued login, or at the front of an empty queue. If any other item
                            // is at the head, it is dropped.
                            if ((listitem1 = (ListItem) pendingRequests.firstElement()).title.equals("login")) {
                                pendingRequests.insertElementAt(listitem, 1);
                            }
                        } else {
                            pendingRequests.insertElementAt(listitem, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Order matters: session setup, then dispatch if no server is known, then notice and version
     * screens, then login, then the queue loop.
     */
    public final void run() {
        stopRequested = false;
        disconnecting = false;
        loggedIn = false;
        // Keep an existing queue so requests added before the thread started are still sent.
        if (pendingRequests == null) {
            pendingRequests = new Vector();
        }
        try {
            controller.initSession();
            // Dispatch runs only when no server address is set; a successful reply fills in the
            // address used by later requests.
            if (LoginForm.serverAddress == null || LoginForm.serverAddress.length() == 0) {
                LoginForm.serverAddress = LoginForm.dispatchHost;
                requestDispatch();
            }
            try {
                // Pica.loading is set when dispatch answered with "dest=". Then any notice is
                // shown and the thread ends without logging in.
                if (Pica.loading) {
                    if (notice != null && notice.length() > 0 && !Pica.exitRequested) {
                        Pica.display.setCurrent(new LoginForm(notice));
                    }
                    return;
                }
                if (notice != null && notice.length() > 0 && !Pica.exitRequested) {
                    Pica.display.setCurrent(new LoginForm(notice));
                    // Blocks until another thread calls notify on this object after the notice
                    // screen is dismissed.
                    synchronized (this) {
                        wait();
                    }
                }
                if (Pica.connection.version != null && Pica.connection.version.length() > 0 && !Pica.exitRequested) {
                    if (Pica.connection.url != null && Pica.connection.url.length() > 0) {
                        Pica.display.setCurrent(new LoginForm(Pica.connection.version, Pica.connection.url));
                    }
                    // This waits even when no url form was shown, so a notify must still arrive
                    // before login proceeds.
                    synchronized (this) {
                        wait();
                    }
                }
            } catch (Exception exception) {
            }
            if (!Pica.exitRequested) {
                Pica.display.setCurrent(Pica.loadingCanvas);
            }
            requestLogin(true);
        } catch (Exception exception1) {
            controller.showErrorAndReset(exception1.getMessage());
            return;
        }
        try {
            processQueue();
        } catch (Exception exception3) {
        }
        try {
            // An explicit stop ends the session quietly; any other exit from the loop is reported
            // as a lost connection.
            if (!stopRequested) {
                controller.onConnectionLost(lastError);
            }
        } catch (Exception exception2) {
        }
        if (disconnecting) {
            controller.logoutQuietly();
        }
    }

    private void requestDispatch() throws Exception {
        // Dispatch carries no sid because the session id it sends is what it is asking for.
        sendRequest("dispatch", new StringBuffer("/dispatch.xml?picaid=").append(LoginForm.sessionId).append("&email=")
            .append(Pica.mainScreen.loginName).append("&version=").append(LoginForm.clientVersion).append("&type=h").toString(), null);
    }

    private void requestLogin(boolean flag) throws Exception {
        if (flag) {
            sendRequest("login", new StringBuffer("/login-sid.xml?jid=").append(LoginForm.sessionId).append("&pass=")
                .append(LoginForm.sessionSecret).append("&version=").append(LoginForm.clientVersion).toString(), null);
        }
    }

    /**
     * Does nothing once a disconnect is under way; otherwise marks the sender state 2 and requests
     * the roster.
     */
    public final void setConnected() throws Exception {
        if (Pica.connection.disconnecting) {
            return;
        }
        Pica.sender.state = 2;
        controller.requestRoster();
    }

    /**
     * s is the request title, s1 the path and s2 an optional XML body.
     */
    private void sendRequest(String s, String s1, String s2) throws Exception {
        Object object = null;
        // Every body except dispatch is wrapped in a <jabber> element.
        if (s2 != null && !s.equals("dispatch")) {
            s2 = new StringBuffer().append(new StringBuffer("<jabber>")).append(s2).append("</jabber>").toString().toString();
        }
        // login, dispatch and auth are sent without a session id; every other path gets "?sid="
        // plus sessionId appended.
        if (!s.equals("login") && !s.equals("dispatch") && !s.equals("auth")) {
            s1 = new StringBuffer().append(new StringBuffer(s1)).append("?sid=").append(sessionId).toString().toString();
        }
        // Up to 36 attempts; only failures are retried
        for (int j = 0; j < 36; j++) {
            try {
                boolean flag = LoginForm.proxyChoice.isSelected(0);
                String s3 = Utils.httpRequest(s1, s2, flag);
                if (s.equals("dispatch")) {
                    // Redirect reply, e.g. "dest=D&mo=M&notice=A&notice=B&notice=C". The "&mo="
                    // key must follow dest or substring throws.
                    if (s3.indexOf("dest=") != -1) {
                        Pica.loading = true;
                        destination = s3.substring(s3.indexOf("dest=") + 5, s3.indexOf("&mo="));
                        smsText = s3.substring(s3.indexOf("&mo=") + 4, s3.indexOf("&notice=") != -1 ? s3.indexOf("&notice=") : s3.length());
                        // A reply without a notice shows an empty login form and stops here.
                        if (s3.indexOf("notice=") <= 0) {
                            Pica.display.setCurrent(new LoginForm(""));
                            return;
                        }
                        s3 = s3.substring(s3.indexOf("notice=") + 7);
                        notice = s3.substring(0, s3.indexOf("&notice=") != -1 ? s3.indexOf("&notice=") : s3.length());
                        // Drop the consumed text so the next indexOf finds the following
                        // "&notice=".
                        s3 = s3.substring(notice.length());
                        if (s3.indexOf("&notice") != -1) {
                            s3 = s3.substring(s3.indexOf("&notice=") + 8);
                            secondaryNotice = s3.substring(0, s3.indexOf("&notice=") != -1 ? s3.indexOf("&notice=") : s3.length());
                            s3 = s3.substring(secondaryNotice.length());
                        }
                        if (s3.indexOf("&notice") != -1) {
                            s3 = s3.substring(s3.indexOf("&notice=") + 8);
                            extraNotice = s3.substring(0, s3.length());
                        }
                        return;
                    }
                    // Normal reply order: "id=I&password=P&ip=A&version=V&url=U&notice=N...". The
                    // id ends at the first '&', so password must not come before it.
                    LoginForm.sessionId = s3.substring(s3.indexOf("id=") + 3, s3.indexOf('&'));
                    if (s3.indexOf("&password") != -1) {
                        LoginForm.sessionSecret = s3.substring(s3.indexOf("&password=") + 10, s3.indexOf("&ip="));
                    }
                    s3 = s3.substring(s3.indexOf("ip=") + 3);
                    LoginForm.serverAddress = s3.substring(
                        0,
                        s3.indexOf("&version") != -1 ? s3.indexOf("&version") : s3.indexOf("&notice") != -1 ? s3.indexOf("&notice") : s3.length()).
                            trim();
                    if (s3.indexOf("version=") != -1) {
                        s3 = s3.substring(s3.indexOf("version=") + 8);
                        // version needs a following "&url=", or substring throws and the dispatch
                        // fails.
                        version = s3.substring(0, s3.indexOf("&url=")).trim();
                    }
                    if (s3.indexOf("&url=") != -1) {
                        s3 = s3.substring(s3.indexOf("&url=") + 5);
                        url = s3.substring(0, s3.indexOf("&notice") != -1 ? s3.indexOf("&notice") : s3.length());
                    }
                    if (s3.indexOf("&notice") != -1) {
                        s3 = s3.substring(s3.indexOf("&notice=") + 8);
                        notice = s3.substring(0, s3.indexOf("&notice=") != -1 ? s3.indexOf("&notice=") : s3.length());
                        s3 = s3.substring(notice.length());
                    }
                    if (s3.indexOf("&notice") != -1) {
                        s3 = s3.substring(s3.indexOf("&notice=") + 8);
                        secondaryNotice = s3.substring(0, s3.indexOf("&notice=") != -1 ? s3.indexOf("&notice=") : s3.length());
                        s3 = s3.substring(secondaryNotice.length());
                    }
                    if (s3.indexOf("&notice") != -1) {
                        s3 = s3.substring(s3.indexOf("&notice=") + 8);
                        extraNotice = s3.substring(0, s3.length());
                    }
                    // This address means the server refused. The exception is caught just below,
                    // so the user sees Pica.strings[20] unless cancelled.
                    if (LoginForm.serverAddress.equals("0.0.0.0:0")) {
                        throw new Exception(lastError);
                    }
                    break;
                }
                // Non-empty replies go to the handler and end the call; an empty reply counts as
                // success with nothing to handle.
                if (s3.length() > 0) {
                    ServerResponse serverresponse = new ServerResponse(s3);
                    responseHandler.handleResponse(serverresponse, s);
                    return;
                }
                break;
            } catch (Exception exception) {
                // login and dispatch fail on the first error, with no retry.
                if (s != null && (s.equals("login") || s.equals("dispatch"))) {
                    if (cancelled) {
                        throw new Exception(lastError);
                    } else {
                        throw new Exception(Pica.strings[20]);
                    }
                }
                // While disconnecting, stop retrying; the request is not sent and the loop is left
                // without an exception.
                if (j != 35 && !cancelled) {
                    if (disconnecting) {
                        break;
                    }
                    for (int k = 0; k < 20 && !disconnecting; k++) {
                        Thread.sleep(500L);
                    }

                } else {
                    // After the last attempt, wait once more before giving up with "disconnected",
                    // which ends processQueue.
                    if (j == 35) {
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
     * Every producer adds through this lock so the queue stays consistent with processQueue.
     */
    private void enqueue(String s, String s1, String s2) {
        synchronized (pendingRequests) {
            ListItem listitem = new ListItem(s1, s2, s);
            pendingRequests.addElement(listitem);
        }
    }

    public final void sendPresence(String s, String s1) throws Exception {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("<presence type='available' to='msn.pica'>");
        // The <show> element is added only when Pica.lastText is non-empty, not based on s1.
        if (Pica.lastText != null && Pica.lastText.length() > 0) {
            stringbuffer.append("<show>");
            stringbuffer.append(s1);
            stringbuffer.append("</show>");
        }
        if (s != null && s.length() > 0) {
            stringbuffer.append("<status>");
            stringbuffer.append(Utils.escapeXml(s));
            stringbuffer.append("</status>");
        } else {
            // A single-space status is sent when no text is given, rather than omitting the
            // element.
            stringbuffer.append("<status> </status>");
        }
        stringbuffer.append("</presence>");
        enqueue("modifymystate", "/raw.xml", stringbuffer.toString());
    }

    public final void sendNickname(String s) {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("<iq type='set' to='msn.pica'><query xmlns='vcard-temp'><NICKNAME>").append(Utils.escapeXml(s))
            .append("</NICKNAME></query></iq>");
        enqueue("modifymynickname", "/raw.xml", stringbuffer.toString());
    }

    public final void sendMessage(String s, String s1, String s2) throws Exception {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(new StringBuffer("<message to='").append(Utils.escapeXml(s)).append("' type='").append(s2).append("'>").toString());
        stringbuffer.append(new StringBuffer("<body>").append(Utils.escapeXml(s1)).append("</body>").toString());
        stringbuffer.append("</message>");
        enqueue("sendmessage", "/raw.xml", stringbuffer.toString());
    }

    public final void addContact(String s) throws Exception {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(new StringBuffer("<iq type='set' to='msn.pica'><query xmlns='jabber:iq:roster'><item jid='").append(Utils.escapeXml(s)).append("'").toString());
        stringbuffer.append("/>");
        stringbuffer.append("</query></iq>");
        enqueue("addContact", "/raw.xml", stringbuffer.toString());
    }

    public final void sendSubscription(String s, String s1) throws Exception {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("<iq type='set' to='msn.pica'><query xmlns='jabber:iq:roster'>");
        stringbuffer.append(new StringBuffer("<item jid='").append(Utils.escapeXml(s)).append("' subscription='").append(s1).append("'/>").toString());
        stringbuffer.append("</query>");
        stringbuffer.append("</iq>");
        enqueue("modifyMystate", "/raw.xml", stringbuffer.toString());
    }

    public final void verifyContact(String s, String s1) throws Exception {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(new StringBuffer("<iq type='set' to='msn.pica'><query xmlns='jabber:iq:msnauth'><item jid='").append(s1).append("' subscription='").append(s).append("'/>").append("</query>").append("</iq>").toString());
        enqueue("verifyContact", "/raw.xml", stringbuffer.toString());
    }

    public final void requestPresence(String s) throws Exception {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(new StringBuffer("<iq type='get'><query xmlns='jabber:iq:roster'/></iq><presence type='").append(s).append("'/>").toString());
        enqueue("mypresence", "/raw.xml", stringbuffer.toString());
    }

    public final void registerAccount(String s, String s1, String s2) {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(new StringBuffer("<iq type='set' to='msn.pica'><query xmlns='jabber:iq:register'><username>").append(Utils.escapeXml(s)).append("</username>").append("<password>").append(Utils.escapeXml(s1)).append("</password>").append("<xroster>").append(Utils.escapeXml(s2)).append("</xroster>").append("<uastring>WVGateway-MMIMGatewaySE.K700c_0100-0.800.360.cn</uastring>").append("<version>").append(LoginForm.clientVersion).append("</version>").append("</query>").append("</iq>").toString());
        enqueue("loginmsn", "/raw.xml", stringbuffer.toString());
    }

    /**
     * Does nothing unless logged in. Setting disconnecting makes processQueue drain the queue,
     * sending only logout items, and then exit.
     */
    public final void finishLogout(boolean flag) throws Exception {
        if (!loggedIn) {
            return;
        }
        if (flag) {
            sendLogoutRequest();
        }
        loggedIn = false;
        disconnecting = true;
    }

    public final void logout() throws Exception {
        enqueue("logoutmsn", "/raw.xml", "<iq type='set' to='msn.pica'><query xmlns='jabber:iq:register'><remove/></query></iq>");
        // In mode 16 the logout request is queued and the disconnect starts immediately.
        if (Pica.mode == 16) {
            finishLogout(true);
        }
        Pica.inSession = true;
    }

    private void sendLogoutRequest() throws Exception {
        enqueue("logout", "/logout-sid.xml", null);
    }

    public final void sendSubscribeAck(String s) throws Exception {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(new StringBuffer("<presence type='").append(s).append("' to='msn.pica'/>").toString());
        enqueue("subscribeok", "/raw.xml", stringbuffer.toString());
    }

    /**
     * The response handler is created with this thread, so server replies are delivered back
     * through it.
     */
    public ConnectionThread(SessionController controller) {
        this.controller = controller;
        responseHandler = new MainScreen(this);
    }
}
