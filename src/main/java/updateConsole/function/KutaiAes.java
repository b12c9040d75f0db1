/*
 * Wraps payloads in a framed, block-encrypted packet, and finds and unwraps such packets in
 * received bytes. Encoding picks a random key index and encrypts the payload in 16-byte blocks
 * with the rijndael engine. It then writes a 5-byte header and a trailing CRC16 over the
 * ciphertext. Decoding scans for that header, checks the length and the CRC, and decrypts with the
 * key the header names. Both directions share one rijndael instance but build their own round-key
 * arrays on each call.
 */
package updateConsole.function;

import java.util.Random;

/**
 * AES加密引擎
 */
public class KutaiAes {
    //AES加密資料區塊大小
    public static final int AES_DATA_BLOCK = 16;
    /**
     * The round-key arrays hold 4 * (MAXNR + 1) = 84 longs.
     */
    public static final int MAXNR = 20;

    //解密結構
    public class BufferDecodeInfo {
        /**
         * Both stay -1 when no valid packet is found. On success, the index is the offset just
         * past the packet's CRC and the length is the decrypted byte count.
         */
        public int bufferDecodeIndex = -1;
        public int bufferDecodeLength = -1;
    }

    //Rijndael引擎
    rijndael mRij = new rijndael();

    /**
     * 加密
     *
     * @param srcBuf    需要加密的資料
     * @param srcLen    需要加密的資料長度
     * @param encodebuf 加密完成的資料
     * @return 加密完成的資料長度
     */
    int ManagerServerWithEncode(byte[] srcBuf, int srcLen, byte[] encodebuf) {
        //encrypt 主KEY
        long[] rkMain = new long[4 * (MAXNR + 1)];
        char[] src_tmp = new char[AES_DATA_BLOCK];
        char[] encode = new char[AES_DATA_BLOCK];
        //產生1~250的亂數去決定主KEY
        Random randNum = new Random();
        // The key index ranges from 1 to 250 and is sent in the header, so the decoder can pick
        // the same primary key.
        int mainKey = randNum.nextInt(250) + 1;
        //初始化KEY
        mRij.rijndaelKeySetupEnc_256bitKEY(rkMain, rijndael.PrimaryKEY[mainKey]);
        int index = 0;
        int j = 0;
        // Ciphertext starts at offset 5, which leaves room for the header that is written after
        // the loop.
        int retValue = 5;
        //進行加密
        while (srcLen > index) {
            j++;
            // A full block is taken while more than 16 bytes remain, and the final 1 to 16 bytes
            // go through the else branch. So j counts ceil(srcLen / 16) blocks, and an empty input
            // gives 0 blocks.
            if ((srcLen - AES_DATA_BLOCK) > index) {
                for (int i = 0; i < AES_DATA_BLOCK; i++) {
                    src_tmp[i] = (char) (srcBuf[index++] & 0xff);
                }
            } else {
                int l = srcLen - index;
                for (int i = 0; i < l; i++) {
                    src_tmp[i] = (char) (srcBuf[index++] & 0xff);
                }
            }
            mRij.rijndaelEncrypt_256bitKEY(rkMain, src_tmp, encode);
            for (int i = 0; i < AES_DATA_BLOCK; i++) {
                encodebuf[retValue++] = (byte) encode[i];
            }
        }
        // For srcLen 20 there are two blocks, so the ciphertext fills offsets 5 to 36, the
        // little-endian CRC goes at 37 and 38, and 39 is returned. The header is 0x01, the key,
        // 255 minus the key, and then the block count as low byte and high byte.
        int crc16 = CRC16.doCRC16(encodebuf, 5, retValue - 5);
        encodebuf[retValue++] = (byte) (crc16 & 0xff);
        encodebuf[retValue++] = (byte) ((crc16 >> 8) & 0xff);
        encodebuf[0x00] = 0x01;
        encodebuf[0x01] = (byte) mainKey;
        encodebuf[0x02] = (byte) (255 - mainKey);
        encodebuf[0x03] = (byte) (j & 0xff);
        encodebuf[0x04] = (byte) ((j >> 8) & 0xff);
        return retValue;
    }

    /**
     * 解密
     *
     * @param baEncodebuf 資料解密前緩衝區
     * @param enCode_len  資料解密前長度
     * @param srcBuf      資料解密後緩衝區
     * @return 解密結果
     */
    BufferDecodeInfo ManagerServerWithDecode(byte[] baEncodebuf, int enCode_len, byte[] srcBuf) {

        long[] rkMain = new long[4 * (MAXNR + 1)];
        char[] src_tmp = new char[AES_DATA_BLOCK];
        char[] encode = new char[AES_DATA_BLOCK];
        BufferDecodeInfo mDeInfo = new BufferDecodeInfo();
        if (enCode_len < 8) {
            return mDeInfo;
        }
        int tmpMinLen = enCode_len - 8;
        // Candidates start before enCode_len - 8, so the 5 header bytes and 2 CRC bytes can fit
        // after the marker.
        for (int i = 0; i < tmpMinLen; i++) {
            //搜尋第一個Byte為0x01的資料
            if (baEncodebuf[i] == 0x01) {
                int index = i + 1;
                int key = baEncodebuf[index++] & 0xff;
                int key1 = baEncodebuf[index++] & 0xff;
                // The key byte and the byte after it must OR to 0xff, which is the relation the
                // encoder creates by writing the key and 255 minus the key.
                if ((key | key1) == 0xff) {
                    //取得資料長度
                    int len = baEncodebuf[index++] & 0xff;
                    len |= (baEncodebuf[index++] & 0xff) << 8;
                    // The two little-endian count bytes times 16 give the ciphertext length.
                    len *= AES_DATA_BLOCK;
                    //檢查是否有足夠的資料長度
                    if ((index + len + 2) > enCode_len) {
                        continue;
                    }
                    int crc16 = CRC16.doCRC16(baEncodebuf, index, len);
                    int crc16_tmp = baEncodebuf[index + len] & 0xff;
                    crc16_tmp |= (baEncodebuf[index + len + 1] & 0xff) << 8;
                    if (crc16 != crc16_tmp) {
                        continue;
                    }
                    mRij.rijndaelKeySetupDec_256bitKEY(rkMain, rijndael.PrimaryKEY[key]);
                    // This index also counts any bytes before the marker, so the caller can drop
                    // everything up to the end of this packet.
                    mDeInfo.bufferDecodeIndex = index + len + 2;
                    mDeInfo.bufferDecodeLength = 0;
                    while (len > 0) {
                        //填充加密讀資料
                        for (int j = 0; j < AES_DATA_BLOCK; j++) {
                            encode[j] = (char) (baEncodebuf[index++] & 0xff);
                        }
                        len -= AES_DATA_BLOCK;
                        //解碼資料
                        mRij.rijndaelDecrypt_256bitKEY(rkMain, encode, src_tmp);
                        for (int j = 0; j < AES_DATA_BLOCK; j++) {
                            srcBuf[mDeInfo.bufferDecodeLength++] = (byte) src_tmp[j];
                        }
                    }
                    // Only the first valid packet in the buffer is decoded.
                    break;
                }
            }
        }
        return mDeInfo;
    }

}
