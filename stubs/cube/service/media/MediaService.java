// Stand-in for the SDK engine's media service type, which this module's RtcMediaService provides.
package cube.service.media;

public interface MediaService {
}
