package am.doit.dohome.pro.Utilities;

public class ConvertUtils {

    public static String encodeMD5(String str) {
        // Only forwards to Utils.encodeMD5, which sets the output format.
        return Utils.encodeMD5(str);
    }
}
