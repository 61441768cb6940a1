/*
 * Stand-in for the Wireless Messaging API's MessageConnection (JSR 120), which no package registry
 * serves: only the members GameCanvas.sendSms calls. No SMS handler is registered with the
 * emulator, so Connector.open("sms://...") fails before any of these is reached.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
    String TEXT_MESSAGE = "text";

    TextMessage newMessage(String type);

    void send(TextMessage message) throws IOException;
}
