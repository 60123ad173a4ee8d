// Stand-in for the SDK engine's RTT-based media quality.
package cube.service.media;

public enum CubeMediaQuality {
    PERFECT, GOOD, NORMAL, BAD
}
