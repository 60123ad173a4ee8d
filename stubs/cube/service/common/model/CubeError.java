// Stand-in for the SDK engine's error model.
package cube.service.common.model;

public class CubeError {

    public int code;
    public String desc;

    public CubeError(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    @Override
    public String toString() {
        return "CubeError{code=" + code + ", desc='" + desc + "'}";
    }
}
