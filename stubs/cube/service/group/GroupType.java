// Stand-in for the SDK engine's group types.
package cube.service.group;

public enum GroupType {
    SHARE_SCREEN
}
