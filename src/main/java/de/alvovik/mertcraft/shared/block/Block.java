package de.alvovik.mertcraft.shared.block;

/**
 * A block in the world is a packed short: the type id in the high byte, a byte of extra data in
 * the low byte.
 */
public final class Block {
    public static final short AIR_ID = 0;
    public static final short AIR_PACKED = pack(AIR_ID, (byte) 0);

    private Block() {}

    public static short pack(short id, byte data) {
        // Only the low eight bits of the id are kept, so ids run from 0 to 255. For example, id 3
        // with data 7 packs to 0x0307.
        return (short) ((id & 0xFF) << 8 | (data & 0xFF));
    }

    public static short type(short packed) {
        return (short) ((packed >> 8) & 0xFF);
    }

    public static boolean isAir(short packed) {
        return type(packed) == AIR_ID;
    }
}
