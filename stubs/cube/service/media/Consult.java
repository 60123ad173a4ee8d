// Stand-in for the SDK engine's media consult, in its wire form.
package cube.service.media;

public class Consult {

    public String version;
    public String media;
    public String operation;
}
