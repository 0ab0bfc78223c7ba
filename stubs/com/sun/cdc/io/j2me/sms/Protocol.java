/*
 * Stand-in for the phone's SMS connection (JSR-120), which no registry serves. MicroEmulator's
 * Connector opens it for "sms://<number>"; there is no phone network here, so each message sent
 * is printed on the console instead.
 */
package com.sun.cdc.io.j2me.sms;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import com.sun.cdc.io.ConnectionBaseInterface;

public class Protocol implements ConnectionBaseInterface, MessageConnection {

    private String number;

    public Connection openPrim(String name, int mode, boolean timeouts) {
        if (!name.startsWith("//")) {
            throw new IllegalArgumentException("sms address expected: sms:" + name);
        }
        number = name.substring(2);
        return this;
    }

    /**
     * Only text messages here; JSR-120 also makes binary ones for BINARY_MESSAGE, which throws in
     * this stub.
     */
    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("message type not supported: " + type);
        }
        return new Text();
    }

    public void send(Message message) throws IOException {
        if (number == null) {
            throw new IOException("connection closed");
        }
        if (number.length() == 0) {
            throw new IllegalArgumentException("no recipient number");
        }
        System.out.println("SMS to " + number + ": " + ((Text) message).text);
    }

    public void close() {
        number = null;
    }

    private static final class Text implements TextMessage {

        private String text;

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
