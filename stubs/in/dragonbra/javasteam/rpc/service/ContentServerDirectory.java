package in.dragonbra.javasteam.rpc.service;

import in.dragonbra.javasteam.base.PacketClientMsgProtobuf;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesContentsystemSteamclient.CContentServerDirectory_GetCDNAuthToken_Request;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesContentsystemSteamclient.CContentServerDirectory_GetCDNAuthToken_Response;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesContentsystemSteamclient.CContentServerDirectory_GetManifestRequestCode_Request;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesContentsystemSteamclient.CContentServerDirectory_GetManifestRequestCode_Response;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesContentsystemSteamclient.CContentServerDirectory_GetServersForSteamPipe_Request;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesContentsystemSteamclient.CContentServerDirectory_GetServersForSteamPipe_Response;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.SteamUnifiedMessages;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.UnifiedService;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.callback.ServiceMethodResponse;
import in.dragonbra.javasteam.types.AsyncJobSingle;

/** Stand-in for JavaSteam's ContentServerDirectory service: content servers, CDN tokens, manifest codes. */
public class ContentServerDirectory extends UnifiedService {
    public ContentServerDirectory(SteamUnifiedMessages unifiedMessages) {
        super(unifiedMessages);
    }

    @Override
    public String getServiceName() {
        return "ContentServerDirectory";
    }

    public AsyncJobSingle<ServiceMethodResponse<CContentServerDirectory_GetServersForSteamPipe_Response.Builder>>
            getServersForSteamPipe(CContentServerDirectory_GetServersForSteamPipe_Request request) {
        return unifiedMessages.sendMessage(CContentServerDirectory_GetServersForSteamPipe_Response.Builder.class,
                "ContentServerDirectory.GetServersForSteamPipe#1", request);
    }

    public AsyncJobSingle<ServiceMethodResponse<CContentServerDirectory_GetCDNAuthToken_Response.Builder>>
            getCDNAuthToken(CContentServerDirectory_GetCDNAuthToken_Request request) {
        return unifiedMessages.sendMessage(CContentServerDirectory_GetCDNAuthToken_Response.Builder.class,
                "ContentServerDirectory.GetCDNAuthToken#1", request);
    }

    public AsyncJobSingle<ServiceMethodResponse<CContentServerDirectory_GetManifestRequestCode_Response.Builder>>
            getManifestRequestCode(CContentServerDirectory_GetManifestRequestCode_Request request) {
        return unifiedMessages.sendMessage(CContentServerDirectory_GetManifestRequestCode_Response.Builder.class,
                "ContentServerDirectory.GetManifestRequestCode#1", request);
    }

    @Override
    public void handleResponseMsg(String methodName, PacketClientMsgProtobuf packet) {
        switch (methodName) {
            case "GetServersForSteamPipe" ->
                    postResponseMsg(CContentServerDirectory_GetServersForSteamPipe_Response.class, packet);
            case "GetCDNAuthToken" -> postResponseMsg(CContentServerDirectory_GetCDNAuthToken_Response.class, packet);
            case "GetManifestRequestCode" ->
                    postResponseMsg(CContentServerDirectory_GetManifestRequestCode_Response.class, packet);
            // Replies to any other method are dropped. This stub has only three of the service's
            // methods, while JavaSteam's ContentServerDirectory has more and routes their replies
            // too.
            default -> { }
        }
    }

    @Override
    public void handleNotificationMsg(String methodName, PacketClientMsgProtobuf packet) {
    }
}
