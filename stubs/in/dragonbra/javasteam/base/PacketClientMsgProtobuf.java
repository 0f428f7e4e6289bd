package in.dragonbra.javasteam.base;

import in.dragonbra.javasteam.enums.EResult;

/** Stand-in for JavaSteam's received protobuf packet: the job it answers, its result and its body. */
public class PacketClientMsgProtobuf {
    private final long targetJobID;
    private final EResult result;
    private final byte[] body;

    public PacketClientMsgProtobuf(long targetJobID, EResult result, byte[] body) {
        this.targetJobID = targetJobID;
        this.result = result;
        this.body = body;
    }

    public long getTargetJobID() {
        return targetJobID;
    }

    public EResult getResult() {
        return result;
    }

    /**
     * Gives only the body here, while JavaSteam's getData returns the whole raw message, header
     * included.
     */
    public byte[] getData() {
        return body;
    }
}
