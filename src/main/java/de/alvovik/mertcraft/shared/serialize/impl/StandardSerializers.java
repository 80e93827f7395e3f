/*
 * Provides two stateless ISerializer instances, one for strings and one for UUIDs, that write to
 * and read from a ByteBuffer. getNecessarySize reports how many bytes serialize will write, so a
 * caller can size the buffer before writing.
 */
package de.alvovik.mertcraft.shared.serialize.impl;

import de.alvovik.mertcraft.shared.serialize.BinaryIO;
import de.alvovik.mertcraft.shared.serialize.ISerializer;

import java.nio.ByteBuffer;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class StandardSerializers {

    public static final ISerializer<String> STRING = new ISerializer<>() {

        @Override
        public int getNecessarySize(final String element) {
            // The result is one length byte plus the encoded bytes, so a string that encodes to
            // three bytes needs 4.
            return 1 + element.getBytes(BinaryIO.CHARSET).length;
        }

        @Override
        public void serialize(final ByteBuffer buffer, final String element) {
            final byte[] bytes = element.getBytes(BinaryIO.CHARSET);
            // The length goes into a single byte, and deserialize reads it back unsigned as 0 to
            // 255.
            buffer.put((byte) bytes.length);
            buffer.put(bytes);
        }

        @Override
        public String deserialize(final ByteBuffer buffer) {
            // Längenbyte ohne Vorzeichen lesen
            final int len = buffer.get() & 0xFF;
            final byte[] bytes = new byte[len];
            buffer.get(bytes);
            return new String(bytes, BinaryIO.CHARSET);
        }
    };

    public static final ISerializer<UUID> UUID = new ISerializer<>() {

        @Override
        public int getNecessarySize(final UUID element) {
            return 16;
        }

        @Override
        public void serialize(final ByteBuffer buffer, final UUID element) {
            buffer.putLong(element.getMostSignificantBits());
            buffer.putLong(element.getLeastSignificantBits());
        }

        @Override
        public UUID deserialize(ByteBuffer buffer) {
            // Java evaluates arguments left to right, so the first long read becomes the most
            // significant half, matching the write order.
            return new UUID(buffer.getLong(), buffer.getLong());
        }
    };

}
