// Stand-in for the SDK engine's media operations, as a consult carries them.
package cube.data.model.reponse;

public enum MEDIA_OPERATE {
    OPEN_VIDEO("1.0", "video", "open"),
    CLOSE_VIDEO("1.0", "video", "close");

    public final String media_ver;
    public final String media_type;
    public final String media_operate;

    MEDIA_OPERATE(String media_ver, String media_type, String media_operate) {
        this.media_ver = media_ver;
        this.media_type = media_type;
        this.media_operate = media_operate;
    }
}
