/*
 * Connects a TCP socket to a server and runs its I/O on a daemon thread, while events reach a
 * listener on the caller's thread. connect starts the connection and spawns the thread that runs
 * update. update waits on the selector, completes the handshake through handleConnect, and then
 * reads or flushes whenever the key is ready. The network thread sets the volatile pendingConnect
 * and pendingDisconnect flags, and updateListener, called regularly from the main thread, turns
 * them into listener callbacks and drains received packets. A connect that has not finished by the
 * configured timeout closes the client.
 */
package de.alvovik.mertcraft.net;

import de.alvovik.mertcraft.shared.log.Log;
import de.alvovik.mertcraft.shared.net.NetConfig;
import de.alvovik.mertcraft.shared.net.NetConnection;
import de.alvovik.mertcraft.shared.net.NetException;
import de.alvovik.mertcraft.shared.net.NetListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import lombok.Setter;

public class NetClient extends NetConnection {

    /**
     * Caps how many packets one updateListener call delivers; the loop runs while reads <=
     * maxPacketReads, so the default 200 allows up to 201. Lombok generates the setter.
     */
    @Setter
    private int maxPacketReads = 200;

    private final Selector selector;
    private volatile long connectTimer;
    volatile boolean running = true;
    /**
     * connected becomes true only after finishConnect succeeded; pendingConnect marks a connect
     * the listener has not yet been told about.
     */
    private volatile boolean connected, pendingConnect;
    private volatile boolean pendingDisconnect;
    private NetListener listener;

    public NetClient(int writeBufferSize, int readBufferSize) throws IOException {
        super(SocketChannel.open(), writeBufferSize, readBufferSize);

        SocketChannel channel = super.getChannel();
        channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
        channel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
        selector = Selector.open();
    }

    /**
     * Returns true once the connect is started, not finished: success arrives later as onConnect
     * through updateListener, while a timeout or error is only logged by the network thread. An
     * already connected client is closed first, and each call starts a new network thread.
     */
    public boolean connect(String host, int port) {
        try {
            if (this.isConnected()) {
                this.close();
            }

            // Start connecting
            this.getChannel().connect(new InetSocketAddress(host, port));
            SelectionKey key = getChannel().register(selector, SelectionKey.OP_CONNECT);
            attachKey(key);
            connectTimer = System.currentTimeMillis() + NetConfig.CONNECTING_TIMEOUT;
            Log.info("NetClient", "Connecting...");

            Thread updater = new Thread(this::update, "client-net");
            updater.setDaemon(true);
            updater.start();
            return true;
        } catch (IOException e) {
            Log.error("NetClient", "Failed to connect to server", e);
            return false;
        }
    }

    /**
     * Must be called by the main thread
     */
    public void updateListener() {
        // Handles at most one event per call: a pending disconnect wins over a pending connect,
        // and packets are only delivered on a call with no pending event. Without a listener the
        // flags and packets are left untouched.
        if (listener == null) {
            return;
        }

        if (pendingDisconnect) {
            pendingDisconnect = false;
            listener.onDisconnect(this);
            return;
        }

        if (pendingConnect) {
            pendingConnect = false;
            listener.onConnect(this);
            return;
        }

        ByteBuffer packet;
        for(int reads = 0; reads <= maxPacketReads; ++reads) {
            packet = this.pollPacket();
            if (packet == null)
                break; // No more packets to handle

            listener.onReceive(this, packet);
        }
    }

    /**
     * Runs in a separate thread
     */
    @Override
    public void update() {
        if(connected && running && !isConnected()) {
            // Disconnected from the server without being closed
            this.close();
            return;
        }

        while(running) {
            try {
                // Blocks until a key is ready, or while the connect is pending until connectTimer;
                // close sets running to false but the loop only rechecks it after select returns.
                selector.select(connected ? 0 : Math.max(1, connectTimer - System.currentTimeMillis()));
                Iterator<SelectionKey> it = selector.selectedKeys().iterator();

                while(it.hasNext()) {
                    SelectionKey key = it.next();
                    // The selector never removes keys from the selected set itself, so without
                    // this the key would be handled again after the next select.
                    it.remove();

                    if(!key.isValid()) {
                        continue;
                    }

                    if(connected) {
                        if(key.isReadable()) {
                            this.readData();
                        }

                        if(key.isWritable()) {
                            this.flush();
                        }
                    } else {
                        if(key.isConnectable()) {
                            handleConnect();
                        }
                    }
                }

                // Check timeout for connect, also when select woke with no key ready, but not
                // after a close
                if(running && !connected) {
                    if(System.currentTimeMillis() >= connectTimer) {
                        Log.warn("NetClient", "Timeout while waiting to connect to server!");
                        this.close();
                        return;
                    }
                }
            } catch(IOException e) {
                Log.error("NetClient", "An exception occurred while updating the client", e);
                this.close();
            }
        }

        if(connected) {
            this.close();
        }
    }

    /**
     * On success it sets connected and pendingConnect for the main thread, re-attaches the key and
     * switches its interest to reads only. A false result from finishConnect throws a
     * NetException, and a closed channel is skipped.
     */
    public void handleConnect() throws IOException {
        if(!getChannel().isOpen()) {
            return;
        }

        if(getChannel().finishConnect()) {
            Log.info("NetClient", "Successfully connected!");

            // Client is now connected
            this.connected = true;
            pendingConnect = true;

            // Update selection key
            SelectionKey key = getChannel().keyFor(selector);
            attachKey(key);

            // Update interest ops
            key.interestOps(SelectionKey.OP_READ);
        } else {
            throw new NetException("Connection not finished");
        }
    }

    @Override
    public void send(ByteBuffer payload) {
        if(!isReadyToSend()) {
            throw new NetException("Client isn't ready to send yet!");
        }

        super.send(payload);
    }

    @Override
    public void close() {
        // Can run on either thread. pendingDisconnect copies connected before it is cleared, so
        // onDisconnect is only queued for a connection whose handshake had completed; a failed or
        // timed-out connect produces none, and a connect not yet reported is dropped. An
        // IOException from the channel close is ignored.
        try {
            running = false;

            // Let the listener be notified about the disconnect
            pendingDisconnect = connected;
            this.connected = false;
            this.pendingConnect = false;
            super.close();
        } catch(IOException ignore) {}
    }

    public boolean isReadyToSend() {
        return isConnected() && connected;
    }

    public void registerListener(NetListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }
}
