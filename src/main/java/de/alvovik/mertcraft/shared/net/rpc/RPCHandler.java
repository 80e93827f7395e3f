/*
 * register numbers each service and links it to this handler. call records a pending response
 * under a fresh call number and sends the message. On the other peer, onReceive runs the service's
 * executor and, for an answered service, sends the answer back under the same call number once
 * that response completes. Back on the caller, the answer feeds any subscription and then
 * completes the pending response. Call numbers and the pending map belong to each handler, so an
 * answer must come back to the handler that made the call.
 */
package de.alvovik.mertcraft.shared.net.rpc;

import de.alvovik.mertcraft.shared.log.Log;
import de.alvovik.mertcraft.shared.net.NetConnection;
import de.alvovik.mertcraft.shared.serialize.BinarySerializer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Carries service calls and their answers over connections. A message is one kind byte (call or
 * answer), the service's number, the call's number and the serialized value; services are
 * numbered in the order they are registered, which must be the same on both peers.
 */
public class RPCHandler {

    /**
     * valid is false when the answer matches no call still pending on this side.
     */
    public interface Subscription<O> {
        void accept(O value, boolean valid);
    }

    /**
     * The two values of a message's first byte.
     */
    private static final byte CALL = 0, ANSWER = 1;

    private final List<RPCService<?, ?>> services = new ArrayList<>();
    private final Map<Class<?>, RPCService<?, ?>> byClass = new HashMap<>();
    private final Map<Class<?>, Subscription<?>> subscriptions = new HashMap<>();
    /**
     * Calls still waiting for an answer, keyed by call number. call adds entries and onReceive
     * removes them when the answer arrives.
     */
    private final Map<Integer, DelayedResponse<Object>> pending = new HashMap<>();
    /**
     * Counts up from zero. After Integer.MAX_VALUE calls it wraps to negative numbers, which still
     * serve as map keys and as wire values.
     */
    private int nextCallId = 0;

    public void register(RPCService<?, ?> service) {
        // A service's number is its registration index; it travels as a short.
        service.id = services.size();
        service.handler = this;
        services.add(service);
        // Keyed by the exact runtime class, so looking up a superclass finds nothing. Registering
        // two services of one class keeps both numbers, but only the last one here.
        byClass.put(service.getClass(), service);
    }

    @SuppressWarnings("unchecked")
    public <S extends RPCService<?, ?>> S getByClass(Class<S> serviceClass) {
        return (S) byClass.get(serviceClass);
    }

    public <I, O> void setExecutor(Class<? extends RPCService<I, O>> serviceClass, RPCService.Executor<I, O> executor) {
        // If the class was never registered, getByClass returns null and this line throws
        // NullPointerException.
        getByClass(serviceClass).setExecutor(executor);
    }

    /** The subscription is called with each answer to this side's calls of that service. */
    public <I, O> void setAutoSubscription(Class<? extends RPCService<I, O>> serviceClass, Subscription<O> subscription) {
        // onReceive looks this up by the service's runtime class, so the class given here must be
        // exactly that class.
        subscriptions.put(serviceClass, subscription);
    }

    /** Sends a call to the peer; a service without answer is complete at once. */
    @SuppressWarnings("unchecked")
    <I, O> DelayedResponse<O> call(NetConnection target, RPCService<I, O> service, I param) {
        int callId = nextCallId++;
        DelayedResponse<O> response = new DelayedResponse<>();
        // Only answered services are remembered. A Void service's response completes with null
        // before the message is even sent.
        if (service.hasAnswer()) pending.put(callId, (DelayedResponse<Object>) response);
        else response.complete(null);
        target.send(message(CALL, service.id, callId, param));
        return response;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void onReceive(NetConnection source, ByteBuffer data) {
        byte kind = data.get();
        // The short is sign-extended, so a number above 32767 reads back negative and is rejected
        // below.
        int serviceId = data.getShort();
        int callId = data.getInt();
        // The value is decoded before the service check, so an unknown type tag throws here even
        // when the service number is also bad.
        Object value = BinarySerializer.deserialize(data);
        if (serviceId < 0 || serviceId >= services.size()) {
            Log.warn("RPCHandler", "Unknown service " + serviceId);
            return;
        }
        RPCService service = services.get(serviceId);

        if (kind == CALL) {
            if (service.executor == null) {
                Log.warn("RPCHandler", "No executor for " + service.getClass().getSimpleName());
                return;
            }
            // The executor may complete its response later. The answer then goes out from
            // onComplete with the caller's call number, on whichever thread completes it.
            DelayedResponse<?> response = service.executor.invoke(source, value);
            // A null response, or a service without an answer, sends nothing back.
            if (response != null && service.hasAnswer())
                response.onComplete(answer -> source.send(message(ANSWER, serviceId, callId, answer)));
        } else {
            // An answer whose call number is not pending, for example a second answer, yields null
            // here.
            DelayedResponse<Object> response = pending.remove(callId);
            Subscription subscription = subscriptions.get(service.getClass());
            // The subscription runs before the response completes, so it sees the value before any
            // onComplete callbacks do.
            if (subscription != null) subscription.accept(value, response != null);
            if (response != null) response.complete(value);
        }
    }

    private static ByteBuffer message(byte kind, int serviceId, int callId, Object value) {
        // The layout is 1 kind byte, a 2-byte service number, a 4-byte call number, then the
        // tagged value. For a call to service 2 with call number 7, the message begins 00, 00 02,
        // 00 00 00 07 in ByteBuffer's default big-endian order.
        ByteBuffer buffer = ByteBuffer.allocate(1 + 2 + 4 + BinarySerializer.getNecessarySize(value));
        buffer.put(kind).putShort((short) serviceId).putInt(callId);
        BinarySerializer.serialize(buffer, value);
        // Flipping leaves the buffer ready for send to read from position 0 up to the written end.
        return buffer.flip();
    }
}
