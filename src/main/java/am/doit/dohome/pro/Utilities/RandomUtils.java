package am.doit.dohome.pro.Utilities;

import java.util.Random;

public class RandomUtils {

    private static final Random RANDOM = new Random();

    /**
     * 0 到 max（含）之间的随机整数
     */
    public static int getNum(int max) {
        // nextInt excludes its bound, hence the +1. A negative max makes nextInt throw
        // IllegalArgumentException.
        return RANDOM.nextInt(max + 1);
    }
}
