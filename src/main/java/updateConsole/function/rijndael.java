/*
 * Implements AES-256 block encryption and decryption in plain Java, with bytes carried one per
 * char and the 16-byte state held column by column in an int[16]. A static initializer builds the
 * S-box and its inverse by brute-force GF(2^8) inversion plus the affine map. The same initializer
 * fills PrimaryKEY with bytes from a Random seeded with KEY_SEED, so the table is identical on
 * every run. Callers first expand a 32-byte key into 60 round-key words, then pass that array to
 * encrypt or decrypt for each block. Decryption reuses the encryption schedule and applies its
 * round keys from last to first.
 */
package updateConsole.function;

import java.util.Random;

/**
 * Rijndael(AES-256)引擎, 14回合
 * 回合KEY為32位元字組, 存在long中; 資料區塊每個char存一個Byte
 */
public class rijndael {
    //AES-256回合數
    static final int NR = 14;
    //主KEY數量
    static final int KEY_COUNT = 256;
    //主KEY表的亂數種子
    static final long KEY_SEED = 2011021112L;

    //S-box與反S-box
    static final int[] SBOX = new int[256];
    static final int[] INV_SBOX = new int[256];
    //MixColumns係數
    static final int[] MIX = {2, 3, 1, 1};
    static final int[] INV_MIX = {14, 11, 13, 9};

    //主KEY表 (256-bit), 由封包的KEY Byte選擇
    public static final char[][] PrimaryKEY = new char[KEY_COUNT][32];

    static {
        //S-box: GF(2^8)反元素後做仿射轉換
        for (int a = 0; a < 256; a++) {
            int inv = 0;
            // The search is skipped for 0, which has no inverse, so inv stays 0 and SBOX[0]
            // becomes 0x63.
            for (int b = 1; b < 256 && a != 0; b++) {
                if (mul(a, b) == 1) {
                    inv = b;
                    break;
                }
            }
            // Affine step of the standard: XOR of the inverse with its left rotations by 1 to 4
            // and the constant 0x63.
            int s = inv ^ rotl8(inv, 1) ^ rotl8(inv, 2) ^ rotl8(inv, 3) ^ rotl8(inv, 4) ^ 0x63;
            SBOX[a] = s;
            // This fills every slot because the map is a bijection, so each s occurs exactly once.
            INV_SBOX[s] = a;
        }
        //主KEY表由固定種子產生
        Random rand = new Random(KEY_SEED);
        // nextInt(256) keeps each char in 0..255, as the key setup expects.
        for (int i = 0; i < KEY_COUNT; i++) {
            for (int j = 0; j < 32; j++) {
                PrimaryKEY[i][j] = (char) rand.nextInt(256);
            }
        }
    }

    //GF(2^8)乘法
    static int mul(int a, int b) {
        // Shift-and-add multiplication: a is XORed in for each set bit of b. Whenever a overflows
        // into bit 8, XOR with 0x11b reduces it modulo the AES polynomial, keeping a in 0..255.
        // Example: mul(0x57, 0x83) = 0xc1. Expects b in 0..255.
        int p = 0;
        while (b != 0) {
            if ((b & 1) != 0)
                p ^= a;
            a <<= 1;
            if ((a & 0x100) != 0)
                a ^= 0x11b;
            b >>= 1;
        }
        return p;
    }

    /**
     * Rotates an 8-bit value left by n, for n in 1..7. Example: rotl8(0x80, 1) = 0x01.
     */
    static int rotl8(int x, int n) {
        return ((x << n) | (x >> (8 - n))) & 0xff;
    }

    static long subWord(long w) {
        // The top byte is shifted as a long because an int shift of an S-box value of 0x80 or more
        // would go negative and sign-extend when ORed into the long. The lower three fit in a
        // positive int.
        return ((long) SBOX[(int) (w >> 24) & 0xff] << 24) | (SBOX[(int) (w >> 16) & 0xff] << 16)
                | (SBOX[(int) (w >> 8) & 0xff] << 8) | SBOX[(int) w & 0xff];
    }

