/*
 * Holds a time string, a seek bar value and a display string. All three are set together by the
 * constructor and can then be changed one at a time through setters.
 */
package am.doit.dohome.pro.Bean;

public class SequenceBean {
    private String time;
    private int lightSeekBar;
    private String lightDisplay;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getLightSeekBar() {
        return lightSeekBar;
    }

    public void setLightSeekBar(int lightSeekBar) {
        this.lightSeekBar = lightSeekBar;
    }

    public String getLightDisplay() {
        return lightDisplay;
    }

    public void setLightDisplay(String lightDisplay) {
        this.lightDisplay = lightDisplay;
    }

    /**
     * This is the only constructor, so every instance is built with all three values supplied.
     */
    public SequenceBean(String time, int lightSeekBar, String lightDisplay) {
        this.time = time;
        this.lightSeekBar = lightSeekBar;
        this.lightDisplay = lightDisplay;
    }
}
