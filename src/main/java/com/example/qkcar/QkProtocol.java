/*
 * Splits a 56-character hex status string into named two-character-per-byte fields, decodes chosen
 * fields into numbers, and builds outgoing command frames. setProtocoldata must run before any ret
 * getter, because the getters read the map it creates; a null string leaves the map empty, so the
 * getters then return 0 or "". Every outgoing frame starts with byte 0x55, then a control byte,
 * then the payload, and ends with the XOR of all earlier bytes. Static helpers convert between hex
 * text, byte arrays and integers.
 */
package com.example.qkcar;

import android.util.Log;

import java.util.HashMap;

public class QkProtocol {

    private HashMap<String, String> protocoldata;

    private static final String TAG = QkProtocol.class.getSimpleName();

    /**
     * Each call replaces the whole map. A non-null string needs at least 56 characters or
     * substring throws. For example, mileage takes characters 4 to 11, which are four bytes.
     */
    public void setProtocoldata( String data){
        protocoldata = new HashMap<String, String>();

        if (data != null) {
            protocoldata.put("Preamble0", data.substring(0, 2));
            protocoldata.put("Preamble1", data.substring(2, 4));
            protocoldata.put("DATMileage", data.substring(4, 12));
            protocoldata.put("DATSpeed", data.substring(12, 16));
            protocoldata.put("DATStat", data.substring(16, 18));
            protocoldata.put("DATProtCause", data.substring(18, 20));
            protocoldata.put("DATBatV", data.substring(20, 24));
            protocoldata.put("DATBatVStat", data.substring(24, 26));
            protocoldata.put("DATMode", data.substring(26, 28));
            protocoldata.put("DATLMotorT", data.substring(28, 30));
            protocoldata.put("DATRMotorT", data.substring(30, 32));
            protocoldata.put("DATMotorDrvT", data.substring(32, 34));
            protocoldata.put("DATProductType", data.substring(34, 36));
            protocoldata.put("DATRev0", data.substring(36, 38));
            protocoldata.put("DATRev1", data.substring(38, 40));
            protocoldata.put("DATRev2", data.substring(40, 42));
            protocoldata.put("DATRev3", data.substring(42, 44));
            protocoldata.put("FlagF0", data.substring(44, 46));
            protocoldata.put("FlagF1", data.substring(46, 48));
            protocoldata.put("FlagRev0", data.substring(48, 50));
            protocoldata.put("FlagRev1", data.substring(50, 52));
            protocoldata.put("CRC", data.substring(52, 56));
        }
    }

    public QkProtocol() {
    }

    public static int byteToInt(byte b) {
        //Java 总是把 byte 当做有符处理；我们可以通过将其和 0xFF 进行二进制与得到它的无符值
        return b & 0xFF;
    }

    /**
     * Gives the value of an uppercase hex digit; any other character gives -1, which casts to
     * 0xFF.
     */
    public static byte charToByte(char c) {
        return (byte)"0123456789ABCDEF".indexOf(c);
    }

    /**
     * 将两个十六进制字符合成一个字节
     *
     * @param src0 String 高4位的十六进制字符
     * @param src1 String 低4位的十六进制字符
     * @return byte 字节
     */
    private static byte uniteBytes(String src0, String src1) {
        // Each half is one hex digit, so the shift and OR pack them into one byte: "A" and "5"
        // give 0xA0 | 0x05 = 0xA5.
        byte b0 = Byte.decode("0x" + src0);
        b0 = (byte) (b0 << 4);
        byte b1 = Byte.decode("0x" + src1);
        byte ret = (byte) (b0 | b1);
        return ret;
    }

    /**
     * 将十六进制字符串转存为字节数组
     *
     * @param src String
     * @return byte[]
     */
    public static byte[] hexStr2Bytes(String src) {
        int m = 0, n = 0;
        // An odd length drops the last character: "12345" gives {0x12, 0x34}.
        int l = src.length() / 2;
        System.out.println(l);
        byte[] ret = new byte[l];
        for (int i = 0; i < l; i++) {
            m = i * 2 + 1;
            n = m + 1;
            ret[i] = uniteBytes(src.substring(i * 2, m), src.substring(m, n));
        }
        return ret;
    }

