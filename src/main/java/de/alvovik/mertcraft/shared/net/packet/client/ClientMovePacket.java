/*
 * A client's movement report: its id, position, view angles and velocity. Serializer writes the
 * UUID and then eight floats in the fixed order x, y, z, yaw, pitch, velX, velY, velZ. deserialize
 * reads them back in the same order into the Lombok all-args constructor, whose parameters follow
 * the field declarations. Reordering either the fields or the writes changes what the peer reads.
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
public class ClientMovePacket {

    public UUID id;
    public float x, y, z;
    public float yaw, pitch;
    /**
     * The generated constructor's parameters follow exactly this field order.
     */
    public float velX, velY, velZ;

    public static final class Serializer implements ISerializer<ClientMovePacket> {
        @Override
        public int getNecessarySize(ClientMovePacket element) {
            // The UUID plus eight 4-byte floats.
            return StandardSerializers.UUID.getNecessarySize(element.id) + 4 * 8;
        }

        @Override
        public void serialize(ByteBuffer buffer, ClientMovePacket element) {
            StandardSerializers.UUID.serialize(buffer, element.id);
            buffer.putFloat(element.x);
            buffer.putFloat(element.y);
            buffer.putFloat(element.z);
            buffer.putFloat(element.yaw);
            buffer.putFloat(element.pitch);
            buffer.putFloat(element.velX);
            buffer.putFloat(element.velY);
            buffer.putFloat(element.velZ);
        }

        @Override
        public ClientMovePacket deserialize(ByteBuffer buffer) {
            // Arguments are evaluated left to right, so each getFloat matches the corresponding
            // write in serialize.
            return new ClientMovePacket(
                    StandardSerializers.UUID.deserialize(buffer),
                    buffer.getFloat(), buffer.getFloat(), buffer.getFloat(),
                    buffer.getFloat(), buffer.getFloat(),
                    buffer.getFloat(), buffer.getFloat(), buffer.getFloat()
            );
        }
    }
}