    /**
     * 加密KEY展開
     *
     * @param rk  回合KEY, 至少 4*(NR+1) 個
     * @param key 256-bit KEY
     */
    public void rijndaelKeySetupEnc_256bitKEY(long[] rk, char[] key) {
        for (int i = 0; i < 8; i++) {
            // Packs the 32 key bytes big-endian into words 0..7, with & 0xff keeping only the low
            // byte of each char.
            rk[i] = ((long) (key[4 * i] & 0xff) << 24) | ((key[4 * i + 1] & 0xff) << 16)
                    | ((key[4 * i + 2] & 0xff) << 8) | (key[4 * i + 3] & 0xff);
        }
        // rcon doubles in GF(2^8) at each multiple of 8 from 8 to 56, so it takes the values 1, 2,
        // 4, ... 0x40.
        int rcon = 1;
        // 4*(NR+1) = 60 words, so rk must hold at least 60.
        for (int i = 8; i < 4 * (NR + 1); i++) {
            long temp = rk[i - 1];
            if (i % 8 == 0) {
                // Rotates the word left one byte, masks to 32 bits, substitutes each byte, then
                // XORs rcon into the top byte.
                temp = subWord(((temp << 8) | (temp >> 24)) & 0xffffffffL) ^ ((long) rcon << 24);
                rcon = mul(rcon, 2);
            } else if (i % 8 == 4) {
                // The extra SubWord halfway through each 8-word group is the step that AES-256
                // adds.
                temp = subWord(temp);
            }
            rk[i] = rk[i - 8] ^ temp;
        }
    }

    /**
     * 解密KEY展開 (反向使用同一組回合KEY)
     */
    public void rijndaelKeySetupDec_256bitKEY(long[] rk, char[] key) {
        // No separate inverse-key form is built, because rijndaelDecrypt undoes each step with
        // these same words in reverse round order.
        rijndaelKeySetupEnc_256bitKEY(rk, key);
    }

    //加入回合KEY, state[c*4+r]為第c欄第r列
    static void addRoundKey(int[] state, long[] rk, int round) {
        for (int c = 0; c < 4; c++) {
            long w = rk[round * 4 + c];
            for (int r = 0; r < 4; r++) {
                // Row r of column c takes byte r of word c, counted from the top. So state[i]
                // lines up with in[i] in the standard's column-major order.
                state[c * 4 + r] ^= (int) (w >> (24 - 8 * r)) & 0xff;
            }
        }
    }

    //SubBytes與ShiftRows (反向時向右移)
    static void subShift(int[] state, int[] box, boolean inverse) {
        // The copy is needed because ShiftRows reads from other columns that this loop may already
        // have overwritten.
        int[] tmp = state.clone();
        for (int c = 0; c < 4; c++) {
            for (int r = 0; r < 4; r++) {
                // Row r reads from column c+r, a left rotation, or from c-r when inverting.
                // Example: r=1, c=3 reads column 0 forward and column 2 inverse.
                int from = inverse ? (c + 4 - r) % 4 : (c + r) % 4;
                state[c * 4 + r] = box[tmp[from * 4 + r]];
            }
        }
    }

    static void mixColumns(int[] state, int[] m) {
        for (int c = 0; c < 4; c++) {
            // The column is copied first because every output row needs all four old values.
            int[] col = {state[c * 4], state[c * 4 + 1], state[c * 4 + 2], state[c * 4 + 3]};
            for (int r = 0; r < 4; r++) {
                int v = 0;
                for (int k = 0; k < 4; k++) {
                    // (k-r+4)%4 turns the four coefficients into a circulant matrix. Row 0 uses
                    // 2,3,1,1; row 1 uses 1,2,3,1; and so on.
                    v ^= mul(m[(k - r + 4) % 4], col[k]);
                }
                state[c * 4 + r] = v;
            }
        }
    }

    /**
     * 加密一個16 Byte區塊
     */
    public void rijndaelEncrypt_256bitKEY(long[] rk, char[] in, char[] out) {
        int[] state = new int[16];
        for (int i = 0; i < 16; i++) {
            state[i] = in[i] & 0xff;
        }
        addRoundKey(state, rk, 0);
        for (int round = 1; round <= NR; round++) {
            subShift(state, SBOX, false);
            // The last round leaves out MixColumns, as the standard requires.
            if (round < NR)
                mixColumns(state, MIX);
            addRoundKey(state, rk, round);
        }
        for (int i = 0; i < 16; i++) {
            out[i] = (char) state[i];
        }
    }

    /**
     * 解密一個16 Byte區塊
     */
    public void rijndaelDecrypt_256bitKEY(long[] rk, char[] in, char[] out) {
        int[] state = new int[16];
        for (int i = 0; i < 16; i++) {
            state[i] = in[i] & 0xff;
        }
        // Decryption mirrors encryption: it starts with round 14's key, then each round applies
        // inverse shift and substitution, then the round key, then InvMixColumns. InvMixColumns is
        // skipped after key 0.
        addRoundKey(state, rk, NR);
        for (int round = NR - 1; round >= 0; round--) {
            // Substitution and shift can run in either order, since one is per byte and the other
            // only moves bytes.
            subShift(state, INV_SBOX, true);
            addRoundKey(state, rk, round);
            if (round > 0)
                mixColumns(state, INV_MIX);
        }
        for (int i = 0; i < 16; i++) {
            out[i] = (char) state[i];
        }
    }
}
