/*
 * Holds one entry of the share's music list: its id, display name, type, size, server URLs for
 * download and delete, and the download state the fragment changes as downloads start, finish or
 * fail.
 */
package am.doit.dohome.pro.Service.Music;

public class WifiMusic {

    public String Id;
    public String Name;
    public String Type;
    public long Size;
    public String SizeDes;
    public String DownLoadUrl;
    public String DeleteUrl;

    // -1: not downloaded or failed, 0: downloading, 1: downloaded
    public int DownLoadFlag;

    public WifiMusic(String id, String name, String type, long size, String sizeDes, String urlPath, String deleteUrl, int downLoadFlag) {
        Id = id;
        Name = name;
        Type = type;
        Size = size;
        SizeDes = sizeDes;
        DownLoadUrl = urlPath;
        DeleteUrl = deleteUrl;

        DownLoadFlag = downLoadFlag;
    }
}
