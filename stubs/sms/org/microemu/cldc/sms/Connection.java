// SMS STAND-IN: the phone's SMS sending is a device. MicroEmulator opens "sms://" through this
// class; placed before the served microemu-jsr-120 jar, it replaces that one (whose open returns
// null) and prints each message it is asked to send on the emulator's output.
package org.microemu.cldc.sms;

import java.util.Date;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    /** The last message sent, as "number: text". */
    public static String lastSent;

    private String number;

    public javax.microedition.io.Connection open(String name) {
        Connection c = new Connection();
        c.number = name.substring(name.indexOf("//") + 2);
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, "sms://" + number);
    }

    public Message newMessage(String type, String address) {
        Text message = new Text();
        message.address = address;
        return message;
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() {
        throw new UnsupportedOperationException("receiving SMS is not part of the stand-in");
    }

    public void send(Message message) {
        // Uses the number given to open and ignores the message's address, unlike JSR 120, which
        // sends to the message's address.
        lastSent = number + ": " + ((TextMessage) message).getPayloadText();
        System.out.println("SMS sent to " + lastSent);
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    static final class Text implements TextMessage {
        String address;
        String payload;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String text) {
            payload = text;
        }
    }
}
