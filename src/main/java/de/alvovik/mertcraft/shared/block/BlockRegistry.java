/*
 * Fixed table of the six block types, looked up by the id held in a packed block's high byte. Each
 * type's id must equal its index in TYPES, because byId indexes the array directly.
 */
package de.alvovik.mertcraft.shared.block;

public final class BlockRegistry {
    public static final BlockType AIR = new BlockType((short) 0, "air", false, false);
    public static final BlockType STONE = new BlockType((short) 1, "stone", true, true);
    public static final BlockType DIRT = new BlockType((short) 2, "dirt", true, true);
    public static final BlockType GRASS = new BlockType((short) 3, "grass", true, true);
    public static final BlockType OAK_LOG = new BlockType((short) 4, "oak_log", true, true);
    public static final BlockType OAK_LEAVES = new BlockType((short) 5, "oak_leaves", true, true);

    /** Indexed by id. */
    private static final BlockType[] TYPES = { AIR, STONE, DIRT, GRASS, OAK_LOG, OAK_LEAVES };

    private BlockRegistry() {}

    /** Returns null for an unknown id. */
    public static BlockType byId(short id) {
        // Block.type yields 0 to 255, so ids 6 to 255 land here and return null, just as negative
        // ids do.
        return id >= 0 && id < TYPES.length ? TYPES[id] : null;
    }

    public static int maxId() {
        // The highest registered id, which is 5 with the current table.
        return TYPES.length - 1;
    }

    public static BlockType unpack(short packed) {
        return byId(Block.type(packed));
    }
}
