/*
 * Holds a list item's id, type, title and image id, filled by whichever constructor is used.
 */
package am.doit.dohome.pro.Bean;

import am.doit.dohome.pro.Device.BaseDevice;

public class MyBaseItem {
    public String Id;
    public int Type;
    public String Title;
    public int ImageId;

    public MyBaseItem(){

    }

    public MyBaseItem(String Id, String Title, int ImageId){
        this.Id = Id;
        this.Title = Title;
        this.ImageId = ImageId;
    }

    public MyBaseItem(String Id, int Type, String Title, int ImageId){
        this.Id = Id;
        this.Type = Type;
        this.Title = Title;
        this.ImageId = ImageId;
    }

    /**
     * A null device leaves every field at its default. Otherwise the id, name and icon id are
     * copied, but Type is not set here and stays 0.
     */
    public MyBaseItem(BaseDevice pBaseDev){
        if(pBaseDev != null){
            this.Id = pBaseDev.getDevice_id();
            this.Title = pBaseDev.getDevice_name();
            this.ImageId = pBaseDev.getDevIconId();
        }
    }

}
