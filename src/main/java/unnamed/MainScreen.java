/*
 * Reads each stanza of a gateway reply in order and passes it to the connection's
 * SessionController, then runs the follow-up step that the answered request's title selects. That
 * step runs only once every stanza has been handled. An iq error ends the reply early by throwing,
 * so stanzas after it are not applied. The connection object receives the shared results: session
 * id, signed-in flag, last error and the waiting flag.
 */
package unnamed;

import pica.Pica;

/**
 * Handles the gateway's <jabber> replies: each stanza goes to the session controller, then the
 * request that was answered finishes its step.
 */
public final class MainScreen {
    private ConnectionThread connection;

    public MainScreen(ConnectionThread connection) {
        this.connection = connection;
    }

    /**
     * title names the request this reply answers; it selects the mode update before the loop and
     * the follow-up after it.
     */
    public final void handleResponse(ServerResponse response, String title) throws Exception {
        SessionController sender = connection.controller;
        // Set by any ask presence, so the pending requests are shown once after the loop, not once
        // per stanza.
        boolean asked = false;
        if (title.equals("modifymystate")) {
            // Derived from the text last sent, before any stanza is read: "busy" gives 5, "away"
            // 6, "iv" 9, and any other text 4.
            Pica.mode = Pica.lastText.equals("busy") ? (byte) 5 : Pica.lastText.equals("away") ? (byte) 6
                    : Pica.lastText.equals("iv") ? (byte) 9 : (byte) 4;
        }
        for (int i = 0; i < response.children.size(); i++) {
            ServerResponse stanza = (ServerResponse) response.children.elementAt(i);
            String type = stanza.getAttribute("type");
            String from = stanza.getAttribute("from");
            if (stanza.name.equals("iq")) {
                // An iq error stops the whole reply: lastError and cancelled are set on the
                // connection first, and the exception skips the follow-up step below.
                if ("error".equals(type)) {
                    connection.lastError = stanza.getChildText("error");
                    connection.cancelled = true;
                    throw new Exception(connection.lastError);
                }
                // A sid attribute carries the session id; storing it also marks the connection
                // signed in.
                if (stanza.getAttribute("sid") != null) {
                    connection.sessionId = stanza.getAttribute("sid");
                    connection.loggedIn = true;
                    connection.setConnected();
                }
                ServerResponse query = stanza.getChild("query");
                if (query != null && "jabber:iq:roster".equals(query.getAttribute("xmlns"))) {
                    for (int j = 0; j < query.children.size(); j++) {
                        ServerResponse item = (ServerResponse) query.children.elementAt(j);
                        // Each roster item goes to updateContact with its jid, name and
                        // subscription; an absent attribute arrives as null.
                        sender.updateContact(item.getAttribute("jid"), item.getAttribute("name"), "",
                                item.getAttribute("subscription"));
                    }
                } else if (query != null && "vcard-temp".equals(query.getAttribute("xmlns"))) {
                    SessionController.showStatus(query.getChildText("NICKNAME"));
                }
            } else if (stanza.name.equals("presence")) {
                if ("ask".equals(type)) {
                    sender.addPendingRequest(from, stanza.getChildText("status"), type);
                    asked = true;
                } else if ("available".equals(type) || "unavailable".equals(type)) {
                    // Both available and unavailable pass status and show; either may be null when
                    // the child is absent.
                    sender.updatePresence(from, type, stanza.getChildText("status"), stanza.getChildText("show"));
                } else {
                    // Any other type goes here, including null when the stanza has no type
                    // attribute.
                    sender.handlePresence(from, type, "");
                }
            } else if (stanza.name.equals("message")) {
                sender.receiveMessage(from, stanza.getChildText("body"));
            }
        }
        if (asked) {
            SessionController.showPendingRequests();
        }
        // After sign-in the account and settings are saved and availability is announced; sign-out
        // sets pendingError; the cache poll sets waiting.
        if (title.equals("loginmsn")) {
            Pica.mainScreen.saveAccount();
            Pica.mainScreen.saveSettings();
            connection.requestPresence("available");
        } else if (title.equals("logoutmsn")) {
            Pica.pendingError = true;
        } else if (title.equals("cache")) {
            connection.waiting = true;
        }
    }
}
