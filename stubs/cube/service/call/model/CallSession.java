// Stand-in for the SDK engine's one-to-one call model.
package cube.service.call.model;

import cube.service.user.model.User;

public class CallSession {

    public User caller;
    public User callee;
    public boolean videoEnabled;

    public void setCaller(User caller) {
        this.caller = caller;
    }

    public void setCallee(User callee) {
        this.callee = callee;
    }

    public User getCallee() {
        return callee;
    }
}
