/*
 * Checks BinarySerializer and PacketRegister. Each packet type and a Player are serialized,
 * measured, deserialized and compared field by field through reflection. A PacketRegister passes a
 * packet only to the reader registered for its class and drops packets of other classes.
 */
package de.alvovik.mertcraft.shared.serialize;

import static org.junit.jupiter.api.Assertions.*;

import de.alvovik.mertcraft.shared.entity.Player;
import de.alvovik.mertcraft.shared.net.packet.ChangeBlockPacket;
import de.alvovik.mertcraft.shared.net.packet.PacketRegister;
import de.alvovik.mertcraft.shared.net.packet.client.ClientInteractPacket;
import de.alvovik.mertcraft.shared.net.packet.client.ClientJoinPacket;
import de.alvovik.mertcraft.shared.net.packet.client.ClientMovePacket;
import de.alvovik.mertcraft.shared.net.packet.client.ClientRequestChunkSectionPacket;
import de.alvovik.mertcraft.shared.net.packet.server.ServerLoginPlayerPacket;
import de.alvovik.mertcraft.shared.net.packet.server.ServerPlayerJoinedPacket;
import de.alvovik.mertcraft.shared.net.packet.server.ServerPlayerQuitPacked;
import de.alvovik.mertcraft.shared.net.packet.server.ServerSendChunkSectionPacket;
import de.alvovik.mertcraft.shared.net.packet.server.ServerWorldLoadStatePacket;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class BinarySerializerTest {

    @Test
    void everyPacketSurvivesARoundTrip() throws Exception {
        UUID id = UUID.randomUUID();
        short[] blocks = new short[16 * 16 * 16];
        // i * 7 cast to short wraps past 32767, so the array holds negatives too. For example, i =
        // 4682 gives 32774, which is stored as -32762.
        for (int i = 0; i < blocks.length; i++) blocks[i] = (short) (i * 7);
        List<Object> packets = List.of(
                new ChangeBlockPacket(-3, 70, 12, (short) 0x0301),
                new ClientInteractPacket(id),
                new ClientJoinPacket(id, "Grüße"),
                new ClientMovePacket(id, 1.5f, 60f, -2.25f, 90f, -10f, 0.1f, -3f, 0.2f),
                new ClientRequestChunkSectionPacket(-1, 4, 7),
                new ServerLoginPlayerPacket(0.5f, 62.9f, -0.5f, 1334L),
                new ServerPlayerJoinedPacket(new Player(id, "Alex", 1f, 2f, 3f)),
                new ServerPlayerQuitPacked(id),
                new ServerSendChunkSectionPacket(2, -5, 3, blocks, false),
                new ServerSendChunkSectionPacket(2, -5, 4, null, true),
                new ServerWorldLoadStatePacket(true),
                new Player(id, "Steve", -8f, 40f, 8f));

        for (Object packet : packets) {
            ByteBuffer bytes = BinarySerializer.serialize(packet);
            // getNecessarySize must predict the byte count exactly, or buffers sized by it would
            // be wrong.
            assertEquals(BinarySerializer.getNecessarySize(packet), bytes.remaining(), packet.getClass().getName());
            Object back = BinarySerializer.deserialize(bytes);
            // Deserializing must consume every byte that serialize wrote.
            assertEquals(0, bytes.remaining(), packet.getClass().getName());
            assertEquals(fields(packet), fields(back), packet.getClass().getName());
        }
    }

    @Test
    void packetRegisterHandsAPacketToTheReaderOfItsClass() {
        List<Object> changes = new ArrayList<>(), quits = new ArrayList<>();
        PacketRegister register = new PacketRegister()
                .register(ChangeBlockPacket.class, (connection, packet) -> changes.add(packet))
                .register(ServerPlayerQuitPacked.class, (connection, packet) -> quits.add(packet));

        // No connection is passed, because these readers only collect the packet.
        register.onReceive(null, BinarySerializer.serialize(new ChangeBlockPacket(1, 2, 3, (short) 4)));
        assertEquals(1, changes.size());
        assertEquals(0, quits.size());
        assertEquals(4, ((ChangeBlockPacket) changes.get(0)).block);

        // A packet whose class has no reader is dropped.
        register.onReceive(null, BinarySerializer.serialize(new ServerWorldLoadStatePacket(false)));
        // The total stays 1: the world load packet had no reader, reached neither list and raised
        // no exception.
        assertEquals(1, changes.size() + quits.size());
    }

    /** The values of an object's fields, nested objects and arrays compared by their contents. */
    private static List<Object> fields(Object o) throws IllegalAccessException {
        // Reads only the fields declared by the object's own class and skips statics. short[] is
        // compared as text because arrays are equal only to themselves, and a nested Player is
        // compared through its own fields. Any other value is compared with equals.
        List<Object> values = new ArrayList<>();
        for (Field field : o.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            Object value = field.get(o);
            if (value instanceof short[] array) values.add(Arrays.toString(array));
            else if (value instanceof Player player) values.add(fields(player));
            else values.add(value);
        }
        return values;
    }
}
