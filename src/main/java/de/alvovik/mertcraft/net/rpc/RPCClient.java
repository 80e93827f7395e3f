/*
 * Extends NetClient with remote calls and can serve as its own listener: onReceive hands each
 * packet to the RPCHandler, while connect and disconnect events do nothing.
 */
package de.alvovik.mertcraft.net.rpc;

import de.alvovik.mertcraft.net.NetClient;
import de.alvovik.mertcraft.shared.net.NetConnection;
import de.alvovik.mertcraft.shared.net.NetListener;
import de.alvovik.mertcraft.shared.net.rpc.DelayedResponse;
import de.alvovik.mertcraft.shared.net.rpc.RPCHandler;
import de.alvovik.mertcraft.shared.net.rpc.RPCService;

import java.io.IOException;
import java.nio.ByteBuffer;

public class RPCClient extends NetClient implements NetListener {
    protected final RPCHandler rpcHandler = new RPCHandler();

    public RPCClient(int writeBufferSize, int readBufferSize) throws IOException {
        super(writeBufferSize, readBufferSize);
    }

    /**
     * Asks the handler for the service held under the given class and runs it with this client as
     * the connection; the reply comes later through the returned DelayedResponse.
     */
    public <I, O> DelayedResponse<O> execute(Class<? extends RPCService<I, O>> clazz, I param) {
        return rpcHandler.getByClass(clazz).execute(this, param);
    }

    @Override
    public void onConnect(NetConnection connection) {

    }

    @Override
    public void onDisconnect(NetConnection connection) {

    }

    @Override
    public void onReceive(NetConnection source, ByteBuffer data) {
        rpcHandler.onReceive(source, data);
    }
}
