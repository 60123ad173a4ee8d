// Stand-in for the SDK engine's call actions.
package cube.service.call;

public enum CallAction {
    BYE, BYE_ACK, CANCEL, CANCEL_ACK, ANSWER_BY_OTHER, CANCEL_BY_OTHER
}
