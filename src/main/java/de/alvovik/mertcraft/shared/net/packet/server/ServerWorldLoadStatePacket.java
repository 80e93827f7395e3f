/*
 * Carries a single boolean start flag encoded as one byte, 1 for true and 0 for false.
 */
package de.alvovik.mertcraft.shared.net.packet.server;

import de.alvovik.mertcraft.shared.serialize.ISerializer;

import java.nio.ByteBuffer;

import lombok.AllArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@ToString
public class ServerWorldLoadStatePacket {
    public boolean start;

    public static final class Serializer implements ISerializer<ServerWorldLoadStatePacket> {
        @Override
        public int getNecessarySize(ServerWorldLoadStatePacket element) {
            // Always one byte, whatever the value.
            return 1;
        }

        @Override
        public void serialize(ByteBuffer buffer, ServerWorldLoadStatePacket element) {
            buffer.put((byte) (element.start ? 1 : 0));
        }

        @Override
        public ServerWorldLoadStatePacket deserialize(ByteBuffer buffer) {
            // Only a byte equal to 1 decodes as true; any other value, not just 0, decodes as
            // false.
            return new ServerWorldLoadStatePacket(
                    (buffer.get() == 1)
            );
        }
    }
}
