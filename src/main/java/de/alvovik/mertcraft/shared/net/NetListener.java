package de.alvovik.mertcraft.shared.net;

import java.nio.ByteBuffer;

public interface NetListener {
    void onConnect(NetConnection connection);

    void onDisconnect(NetConnection connection);

    /** One complete packet, without its length prefix. */
    void onReceive(NetConnection connection, ByteBuffer data);
}
