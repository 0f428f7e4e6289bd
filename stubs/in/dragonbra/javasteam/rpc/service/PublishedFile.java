package in.dragonbra.javasteam.rpc.service;

import in.dragonbra.javasteam.base.PacketClientMsgProtobuf;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesPublishedfileSteamclient.CPublishedFile_GetDetails_Request;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesPublishedfileSteamclient.CPublishedFile_GetDetails_Response;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.SteamUnifiedMessages;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.UnifiedService;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.callback.ServiceMethodResponse;
import in.dragonbra.javasteam.types.AsyncJobSingle;

/** Stand-in for JavaSteam's PublishedFile service: Workshop item details. */
public class PublishedFile extends UnifiedService {
    public PublishedFile(SteamUnifiedMessages unifiedMessages) {
        super(unifiedMessages);
    }

    @Override
    public String getServiceName() {
        return "PublishedFile";
    }

    public AsyncJobSingle<ServiceMethodResponse<CPublishedFile_GetDetails_Response.Builder>> getDetails(
            CPublishedFile_GetDetails_Request request) {
        return unifiedMessages.sendMessage(CPublishedFile_GetDetails_Response.Builder.class,
                "PublishedFile.GetDetails#1", request);
    }

    @Override
    public void handleResponseMsg(String methodName, PacketClientMsgProtobuf packet) {
        // Only GetDetails replies are routed. JavaSteam's PublishedFile service also sends and
        // routes many other methods, such as QueryFiles and Subscribe.
        if ("GetDetails".equals(methodName)) postResponseMsg(CPublishedFile_GetDetails_Response.class, packet);
    }

    @Override
    public void handleNotificationMsg(String methodName, PacketClientMsgProtobuf packet) {
    }
}
