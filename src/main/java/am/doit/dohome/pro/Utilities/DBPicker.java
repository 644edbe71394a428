package am.doit.dohome.pro.Utilities;

/**
 * One favourite colour of the fish tank: row id, name, RGB 0..255 and the brightness percent,
 * which is kept in white.
 */
public class DBPicker {
    /**
     * The row key that DBPickerService inserts, updates and queries by.
     */
    private int id;
    private String name;
    private int red;
    private int green;
    private int blue;
    private int white;

    /**
     * Values are stored as given, with no range check on the colours or the brightness.
     */
    public DBPicker(int id, String name, int red, int green, int blue, int white) {
        this.id = id;
        this.name = name;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.white = white;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    public int getWhite() {
        return white;
    }
}
