// Stand-in for the SDK engine's voice-clip message.
package cube.service.message.model;

import java.io.File;

public class VoiceClipMessage {

    public String receiver;
    public File file;
    public long duration;

    public VoiceClipMessage(String receiver, File file, long duration) {
        this.receiver = receiver;
        this.file = file;
        this.duration = duration;
    }
}
