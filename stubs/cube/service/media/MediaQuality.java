// Stand-in for the SDK engine's call-quality rating.
package cube.service.media;

public enum MediaQuality {
    Unknown, Good, Normal, Poor
}
