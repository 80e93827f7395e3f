/*
 * Carries one UUID. Size, write and read all go through the standard UUID serializer, so the wire
 * form is that encoding alone.
 */
package de.alvovik.mertcraft.shared.net.packet.server;

import de.alvovik.mertcraft.shared.serialize.ISerializer;
import de.alvovik.mertcraft.shared.serialize.impl.StandardSerializers;

import java.nio.ByteBuffer;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.ToString;

@ToString
@AllArgsConstructor
public class ServerPlayerQuitPacked {
    public UUID id;

    public static final class Serializer implements ISerializer<ServerPlayerQuitPacked> {
        @Override
        public int getNecessarySize(ServerPlayerQuitPacked element) {
            // No bytes are added beyond the UUID encoding.
            return StandardSerializers.UUID.getNecessarySize(element.id);
        }

        @Override
        public void serialize(ByteBuffer buffer, ServerPlayerQuitPacked element) {
            StandardSerializers.UUID.serialize(buffer, element.id);
        }

        @Override
        public ServerPlayerQuitPacked deserialize(ByteBuffer buffer) {
            // Consumes exactly the UUID bytes that serialize wrote.
            return new ServerPlayerQuitPacked(
                    StandardSerializers.UUID.deserialize(buffer)
            );
        }
    }
}
