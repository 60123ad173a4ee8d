/*
 * Video source kinds, each holding the string label stored in RTCService.videoType.
 */
package cube.impl.rtc;

public enum  VideoType {
    CAMERA("Camera"),
    SCREEN("Screen"),
    FILE("File");

    public String type;
    VideoType(String type){
        this.type = type;
    }
}
