/*
 * Wraps a single UUID. Its serializer hands size, write and read entirely to the shared UUID
 * serializer, so the wire form is exactly that serializer's encoding with nothing added.
 */
package de.alvovik.mertcraft.shared.net.packet.client;

import de.alvovik.mertcraft.shared.serialize.ISerializer;
import de.alvovik.mertcraft.shared.serialize.impl.StandardSerializers;

import java.nio.ByteBuffer;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@ToString
public class ClientInteractPacket {

    public UUID id;

    public static final class Serialize implements ISerializer<ClientInteractPacket> {
        @Override
        public int getNecessarySize(ClientInteractPacket element) {
            return StandardSerializers.UUID.getNecessarySize(element.id);
        }

        @Override
        public void serialize(ByteBuffer buffer, ClientInteractPacket element) {
            StandardSerializers.UUID.serialize(buffer, element.id);
        }

        @Override
        public ClientInteractPacket deserialize(ByteBuffer buffer) {
            // The one-argument constructor takes the value read straight from the buffer,
            // consuming the same bytes that serialize wrote.
            return new ClientInteractPacket(
                    StandardSerializers.UUID.deserialize(buffer)
            );
        }
    }
}
