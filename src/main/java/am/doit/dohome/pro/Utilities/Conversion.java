package am.doit.dohome.pro.Utilities;

/**
 * 十六进制字符串与数值/字节之间的转换，设备指令用大写十六进制拼接
 */
public class Conversion {

    /**
     * 整数转固定位数的大写十六进制字符串，不足补0，超出只保留低位
     * 如 intToHexStr(10, 2) = "0A"，intToHexStr(5500, 4) = "157C"
     */
    public static String intToHexStr(int value, int length) {
        String hex = Integer.toHexString(value).toUpperCase();
        StringBuilder sb = new StringBuilder();
        for (int i = hex.length(); i < length; i++) {
            sb.append('0');
        }
        sb.append(hex);
        // Negative values give eight hex digits, which are cut to the low digits too:
        // intToHexStr(-1, 2) = "FF".
        return sb.substring(sb.length() - length);
    }

    /**
     * 十六进制字符串转字节数组，每两个字符一个字节，如 "B1FF" = {0xB1, 0xFF}
     */
    public static byte[] hexStringToBytes(String hexString) {
        // An odd trailing character is dropped; non-hex input throws NumberFormatException.
        int len = hexString.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * 字节数组转大写十六进制字符串，每个字节两个字符
     */
    public static String Bytes2HexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // & 0xFF keeps negative bytes at two digits, e.g. (byte) 0xB1 becomes "B1".
            sb.append(intToHexStr(b & 0xFF, 2));
        }
        return sb.toString();
    }
}
