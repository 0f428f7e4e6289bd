package in.dragonbra.javasteam.steam.handlers.steamunifiedmessages;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.Message;

import in.dragonbra.javasteam.base.PacketClientMsgProtobuf;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.callback.ServiceMethodResponse;

/** Stand-in for JavaSteam's service base: replies to a service's methods are routed here by name. */
public abstract class UnifiedService {
    protected final SteamUnifiedMessages unifiedMessages;

    public UnifiedService(SteamUnifiedMessages unifiedMessages) {
        this.unifiedMessages = unifiedMessages;
    }

    public abstract String getServiceName();

    public abstract void handleResponseMsg(String methodName, PacketClientMsgProtobuf packet);

    public abstract void handleNotificationMsg(String methodName, PacketClientMsgProtobuf packet);

    /** Reads the packet's body as the given message type and completes the job it answers. */
    protected void postResponseMsg(Class<? extends AbstractMessage> type, PacketClientMsgProtobuf packet) {
        try {
            Message.Builder builder = (Message.Builder) type.getMethod("newBuilder").invoke(null);
            builder.mergeFrom(packet.getData());
            unifiedMessages.complete(packet.getTargetJobID(), new ServiceMethodResponse<>(packet.getResult(), builder));
        } catch (Exception malformed) {
            unifiedMessages.fail(packet.getTargetJobID(), malformed);
        }
    }
}
