package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * The emulator's handler for sms:// addresses, for the tests alone. It refuses like a phone with
 * no SMS service until a test sets paying, and then accepts and counts every message.
 */
public class Connection implements ConnectionImplementation, MessageConnection
{
    public static boolean paying;
    public static int sent;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
    {
        if (!paying)
        {
            throw new ConnectionNotFoundException(name);
        }
        return new Connection();
    }

    public TextMessage newMessage(String type)
    {
        return new TextMessage()
        {
            public void setAddress(String address)
            {
            }

            public void setPayloadText(String text)
            {
            }
        };
    }

    public void send(TextMessage message)
    {
        sent++;
    }

    public void close()
    {
    }
}
