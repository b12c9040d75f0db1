/*
 * Runs the AES-256 example vector from the standard through key setup and encryption, expecting
 * the published ciphertext. It then decrypts that ciphertext and expects the plaintext back.
 */
package updateConsole.function;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class rijndaelTest {

    /**
     * Turns each pair of hex digits into one char, so "0a0b" gives {10, 11}.
     */
    static char[] hex(String s) {
        char[] c = new char[s.length() / 2];
        for (int i = 0; i < c.length; i++) {
            c[i] = (char) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return c;
    }

    @Test
    void fips197Aes256VectorBothWays() {
        rijndael rij = new rijndael();
        char[] key = hex("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
        char[] plain = hex("00112233445566778899aabbccddeeff");
        char[] cipher = hex("8ea2b7ca516745bfeafc49904b496089");
        // Sized from KutaiAes.MAXNR; key setup writes 60 words, so the array must hold at least
        // that many.
        long[] rk = new long[4 * (KutaiAes.MAXNR + 1)];
        char[] out = new char[16];

        rij.rijndaelKeySetupEnc_256bitKEY(rk, key);
        rij.rijndaelEncrypt_256bitKEY(rk, plain, out);
        assertArrayEquals(cipher, out);

        rij.rijndaelKeySetupDec_256bitKEY(rk, key);
        rij.rijndaelDecrypt_256bitKEY(rk, cipher, out);
        assertArrayEquals(plain, out);
    }
}
