package am.doit.dohome.pro.Interface;

import am.doit.dohome.pro.Bean.MyLight;

/**
 * Called when a custom light or flow group has been saved.
 */
public interface myLightAddLishener {
    void OnSaveMyLight(MyLight myLight);
}
