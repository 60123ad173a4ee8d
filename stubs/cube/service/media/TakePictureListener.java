// Stand-in for the SDK engine's TakePictureListener, handed to the recorders; the media callbacks go to MediaListener.
package cube.service.media;

public interface TakePictureListener {
}
