// Stand-in for the SDK engine's consult-notify data.
package cube.service.media.model;

import cube.service.media.Consult;

public class ConsultnotifyData {

    public Consult consult;

    public Consult getConsult() {
        return consult;
    }
}
