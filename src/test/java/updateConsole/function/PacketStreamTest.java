/*
 * Builds one packet with a JSON header and data via writePacketData, then feeds it to a
 * PacketStream whole, in two parts, and with one byte changed. checkPacket must return the JSON
 * text only once a complete, intact packet is buffered. After it, recvData holds the data length,
 * low byte first, followed by the data.
 */
package updateConsole.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PacketStreamTest {

    static final byte[] DATA = "payload-bytes".getBytes();

    byte[] packet() {
        JSONObject json = new JSONObject().put("cmd", "Get_info").put("Index", 7);
        byte[] buf = new byte[4096];
        int len = new PacketStream().writePacketData(json, DATA, DATA.length, buf);
        return Arrays.copyOf(buf, len);
    }

    static void assertData(PacketStream in) {
        int len = (in.recvData[0] & 0xff) | ((in.recvData[1] & 0xff) << 8);
        assertEquals(DATA.length, len);
        assertEquals(new String(DATA), new String(in.recvData, 2, len));
    }

    @Test
    void packetGivesBackJsonAndData() {
        byte[] p = packet();
        PacketStream in = new PacketStream();
        in.insert(p, p.length);
        assertEquals(7, new JSONObject(in.checkPacket()).getInt("Index"));
        assertData(in);
    }

    // the second time, all but its CRC comes first, and the first copy's CRC is still in the buffer
    @Test
    void packetInTwoPartsIsReadWhenComplete() {
        byte[] p = packet();
        PacketStream in = new PacketStream();
        // The cut comes at byte 20, then just before the final two bytes. The same stream is
        // reused, so the second pass shows that bytes left from the first copy do not complete the
        // packet early.
        for (int part : new int[] {20, p.length - 2}) {
            in.insert(p, part);
            // An empty string means no complete packet yet.
            assertEquals("", in.checkPacket());
            in.insert(Arrays.copyOfRange(p, part, p.length), p.length - part);
            assertEquals("Get_info", new JSONObject(in.checkPacket()).getString("cmd"));
            assertData(in);
        }
    }

    @Test
    void changedByteIsRejected() {
        byte[] p = packet();
        // With any byte altered, the packet's check fails and checkPacket yields "".
        p[10] ^= 0x55;
        PacketStream in = new PacketStream();
        in.insert(p, p.length);
        assertEquals("", in.checkPacket());
    }
}