    /**
     * 将4个字节的数组转换成一个整数（低位在前）
     *
     * @param bytes 字节数组
     * @return int   整数
     */
    public static int bytesToInt(byte[] bytes) {
        // Each shifted byte is masked so that sign extension of a negative byte cannot spill into
        // higher bits: {0x34, 0x12, 0, 0} gives 0x1234 = 4660. The array needs at least four
        // elements.
        int number = bytes[0] & 0xFF;
        // "|="按位或赋值。
        number |= ((bytes[1] << 8) & 0xFF00);
        number |= ((bytes[2] << 16) & 0xFF0000);
        number |= ((bytes[3] << 24) & 0xFF000000);
        return number;

    }

    /**
     * 将一个byte数组中的若干byte复制到一个long数据，高位在前，低位在后
     *
     * @param from   byte数组
     * @param offset 开始复制的位置
     * @param len    复制多个byte的长度
     * @return
     */
    public static long BinToLong(byte[] from, int offset, int len) {
        // Big-endian: from = {0x01, 0x02}, offset 0, len 2 gives 0x0102 = 258.
        long to = 0;
        int i = offset;
        for (int i_move = len - 1; i_move >= 0; i_move--) {
            to = (to << 8) | (from[i++] & 0xff);
        }
        return to;
    }

    /**
     * Writes the low len bytes of from, high byte first: IntToBin(0x1234, 2) gives {0x12, 0x34},
     * and len 1 keeps only the low byte.
     */
    public static byte[] IntToBin(int from, int len) {
        byte[] to = new byte[len];
        int i = 0;
        for (int i_move = len - 1; i_move >= 0; i_move--) {
            to[i++] = (byte)(from >> (8 * i_move));
        }
        return to;

    }

    public int retMile(){
        byte[] btmp;
        int mile;
        if(protocoldata.get("DATMileage") == null)
            mile = 0;
        else {
             btmp = hexStr2Bytes(protocoldata.get("DATMileage"));
            // The bytes are reversed before the low-first bytesToInt, so the hex text reads high
            // byte first: "00000102" gives 258.
            byte[] b= {btmp[3], btmp[2], btmp[1], btmp[0]};
            mile = bytesToInt(b);
        }
        return mile;
    }
    public int retSpeed(){

        byte[] btmp;
        int speed;
        if(protocoldata.get("DATSpeed") == null)
            speed = 0;
        else {
            btmp = hexStr2Bytes(protocoldata.get("DATSpeed"));
            // The two bytes are swapped into the low positions and the upper two stay zero, so
            // "0102" gives 258 and the result stays within 0 to 65535.
            byte[] b = new byte[4];
            b[0] = btmp[1];
            b[1] = btmp[0];
            speed = bytesToInt(b);
        }
        return speed;
    }
    public int retBatV(){
        byte[] btmp;
        int batv;
        if(protocoldata.get("DATBatV") == null)
            batv = 0;
        else {
            // Decoded like the speed: two bytes, high first, giving 0 to 65535.
            btmp = hexStr2Bytes(protocoldata.get("DATBatV"));
            byte[] b = new byte[4];
            b[0] = btmp[1];
            b[1] = btmp[0];
            batv = bytesToInt(b);
        }
        return batv;
    }
    public int retStat(){
        byte[] btmp;
        int stat;
        if(protocoldata.get("DATStat") == null)
            stat = 0;
        else {
            btmp = hexStr2Bytes(protocoldata.get("DATStat"));
            // Read as one unsigned byte, 0 to 255.
            stat = byteToInt(btmp[0]);
        }
        return stat;
    }
    public String retProtCause(){
        String stat;
        if(protocoldata.get("DATProtCause") == null)
            stat = "";
        else {
            // Returned as the raw two hex characters, not decoded.
            stat =  protocoldata.get("DATProtCause");
        }
        return stat;
    }

    public int retBatVStat(){
        byte[] btmp;
        int stat;
        if(protocoldata.get("DATBatVStat") == null)
            stat = 0;
        else {
            btmp = hexStr2Bytes(protocoldata.get("DATBatVStat"));
            stat = byteToInt(btmp[0]);
        }
        return stat;
    }

