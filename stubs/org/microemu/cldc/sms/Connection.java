/* Stand-in for the phone's SMS sending: MicroEmulator opens "sms://<number>" through this class,
 * which "sends" a text message by printing the number and the text on standard output;
 * when that output fails, the message is not sent. */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    private String number;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        number = name.substring(name.indexOf("://") + 3);
        if (number.length() == 0) {
            throw new IllegalArgumentException("No phone number in " + name);
        }
        return this;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message msg) throws IOException {
        System.out.println("SMS to " + number + ": " + ((Text) msg).text);
        if (System.out.checkError()) {
            throw new IOException("The SMS to " + number + " could not be sent");
        }
    }

    public void close() {
    }

    private static class Text implements TextMessage {

        private String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
