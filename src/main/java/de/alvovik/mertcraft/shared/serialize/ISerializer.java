package de.alvovik.mertcraft.shared.serialize;

import java.nio.ByteBuffer;

/**
 * deserialize must read exactly what serialize wrote, in the same order.
 */
public interface ISerializer<T> {
    /** The exact number of bytes serialize writes for this element. */
    int getNecessarySize(T element);

    void serialize(ByteBuffer buffer, T element);

    T deserialize(ByteBuffer buffer);
}
