/*
 * Passes each call's bytes to client.network() and completes its future once the named service
 * posts the reply, whereas JavaSteam sends the call over the client connection. Nothing here times
 * a job out, so a call whose network reply never arrives stays pending.
 */
package in.dragonbra.javasteam.steam.handlers.steamunifiedmessages;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.Message;

import in.dragonbra.javasteam.base.PacketClientMsgProtobuf;
import in.dragonbra.javasteam.handlers.ClientMsgHandler;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.callback.ServiceMethodResponse;
import in.dragonbra.javasteam.types.AsyncJobSingle;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for JavaSteam's service method calls: "Service.Method#1" requests go to the stand-in network;
 * each reply reaches the registered service of that name, which completes the call's job.
 */
public class SteamUnifiedMessages extends ClientMsgHandler {
    private final Map<String, UnifiedService> services = new ConcurrentHashMap<>();
    private final Map<Long, CompletableFuture<ServiceMethodResponse<?>>> jobs = new ConcurrentHashMap<>();
    private final AtomicLong nextJob = new AtomicLong();

    public <T extends UnifiedService> T createService(Class<T> type) {
        try {
            T service = type.getConstructor(SteamUnifiedMessages.class).newInstance(this);
            services.put(service.getServiceName(), service);
            return service;
        } catch (ReflectiveOperationException failure) {
            throw new IllegalArgumentException("Cannot create service " + type.getName(), failure);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <B extends Message.Builder> AsyncJobSingle<ServiceMethodResponse<B>> sendMessage(
            Class<B> responseType, String methodName, AbstractMessage message) {
        long job = nextJob.incrementAndGet();
        CompletableFuture future = new CompletableFuture<>();
        jobs.put(job, future);
        future.whenComplete((ignored, failure) -> jobs.remove(job));
        client.network().call(methodName, message.toByteArray()).whenComplete((reply, failure) -> {
            if (failure != null) {
                fail(job, failure);
                return;
            }
            String service = methodName.substring(0, methodName.indexOf('.'));
            String method = methodName.substring(methodName.indexOf('.') + 1, methodName.indexOf('#'));
            UnifiedService handler = services.get(service);
            // A reply for a service nobody registered is dropped, and its job never completes.
            if (handler != null) {
                handler.handleResponseMsg(method, new PacketClientMsgProtobuf(job, reply.result(), reply.body()));
            }
        });
        return new AsyncJobSingle<>(future);
    }

    void complete(long job, ServiceMethodResponse<?> response) {
        CompletableFuture<ServiceMethodResponse<?>> future = jobs.get(job);
        if (future != null) future.complete(response);
    }

    void fail(long job, Throwable failure) {
        CompletableFuture<ServiceMethodResponse<?>> future = jobs.get(job);
        if (future != null) future.completeExceptionally(failure);
    }
}
