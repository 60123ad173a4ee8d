// Stand-in for the SDK engine's call directions.
package cube.service.call;

public enum CallDirection {
    None, Incoming, Outgoing
}
