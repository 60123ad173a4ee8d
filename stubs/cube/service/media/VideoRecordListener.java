// Stand-in for the SDK engine's VideoRecordListener, handed to the recorders; the media callbacks go to MediaListener.
package cube.service.media;

public interface VideoRecordListener {
}
