// Stand-in for the SDK engine's user model.
package cube.service.user.model;

public class User {

    public String cubeId;

    public User(String cubeId) {
        this.cubeId = cubeId;
    }
}
