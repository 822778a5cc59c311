/*
 * Stand-in: the phone's SMS centre and camera, which MicroEmulator lacks. Given to MicroEmulator
 * with "--impl standin.Devices": it serves sms:// connections, keeping each sent text message in
 * SMS_CENTRE (and printing it), and tells the app a camera is there (standin.CameraPlayer).
 */
package standin;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class Devices extends ConnectorAdapter implements ImplementationInitialization {

    /** Every text message sent, as "number|text". */
    public static final Vector SMS_CENTRE = new Vector();

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
        MIDletSystemProperties.setProperty("supports.video.capture", "true");
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String url, int mode, boolean timeouts) {
        return new Sms(url);
    }

    static final class Sms implements MessageConnection, TextMessage {
        private String address;
        private String text;

        Sms(String address) {
            this.address = address;
        }

        /**
         * The type is ignored and a text message always results, whereas WMA makes a BinaryMessage
         * for binary and throws IllegalArgumentException for an unknown type.
         */
        public Message newMessage(String type) {
            return new Sms(address);
        }

        public Message newMessage(String type, String address) {
            return new Sms(address);
        }

        public void send(Message message) throws IOException {
            Sms sms = (Sms) message;
            String number = sms.address.substring(sms.address.indexOf("//") + 2);
            if (number.length() == 0) {
                throw new IOException("no number");
            }
            SMS_CENTRE.addElement(number + "|" + sms.text);
            System.out.println("SMS to " + number + ": " + sms.text);
        }

        /**
         * Always 1, whereas WMA counts the segments a message needs and gives 0 when it cannot be
         * sent.
         */
        public int numberOfSegments(Message message) {
            return 1;
        }

        public Message receive() throws IOException {
            throw new IOException("this centre only sends");
        }

        public void setMessageListener(MessageListener listener) throws IOException {
            throw new IOException("this centre only sends");
        }

        public void close() {
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return new Date();
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
