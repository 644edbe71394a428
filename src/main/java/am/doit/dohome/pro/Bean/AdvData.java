/*
 * Builds a 17-byte payload from fixed and per-instance ids, logs it as labelled hex and returns
 * it. The constructor fixes manufactureId, deviceId and constId and takes the group and event ids.
 * userDefine must be assigned before generateArray runs. generateArray writes nine header bytes,
 * appends userDefine, passes the array through bytesToHexString to the log, then returns the
 * buffer's backing array.
 */
package am.doit.dohome.pro.Bean;

import am.doit.dohome.pro.Utilities.LogUtil;

import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.util.Formatter;

public class AdvData {
    public int constId;
    public int manufactureId;   //厂商ID
    public int deviceId;
    public int ctrlGroupId;
    public byte relay;
    public byte[] userDefine;
    public int eventId;

    public AdvData(int ctrlGroupId, int eventId) {
        constId = 0x1502004C;
        manufactureId = 0x5453;
        deviceId = 0x1111;
        this.ctrlGroupId = ctrlGroupId;
        this.relay = 0;
        this.eventId = eventId;
    }

    /**
     * Multi-byte ids go low byte first, so manufactureId 0x5453 becomes 0x53, 0x54 and deviceId
     * 0x1111 becomes 0x11, 0x11. ctrlGroupId, relay and eventId keep only their low byte. The nine
     * header bytes leave room for exactly 8 userDefine bytes: fewer leaves trailing zeros, more
     * throws BufferOverflowException, and null throws NullPointerException.
     */
    public byte[] generateArray() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(17);
        byteBuffer.put((byte) 0x7);
        byteBuffer.put((byte) 0x00);
        byteBuffer.put((byte) (0xff & manufactureId));
        byteBuffer.put((byte) (0xff & (manufactureId >> 8)));
        byteBuffer.put((byte) (0xff & deviceId));
        byteBuffer.put((byte) (0xff & (deviceId >> 8)));
        byteBuffer.put((byte) (0xff & ctrlGroupId));
        byteBuffer.put((byte) (0xff & relay));
        byteBuffer.put((byte) (0xff & eventId));
        byteBuffer.put(userDefine);
        LogUtil.e(LogUtil.OTP,bytesToHexString(byteBuffer.array(),":"));
        return byteBuffer.array();
    }

    /**
     * With ":" the default header prints as 07:00:53:54:11:11, then " 【G_ID】" and the group byte,
     * then ":" before the relay and event bytes, then " 【User_Def】" before the first userDefine
     * byte. An empty or null separator drops both the separators and the labels.
     */
    public String bytesToHexString(byte[] mValue, String pRegex) {
        //添加异常保护
        if(mValue == null || mValue.length == 0) {
            return "";
        }
        // 输出缓冲
        StringBuilder lStringBuilder = new StringBuilder();
        // 格式化字符串
        Formatter lFormatter = new Formatter(lStringBuilder);

        // 遍历字节转字符串
        for (int i = 0; i < mValue.length; i++) {
            // 判断是否有间隔符
            if(!TextUtils.isEmpty(pRegex)){
                // 第一位不加间隔符，第6位和第9位前加字段标记
                if (i == 0) {
                    lStringBuilder.append("");
                }else if(i==6){
                    lStringBuilder.append(" 【G_ID】");
                }else if(i==9){
                    lStringBuilder.append(" 【User_Def】");
                } else {
                    // 其余位置添加间隔符
                    lStringBuilder.append(pRegex);
                }
            }
            // 格式化输出字符串
            lFormatter.format("%02X", mValue[i]);
        }
        // 釋放資源
        lFormatter.flush();
        lFormatter.close();
        // 還回格式化后的字符串
        return lStringBuilder.toString();
    }
}
