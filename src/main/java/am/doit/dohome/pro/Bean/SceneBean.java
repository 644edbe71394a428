/*
 * Holds a scene's id, name, attribute and list of SceneDevice entries, and serialises the
 * per-device settings to JSON. Callers add devices through the list returned by getDevices.
 * getSceneDeviceBeanStr then collects each entry's getDeviceBean result and turns that list into a
 * Gson JSON array.
 */
package am.doit.dohome.pro.Bean;

import am.doit.dohome.pro.Device.SceneDevice;

import com.google.gson.Gson;

import java.util.ArrayList;

public class SceneBean {
    private int sceneId;
    private String sceneAttr;
    private String sceneName;
    /**
     * A new empty list is created for each instance and nothing reassigns it, so getDevices never
     * returns null.
     */
    private ArrayList<SceneDevice> devices = new ArrayList<>();

    public SceneBean(){
        
    }

    /**
     * This form sets the attribute to "sceneCustomMode"; the no-argument form leaves both name and
     * attribute null.
     */
    public SceneBean(int id, String name){
        sceneId = id;
        sceneName = name;
        sceneAttr = "sceneCustomMode";
    }

    public SceneBean(int id, String name, String attr){
        sceneId = id;
        sceneName = name;
        sceneAttr = attr;
    }

    /**
     * Returns the live list, not a copy, so changes made through it alter this scene and its JSON
     * output.
     */
    public ArrayList<SceneDevice> getDevices(){
        return devices;
    }

    public int getSceneId(){
        return sceneId;
    }

    public String getSceneAttr(){
        return sceneAttr;
    }

    public String getSceneName(){
        return sceneName;
    }

    public void setSceneAttr(String attr){
        this.sceneAttr = attr;
    }

    public void setSceneId(int id){
        this.sceneId = id;
    }

    public void setSceneName(String name){
        this.sceneName = name;
    }

    public String getSceneDeviceBeanStr(){
        Gson gson = new Gson();
        ArrayList<SceneDeviceBean> currentDeviceBeanList = new ArrayList<>();
        for (SceneDevice sceneDevice: devices) {
            currentDeviceBeanList.add(sceneDevice.getDeviceBean());
        }
        return gson.toJson(currentDeviceBeanList);
    }
}
