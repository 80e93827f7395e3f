/*
 * Carries a block change at integer coordinates x, y, z with a short block value. Its nested
 * serializer writes these as a fixed-size record in field order and reads them back in the same
 * order.
 */
package de.alvovik.mertcraft.shared.net.packet;

import de.alvovik.mertcraft.shared.serialize.ISerializer;

import java.nio.ByteBuffer;

import lombok.AllArgsConstructor;
import lombok.ToString;

@ToString
@AllArgsConstructor
public class ChangeBlockPacket {

    public int x, y, z;
    public short block;

    public static final class Serializer implements ISerializer<ChangeBlockPacket> {
        @Override
        public int getNecessarySize(ChangeBlockPacket element) {
            // Three 4-byte ints plus one 2-byte short: 4 * 3 + 2 = 14 bytes, whatever the field
            // values.
            return 4 * 3 + 2;
        }

        @Override
        public void serialize(ByteBuffer buffer, ChangeBlockPacket element) {
            buffer.putInt(element.x);
            buffer.putInt(element.y);
            buffer.putInt(element.z);
            buffer.putShort(element.block);
        }

        @Override
        public ChangeBlockPacket deserialize(ByteBuffer buffer) {
            // The getters run in the same order serialize wrote the fields; changing the order in
            // only one method would silently scramble coordinates and block.
            return new ChangeBlockPacket(
                    buffer.getInt(),
                    buffer.getInt(),
                    buffer.getInt(),
                    buffer.getShort()
            );
        }
    }
}