    public int retMode(){
        byte[] btmp;
        int stat;
        if(protocoldata.get("DATMode") == null)
            stat = 0;
        else {
            btmp = hexStr2Bytes(protocoldata.get("DATMode"));
            stat = byteToInt(btmp[0]);
        }
        return stat;
    }
    public byte[] sendControlCommand(int key) {
        byte[] btPw = new byte[4];

        byte[] Preamble = hexStr2Bytes("55");
        byte[] Ctr = hexStr2Bytes("80");
        // Only the low byte of key is sent: key 0x101 sends 0x01.
        byte[] DATControlCommand = IntToBin(key,1);
        Log.w(TAG, String.format("%02X",DATControlCommand[0]));
        byte[] Chk = hexStr2Bytes("00");

        // The checksum is the XOR of the preamble, control and command bytes: for key 0x01 it is
        // 0x55 ^ 0x80 ^ 0x01 = 0xD4.
        Chk[0] = (byte) (Chk[0] ^ Preamble[0]);
        Chk[0] = (byte) (Chk[0] ^ Ctr[0]);
        Chk[0] = (byte) (Chk[0] ^ DATControlCommand[0]);

        btPw[0] = Preamble[0];
        btPw[1] = Ctr[0];
        btPw[2] = DATControlCommand[0];
        btPw[3] = Chk[0];

        return btPw;
    }

    public byte[] checkPassword(String strPw) {
        // Frame layout is 0x55, control 0x70, six password bytes, checksum. Positions with no
        // character stay zero; a seventh character lands on the checksum slot and is overwritten,
        // and an eighth throws.
        byte[] btPw = new byte[9];

        byte[] Preamble = hexStr2Bytes("55");
        byte[] Ctr = hexStr2Bytes("70");
        btPw[0] = Preamble[0];
        btPw[1] = Ctr[0];
        for (int i = 0; i < strPw.length(); i++) {
            // Subtracting '0' turns a digit character into its value: "123456" gives bytes 1 to 6.
            int iPw = strPw.charAt(i) - 0x30;
            byte[] btTemp = IntToBin(iPw, 1);
            btPw[2 + i] = btTemp[0];
        }
        byte[] Chk = hexStr2Bytes("00");
        btPw[8] = Chk[0];
        // XOR of the first eight bytes: for "000000" it is 0x55 ^ 0x70 = 0x25.
        btPw[8] = (byte) (btPw[8] ^ btPw[0]);
        btPw[8] = (byte) (btPw[8] ^ btPw[1]);
        btPw[8] = (byte) (btPw[8] ^ btPw[2]);
        btPw[8] = (byte) (btPw[8] ^ btPw[3]);
        btPw[8] = (byte) (btPw[8] ^ btPw[4]);
        btPw[8] = (byte) (btPw[8] ^ btPw[5]);
        btPw[8] = (byte) (btPw[8] ^ btPw[6]);
        btPw[8] = (byte) (btPw[8] ^ btPw[7]);

        return btPw;
    }

    public byte[] modifyPassword(String strPw) {
        // Same layout and checksum as checkPassword, but with control byte 0x60.
        byte[] btPw = new byte[9];

        byte[] Preamble = hexStr2Bytes("55");
        byte[] Ctr = hexStr2Bytes("60");
        btPw[0] = Preamble[0];
        btPw[1] = Ctr[0];
        for (int i = 0; i < strPw.length(); i++) {
            int iPw = strPw.charAt(i) - 0x30;
            byte[] btTemp = IntToBin(iPw, 1);
            btPw[2 + i] = btTemp[0];
        }
        byte[] Chk = hexStr2Bytes("00");
        btPw[8] = Chk[0];
        btPw[8] = (byte) (btPw[8] ^ btPw[0]);
        btPw[8] = (byte) (btPw[8] ^ btPw[1]);
        btPw[8] = (byte) (btPw[8] ^ btPw[2]);
        btPw[8] = (byte) (btPw[8] ^ btPw[3]);
        btPw[8] = (byte) (btPw[8] ^ btPw[4]);
        btPw[8] = (byte) (btPw[8] ^ btPw[5]);
        btPw[8] = (byte) (btPw[8] ^ btPw[6]);
        btPw[8] = (byte) (btPw[8] ^ btPw[7]);

        return btPw;
    }
}
