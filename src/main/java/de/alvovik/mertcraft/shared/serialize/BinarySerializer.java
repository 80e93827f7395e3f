/*
 * tagOf finds an element's tag by scanning ENTRIES for its exact class. serialize writes that tag
 * as one byte and hands the rest to the type's serializer. getNecessarySize is that serializer's
 * size plus one for the tag. deserialize reads the tag back as an unsigned byte and lets the
 * matching serializer read on from there. With eleven entries, tags run from 0 to 10.
 */
package de.alvovik.mertcraft.shared.serialize;

import de.alvovik.mertcraft.shared.entity.Player;
import de.alvovik.mertcraft.shared.net.packet.ChangeBlockPacket;
import de.alvovik.mertcraft.shared.net.packet.client.ClientInteractPacket;
import de.alvovik.mertcraft.shared.net.packet.client.ClientJoinPacket;
import de.alvovik.mertcraft.shared.net.packet.client.ClientMovePacket;
import de.alvovik.mertcraft.shared.net.packet.client.ClientRequestChunkSectionPacket;
import de.alvovik.mertcraft.shared.net.packet.server.ServerLoginPlayerPacket;
import de.alvovik.mertcraft.shared.net.packet.server.ServerPlayerJoinedPacket;
import de.alvovik.mertcraft.shared.net.packet.server.ServerPlayerQuitPacked;
import de.alvovik.mertcraft.shared.net.packet.server.ServerSendChunkSectionPacket;
import de.alvovik.mertcraft.shared.net.packet.server.ServerWorldLoadStatePacket;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Turns any known object into bytes tagged with its type, one tag byte followed by what the type's
 * own serializer writes, and back.
 */
public final class BinarySerializer {

    /**
     * Pairs a class with the serializer for exactly that class.
     */
    private record Entry<T>(Class<T> type, ISerializer<T> serializer) { }

    /** The position in this list is the tag on the wire, so both peers must share the order. */
    private static final List<Entry<?>> ENTRIES = List.of(
            new Entry<>(ChangeBlockPacket.class, new ChangeBlockPacket.Serializer()),
            new Entry<>(ClientInteractPacket.class, new ClientInteractPacket.Serialize()),
            new Entry<>(ClientJoinPacket.class, new ClientJoinPacket.Serializer()),
            new Entry<>(ClientMovePacket.class, new ClientMovePacket.Serializer()),
            new Entry<>(ClientRequestChunkSectionPacket.class, new ClientRequestChunkSectionPacket.Serializer()),
            new Entry<>(ServerLoginPlayerPacket.class, new ServerLoginPlayerPacket.Serializer()),
            new Entry<>(ServerPlayerJoinedPacket.class, new ServerPlayerJoinedPacket.Serializer()),
            new Entry<>(ServerPlayerQuitPacked.class, new ServerPlayerQuitPacked.Serializer()),
            new Entry<>(ServerSendChunkSectionPacket.class, new ServerSendChunkSectionPacket.Serializer()),
            new Entry<>(ServerWorldLoadStatePacket.class, new ServerWorldLoadStatePacket.Serializer()),
            new Entry<>(Player.class, Player.Serializer.instance)
    );

    private BinarySerializer() {}

    @SuppressWarnings("unchecked")
    private static <T> ISerializer<T> serializerOf(int tag) {
        // There is no range check here. It is only called with tags from tagOf, which are always
        // in range.
        return (ISerializer<T>) ENTRIES.get(tag).serializer();
    }

    private static int tagOf(Object element) {
        // Matching uses class equality, so a subclass instance finds no tag and throws below. A
        // null element throws NullPointerException at getClass.
        for (int i = 0; i < ENTRIES.size(); i++)
            if (ENTRIES.get(i).type() == element.getClass()) return i;
        throw new IllegalArgumentException("No serializer for " + element.getClass());
    }

    public static int getNecessarySize(Object element) {
        // One byte for the tag plus what the type itself writes; a ClientMovePacket, for example,
        // takes 1 + the UUID's size + 32.
        return 1 + serializerOf(tagOf(element)).getNecessarySize(element);
    }

    public static void serialize(ByteBuffer buffer, Object element) {
        int tag = tagOf(element);
        // The cast keeps only the low byte, which holds any tag below 256. A tag of 200 would be
        // written as -56 and read back as 200.
        buffer.put((byte) tag);
        serializerOf(tag).serialize(buffer, element);
    }

    /** A new buffer holding the tagged element, ready to be read. */
    public static ByteBuffer serialize(Object element) {
        // The size is exact, so after serialize the buffer is full, and flip sets its limit there
        // and its position to 0.
        ByteBuffer buffer = ByteBuffer.allocate(getNecessarySize(element));
        serialize(buffer, element);
        return buffer.flip();
    }

    public static Object deserialize(ByteBuffer buffer) {
        // Masking with 0xFF turns the signed byte into a value from 0 to 255, so only the upper
        // bound needs checking.
        int tag = buffer.get() & 0xFF;
        if (tag >= ENTRIES.size()) throw new IllegalArgumentException("Unknown type tag " + tag);
        // The serializer reads from the current position, just after the tag, and advances the
        // buffer past what it consumes.
        return ENTRIES.get(tag).serializer().deserialize(buffer);
    }
}
