package am.doit.dohome.pro.Utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * OTP light commands are upper-case hex strings of fixed-width fields (Ui4_OtpWarmFragment,
 * OTPLight) that are sent as bytes and read back as hex (OTPHelper).
 */
public class ConversionTest {

    @Test
    public void fieldsArePaddedUpperCaseHex() {
        // brightness 10 -> "0A", colour temperature 5500 -> "157C", group 255 -> "FF"
        assertEquals("81157C0A00FF0000",
                "81" + Conversion.intToHexStr(5500, 4) + Conversion.intToHexStr(10, 2) + "00"
                        + Conversion.intToHexStr(255, 2) + "0000");
    }

    @Test
    public void commandGoesToBytesAndBack() {
        // Eight fields of two hex digits each: the 16 characters become the 8 bytes below.
        String cmd = "B100000000" + Conversion.intToHexStr(3, 2) + "0000";
        byte[] bytes = Conversion.hexStringToBytes(cmd);
        assertArrayEquals(new byte[]{(byte) 0xB1, 0, 0, 0, 0, 3, 0, 0}, bytes);
        // The round trip only matches because Bytes2HexString gives upper case, the same case as
        // cmd.
        assertEquals(cmd, Conversion.Bytes2HexString(bytes));
    }
}
