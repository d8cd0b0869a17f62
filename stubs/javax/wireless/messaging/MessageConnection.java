/*
 * Stand-in for the Wireless Messaging API (no registry serves it): what Connector.open("sms://N")
 * hands back.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
