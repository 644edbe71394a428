/*
 * Holds one sample made of an integer x, a double y and a time string, and derives a minute value
 * from that time string.
 */
package am.doit.dohome.pro.Bean;

public class TimeBean {

    public Integer x;
    public Double y;
    public String time;
    private Integer m = 0;

    public TimeBean(Integer x, Double y, String time) {
        this.x = x;
        this.y = y;
        this.time = time;
    }

    @Override
    public String toString() {
        return "TimeBean{" +
                "x=" + x +
                ", y=" + y +
                ", m=" + m +
                ", time='" + time + '\'' +
                '}';
    }

    /**
     * Splits time on ':' and parses the second field, so "14:05" yields 5 and caches it in m for
     * toString; a time without ':' returns 0 and leaves m unchanged.
     */
    public int getM() {
        String[] tmp = time.split(":");
        if (tmp.length > 1) {
            m = Integer.parseInt(tmp[1]);
            return m;
        } else {
            return 0;
        }
    }

}
