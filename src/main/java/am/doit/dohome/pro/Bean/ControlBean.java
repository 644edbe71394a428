/*
 * Holds three int values set at construction in public mutable fields, and prints them as, for
 * example, ControlBean{h=1, m=2, p=3}.
 */
package am.doit.dohome.pro.Bean;

public class ControlBean {
    public int h;
    public int m;
    public int p;

    public ControlBean(int h, int m, int p) {
        this.h = h;
        this.m = m;
        this.p = p;
    }

    @Override
    public String toString() {
        return "ControlBean{" +
                "h=" + h +
                ", m=" + m +
                ", p=" + p +
                '}';
    }
}
