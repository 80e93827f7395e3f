/*
 * Holds a player's identity, position, velocity and view angles, and turns the identity and
 * position into bytes and back. Lombok generates getters and position setters, and the constructor
 * goes through setPosition. Serializer writes the UUID, then the name, then x, y and z, and
 * deserialize reads them back in that order. Velocity and angles are not written, so a
 * deserialized player starts with them at zero.
 */
package de.alvovik.mertcraft.shared.entity;

import de.alvovik.mertcraft.shared.serialize.ISerializer;
import de.alvovik.mertcraft.shared.serialize.impl.StandardSerializers;

import java.nio.ByteBuffer;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString
public class Player {
    private final UUID id;
    private final String name;
    @Setter
    private float x, y, z;

    /**
     * These are public fields and are not part of the serialized form.
     */
    public float velX, velY, velZ;
    public float yaw, pitch;

    public Player(UUID id, String name, float x, float y, float z) {
        this.id = id;
        this.name = name;
        setPosition(x, y, z);
    }

    public void setPosition(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Writes id, name and position. */
    public static final class Serializer implements ISerializer<Player> {
        /**
         * The shared instance that BinarySerializer registers for Player.
         */
        public static final Serializer instance = new Serializer();

        @Override
        public int getNecessarySize(Player element) {
            // The UUID and name sizes come from their standard serializers, and 4 * 3 covers the
            // three position floats.
            return StandardSerializers.UUID.getNecessarySize(element.id)
                    + StandardSerializers.STRING.getNecessarySize(element.name) + 4 * 3;
        }

        @Override
        public void serialize(ByteBuffer buffer, Player element) {
            StandardSerializers.UUID.serialize(buffer, element.id);
            StandardSerializers.STRING.serialize(buffer, element.name);
            buffer.putFloat(element.x);
            buffer.putFloat(element.y);
            buffer.putFloat(element.z);
        }

        @Override
        public Player deserialize(ByteBuffer buffer) {
            // Java evaluates arguments left to right, so the reads follow the order of the writes
            // in serialize.
            return new Player(
                    StandardSerializers.UUID.deserialize(buffer),
                    StandardSerializers.STRING.deserialize(buffer),
                    buffer.getFloat(),
                    buffer.getFloat(),
                    buffer.getFloat()
            );
        }
    }
}
