package am.doit.dohome.pro.Bean;

/**
 * Firmware upgrade info from the server: latest version and the two image urls.
 */
public class UpgradeBean {
    /**
     * Each field stays null until its setter is called; the getters return it unchanged, with no
     * default.
     */
    private String ver;
    private String url1;
    private String url2;


    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getVer() {
        return ver;
    }

    public void setUrl1(String url1) {
        this.url1 = url1;
    }

    public String getUrl1() {
        return url1;
    }

    public void setUrl2(String url2) {
        this.url2 = url2;
    }

    public String getUrl2() {
        return url2;
    }
}
