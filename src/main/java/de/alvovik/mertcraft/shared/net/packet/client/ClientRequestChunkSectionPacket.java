/*
 * Requests one chunk section identified by cx, cz and sy. These are encoded as three ints in that
 * order, a fixed 4 * 3 = 12 bytes.
 */
package de.alvovik.mertcraft.shared.net.packet.client;

import de.alvovik.mertcraft.shared.serialize.ISerializer;

import java.nio.ByteBuffer;

import lombok.AllArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@ToString
public class ClientRequestChunkSectionPacket {

    /**
     * The declaration order cx, cz, sy is also the wire order, and Lombok's all-args constructor
     * takes its parameters in that order.
     */
    public int cx, cz, sy;

    public static final class Serializer implements ISerializer<ClientRequestChunkSectionPacket> {
        @Override
        public int getNecessarySize(ClientRequestChunkSectionPacket element) {
            return 4 * 3;
        }

        @Override
        public void serialize(ByteBuffer buffer, ClientRequestChunkSectionPacket element) {
            buffer.putInt(element.cx);
            buffer.putInt(element.cz);
            buffer.putInt(element.sy);
        }

        @Override
        public ClientRequestChunkSectionPacket deserialize(ByteBuffer buffer) {
            // Reads in cx, cz, sy order to match serialize. Reordering the fields would shift the
            // constructor parameters and break the mapping.
            return new ClientRequestChunkSectionPacket(
                    buffer.getInt(),
                    buffer.getInt(),
                    buffer.getInt()
            );
        }
    }
}
