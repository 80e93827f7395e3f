/*
 * Checks block packing and the block registry. Packing keeps a type and its data apart, air is
 * recognized by type whatever its data, and each id from 0 to maxId maps to a block with that id.
 */
package de.alvovik.mertcraft.shared.block;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BlockTest {

    @Test
    void packKeepsTypeAndDataApart() {
        // Data 0xFF has all bits set, so any overlap with the type bits would change the type read
        // back.
        short packed = Block.pack(BlockRegistry.OAK_LOG.id, (byte) 0xFF);
        assertEquals(BlockRegistry.OAK_LOG.id, Block.type(packed));
        assertFalse(Block.isAir(packed));
        assertSame(BlockRegistry.OAK_LOG, BlockRegistry.unpack(packed));

        short airWithData = Block.pack(Block.AIR_ID, (byte) 3);
        assertTrue(Block.isAir(airWithData));
        // isAir tests the type alone, yet the packed value differs from AIR_PACKED. A direct
        // comparison with AIR_PACKED would therefore miss air that carries data.
        assertNotEquals(Block.AIR_PACKED, airWithData);
    }

    @Test
    void registryKnowsOnlyItsIds() {
        // Walks every id from 0 to maxId, so the ids must run without gaps.
        for (short id = 0; id <= BlockRegistry.maxId(); id++)
            assertEquals(id, BlockRegistry.byId(id).id);
        assertNull(BlockRegistry.byId((short) (BlockRegistry.maxId() + 1)));
        assertFalse(BlockRegistry.AIR.solid || BlockRegistry.AIR.opaque);
    }
}
