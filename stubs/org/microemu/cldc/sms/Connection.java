/*
 * Stand-in for the phone's SMS device (MicroEmulator has none): MicroEmulator's Connector opens
 * "sms://N" through this class. Sending sends nothing: it keeps the last address and text, where a
 * test can read them, and writes them to the log.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    public static String lastAddress;
    public static String lastText;

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        return new Text(address);
    }

    public void send(Message message) throws IOException {
        lastAddress = message.getAddress();
        lastText = ((TextMessage) message).getPayloadText();
        System.out.println("SMS to " + lastAddress + ": " + lastText);
    }

    public void close() {
    }

    static class Text implements TextMessage {
        private String address;
        private String text;

        Text(String address) {
            this.address = address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getPayloadText() {
            return text;
        }
    }
}
