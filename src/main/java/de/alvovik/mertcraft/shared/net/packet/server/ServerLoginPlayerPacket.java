/*
 * Carries three float coordinates and a long seed, written as x, y, z and then seed, as a
 * fixed-size record.
 */
package de.alvovik.mertcraft.shared.net.packet.server;

import de.alvovik.mertcraft.shared.serialize.ISerializer;

import java.nio.ByteBuffer;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ServerLoginPlayerPacket {
    public float x, y, z;
    public long seed;

    public static final class Serializer implements ISerializer<ServerLoginPlayerPacket> {
        @Override
        public int getNecessarySize(ServerLoginPlayerPacket element) {
            // Three 4-byte floats plus one 8-byte long: 12 + 8 = 20 bytes.
            return 4*3 + 8;
        }

        @Override
        public void serialize(ByteBuffer buffer, ServerLoginPlayerPacket element) {
            buffer.putFloat(element.x);
            buffer.putFloat(element.y);
            buffer.putFloat(element.z);
            buffer.putLong(element.seed);
        }

        @Override
        public ServerLoginPlayerPacket deserialize(ByteBuffer buffer) {
            // The getter order mirrors serialize. Lombok's constructor takes x, y, z, seed in
            // declaration order, so the float and long reads land in the right fields.
            return new ServerLoginPlayerPacket(
                    buffer.getFloat(),
                    buffer.getFloat(),
                    buffer.getFloat(),
                    buffer.getLong()
            );
        }
    }
}
