// Stand-in for the SDK engine's video-clip message.
package cube.service.message.model;

import java.io.File;

public class VideoClipMessage {

    public String receiver;
    public File file;
    public long duration;

    public VideoClipMessage(String receiver, File file, long duration) {
        this.receiver = receiver;
        this.file = file;
        this.duration = duration;
    }
}
