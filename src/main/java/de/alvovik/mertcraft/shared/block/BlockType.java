package de.alvovik.mertcraft.shared.block;

import lombok.AllArgsConstructor;
import lombok.ToString;

/**
 * One kind of block; the name is the key of block_textures.json and block_colors.json.
 */
@AllArgsConstructor
@ToString
public final class BlockType {
    /**
     * Block.pack keeps only one byte of it, so only ids 0 to 255 can be stored in the world.
     */
    public final short id;
    public final String name;
    public final boolean solid;
    public final boolean opaque;
}
