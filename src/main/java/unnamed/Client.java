package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The message service: messenger account types and chat rooms. Type 18 answers the name and
 * icon of an account type; type 34 lists the account types the server offers.
 */
public final class Client implements PacketHandler {

    private static Client instance;

    public static synchronized Client getInstance() {
        if (instance == null) {
            instance = new Client();
            // Registered once, on first use, for the message service id.
            MORANGE.instance.connection.handlers.register(MessagePacket.serviceId, instance);
        }
        return instance;
    }

    public void send(byte type, Vector params, String key, int flags, Object attachment) {
        MORANGE.instance.connection.send(key, MessagePacket.serviceId, flags, new MessagePacket().build(type, params), attachment);
    }

    public Packet readMessage(int serviceId, InputStream in) throws IOException {
        // serviceId is not looked at; every packet is read as a MessagePacket.
        return new MessagePacket().read(in);
    }

    public void handleMessage(String key, Packet packet) {
        // Packets that fail the response check against the current screen are dropped.
        if (!IoUtil.checkResponse(packet, BaseScreen.app.current)) {
            return;
        }
        if (packet.type == 18) {
            MessengerAccount.storeRecord(packet.values);
        } else if (packet.type == 34) {
            for (int i = 0; i < packet.values.size(); i++) {
                // Every value of a type 34 packet must be a Byte; each one loads one account type.
                MessengerAccount.load(((Byte) packet.values.elementAt(i)).byteValue());
            }
        }
    }
}
