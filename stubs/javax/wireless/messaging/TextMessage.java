/*
 * Stand-in for the Wireless Messaging API (no registry serves it): a message of text.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String text);

    String getPayloadText();
}
