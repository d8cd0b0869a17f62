/*
 * Stand-in for the Wireless Messaging API (no registry serves it): a message and its address.
 */
package javax.wireless.messaging;

public interface Message {

    void setAddress(String address);

    String getAddress();
}
