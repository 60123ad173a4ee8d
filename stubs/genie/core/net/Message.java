// Stand-in for the maker's network library: one message, one line on the wire.
package genie.core.net;

public class Message {

    private final byte[] payload;

    public Message(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
