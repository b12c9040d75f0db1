/*
 * Checks CRC16 on the "123456789" check string, from offset 0, from an offset, and in CCITT form.
 * It also checks that a CRC computed over the first part of the data can be carried into the rest.
 */
package updateConsole.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CRC16Test {

    static final byte[] CHECK = "123456789".getBytes();

    @Test
    void checkValues() {
        assertEquals(0x4B37, CRC16.doCRC16(CHECK, CHECK.length));
        assertEquals(0x4B37, CRC16.doCRC16(("xx" + "123456789").getBytes(), 2, CHECK.length));
        assertEquals(0x29B1, CRC16.doCRC16CCITT(CHECK, CHECK.length));
    }

    @Test
    void goesOnFromAnEarlierCrc() {
        int first = CRC16.doCRC16(CHECK, 4);
        // Seeding with the CRC of the first 4 bytes and running over the last 5 must equal the CRC
        // of all 9.
        assertEquals(0x4B37, CRC16.doCRC16(first, Arrays.copyOfRange(CHECK, 4, 9), 5));
    }
}
