// Stand-in for the SDK engine's recording types.
package cube.service.media;

public enum MediaRecordType {
    Audio, Video
}
