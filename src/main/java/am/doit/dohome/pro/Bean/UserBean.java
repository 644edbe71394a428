/*
 * Holds a user's uid, password, openId and token behind plain getters and setters, and can
 * serialize all four into a single JSON object string.
 */
package am.doit.dohome.pro.Bean;

import org.json.JSONObject;

public class UserBean {

    private String uid;
    private String password;
    private String openId;
    private String token;

    public UserBean(String uid, String password, String openId, String token) {
        this.uid = uid;
        this.password = password;
        this.openId = openId;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public String getPassword() {
        return password;
    }

    public String getOpenId() {
        return openId;
    }

    public String getToken() {
        return token;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Writes the fields under the keys keyUid, keyPassword, keyOpenId and keyToken. A null field
     * has its key left out of the object, and if building the object throws, the method returns
     * null, so callers must handle a null result.
     */
    public String getJsonString() {

        try {
            JSONObject obj = new JSONObject();
            obj.put("keyUid", uid);
            obj.put("keyPassword", password);
            obj.put("keyOpenId", openId);
            obj.put("keyToken", token);
            return obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
