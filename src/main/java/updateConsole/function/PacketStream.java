/*
 * Buffers incoming bytes in a 64K ring, pulls out one encrypted packet at a time through KutaiAes,
 * and builds outgoing packets. Inside each packet, the plaintext begins with a two-byte
 * little-endian JSON length followed by the JSON text. writePacketData then appends a two-byte
 * data length and the raw data. insert adds bytes at int_end, checkPacket consumes them from
 * int_org, and tmpBuffer is scratch shared by the read and write paths.
 */
package updateConsole.function;

import org.json.JSONObject;

//資料封包 透過AES解密執行此內容
public class PacketStream {
    //BUFFER 緩衝區 64K
    public static final int RECV_BUFFER_MAX = 65536;
    //循環緩衝區
    byte[] recvBuffer = new byte[RECV_BUFFER_MAX];
    //暫時緩衝區
    byte[] tmpBuffer = new byte[RECV_BUFFER_MAX];
    //資料緩衝區
    public byte[] recvData = new byte[RECV_BUFFER_MAX];
    //呼叫加密軟體
    KutaiAes mKutaiAes = new KutaiAes();
    //循環緩衝區起始索引
    public int int_org;
    //循環緩衝區結束索引
    public int int_end;
    byte[] transBuffer;

    public PacketStream() {
        //初始化
        clear();
    }

    //清除資料
    public void clear() {
        int_org = 0;
        int_end = 0;
    }

    //循環緩衝區取得資料長度
    public int length() {
        if (int_end >= int_org)
            return (int_end - int_org);

        // When the end has wrapped, for example int_org 65530 and int_end 4, the count is 65536 -
        // 65530 + 4 = 10.
        return (RECV_BUFFER_MAX - int_org + int_end);
    }

    //將資料寫入循環緩衝區
    public void insert(byte[] ins_buf, int ins_len) {
        int check_index = 0;
        while (ins_len-- > 0) {
            recvBuffer[int_end++] = ins_buf[check_index++];
            // int_end wraps to 0 at the end of the array. int_org is not moved here.
            if (int_end >= RECV_BUFFER_MAX)
                int_end = 0;
        }
    }

    //將資料解密
    public String checkPacket() {
        int bufferLen = length();

        int bufferTmp = int_org;
        // Copies the ring contents into tmpBuffer in order, so the decoder sees one contiguous
        // run.
        for (int i = 0; i < bufferLen; i++) {
            tmpBuffer[i] = recvBuffer[bufferTmp++];
            if (bufferTmp >= RECV_BUFFER_MAX)
                bufferTmp = 0;
        }
        //將資料解碼
        KutaiAes.BufferDecodeInfo mDecodInfo = mKutaiAes.ManagerServerWithDecode(tmpBuffer, bufferLen, recvData);
        //是否解碼成功
        if (mDecodInfo.bufferDecodeLength > 0) {
            //成功後索引重設
            int_org += mDecodInfo.bufferDecodeIndex;
            // The decode index counts skipped bytes plus the whole packet, so the start moves past
            // both and wraps by the ring size. Without a valid packet nothing is consumed and an
            // empty String is returned.
            if (int_org >= RECV_BUFFER_MAX)
                int_org -= RECV_BUFFER_MAX;

            //取得解碼資料-JSON
            int json_len = 0;
            int index = 0;
            json_len = recvData[index++] & 0xff;
            json_len |= (recvData[index++] & 0xff) << 8;

            // Uses the platform default charset, the same one getBytes uses in the write methods.
            String jsonData = new String(recvData, index, json_len);
            index += json_len;

            //將JSON之後的剩餘資料移至資料緩衝區開頭
            bufferLen = mDecodInfo.bufferDecodeLength - index;
            // Moves the bytes after the JSON to index 0 of recvData, so callers read any appended
            // data length and data from the start.
            int tmpIndex = 0;
            while (bufferLen > 0) {
                recvData[tmpIndex++] = recvData[index++];
                bufferLen--;
            }
            //回傳JSON
            return jsonData;
        }
        return "";
    }

    //將JSON與資料加密成封包
    public int writePacketData(JSONObject json, byte[] data, int len, byte[] retValue) {
        byte[] bytes = json.toString().getBytes();
        int json_len = bytes.length;
        int index = 0;

        tmpBuffer[index++] = (byte) (json_len & 0xff);
        tmpBuffer[index++] = (byte) ((json_len >> 8) & 0xff);
        for (int i = 0; i < json_len; i++) {
            tmpBuffer[index++] = bytes[i];
        }
        // The data length follows the JSON in the same two-byte little-endian form.
        tmpBuffer[index++] = (byte) (len & 0xff);
        tmpBuffer[index++] = (byte) ((len >> 8) & 0xff);
        for (int i = 0; i < len; i++) {
            tmpBuffer[index++] = data[i];
        }

        // Returns the packet size written to retValue: 5 header bytes, 16 bytes per block, and 2
        // CRC bytes.
        return mKutaiAes.ManagerServerWithEncode(tmpBuffer, index, retValue);
    }

    //將JSON加密成封包
    public int writePacket(JSONObject json, byte[] retValue) {
        byte[] bytes = json.toString().getBytes();
        int json_len = bytes.length;
        int index = 0;

        tmpBuffer[index++] = (byte) (json_len & 0xff);
        tmpBuffer[index++] = (byte) ((json_len >> 8) & 0xff);

        for (int i = 0; i < json_len; i++) {
            tmpBuffer[index++] = bytes[i];
        }

        return mKutaiAes.ManagerServerWithEncode(tmpBuffer, index, retValue);
    }

}
