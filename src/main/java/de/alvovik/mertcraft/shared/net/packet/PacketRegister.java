/*
 * Dispatches incoming binary messages to handlers keyed by the decoded object's runtime class.
 * register fills the map; onReceive deserializes the buffer, looks up the handler and calls it
 * with the connection.
 */
package de.alvovik.mertcraft.shared.net.packet;

import de.alvovik.mertcraft.shared.log.Log;
import de.alvovik.mertcraft.shared.net.NetConnection;
import de.alvovik.mertcraft.shared.serialize.BinarySerializer;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class PacketRegister {

    /**
     * The lookup uses getClass, so it matches only the exact class: a subclass of a registered
     * class finds no reader.
     */
    private final HashMap<Class, PacketReader> reg = new HashMap<>();

    public interface PacketReader<T> { void read(NetConnection connection, T packet); }

    public void onReceive(NetConnection connection, ByteBuffer data) {
        Object packet = BinarySerializer.deserialize(data);
        PacketReader reader = reg.get(packet.getClass());
        // An unregistered packet type is logged and dropped, not thrown.
        if (reader == null) {
            Log.error("PacketRegister", "Tried to read " + packet.getClass() + " but its not registered!");
            return;
        }
        reader.read(connection, packet);
    }

    public <T> PacketRegister register(Class<T> clazz, PacketReader<T> reader) {
        // Registering a class again replaces its reader; returning this lets calls chain.
        reg.put(clazz, reader);
        return this;
    }
}
