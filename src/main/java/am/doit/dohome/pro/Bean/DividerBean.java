/*
 * Holds four int values fixed at construction; the fields are final, so each instance is
 * immutable.
 */
package am.doit.dohome.pro.Bean;

public class DividerBean {
    public final int SIZE, COLOR, START, END;

    public DividerBean(int pSize, int pColor, int pStart, int pEnd) {
        SIZE = pSize;
        COLOR = pColor;
        START = pStart;
        END = pEnd;
    }
}
