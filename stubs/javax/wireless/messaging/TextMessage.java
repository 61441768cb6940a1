/*
 * Stand-in for the Wireless Messaging API's TextMessage (JSR 120): only the members
 * GameCanvas.sendSms calls.
 */
package javax.wireless.messaging;

public interface TextMessage
{
    void setAddress(String address);

    void setPayloadText(String text);
}
