// Stand-in for the SDK engine's login states.
package cube.service.user;

public enum UserState {
    None, LoginProgress, LoginSucceed, LoginFailed
}
