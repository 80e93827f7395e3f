/*
 * Holds a UUID and a name string and encodes them back to back, UUID first, through the shared
 * standard serializers. The total size is the sum of the two parts.
 */
package de.alvovik.mertcraft.shared.net.packet.client;

import de.alvovik.mertcraft.shared.serialize.ISerializer;
import de.alvovik.mertcraft.shared.serialize.impl.StandardSerializers;

import java.nio.ByteBuffer;
import java.util.UUID;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ClientJoinPacket {

    public UUID id;
    public String name;

    public static final class Serializer implements ISerializer<ClientJoinPacket> {
        @Override
        public int getNecessarySize(ClientJoinPacket element) {
            // The name's share of the size depends on the string, so the size is computed for each
            // element, unlike the fixed-size packets.
            return StandardSerializers.UUID.getNecessarySize(element.id)
                    + StandardSerializers.STRING.getNecessarySize(element.name);
        }

        @Override
        public void serialize(ByteBuffer buffer, ClientJoinPacket element) {
            StandardSerializers.UUID.serialize(buffer, element.id);
            StandardSerializers.STRING.serialize(buffer, element.name);
        }

        /**
         * Java evaluates arguments left to right, so the UUID is read before the string, matching
         * the write order in serialize.
         */
        @Override
        public ClientJoinPacket deserialize(ByteBuffer buffer) {
            return new ClientJoinPacket(
                    StandardSerializers.UUID.deserialize(buffer),
                    StandardSerializers.STRING.deserialize(buffer)
            );
        }
    }
}
