/*
 * Checks how World and Chunk map coordinates to chunks, sections and cells. Sections are created
 * only for solid blocks and dropped when emptied, and heights outside the column are ignored. Also
 * checks that generating one column puts tree leaves into its neighbours and that unknown block
 * ids are not solid.
 */
package de.alvovik.mertcraft.shared.world;

import static org.junit.jupiter.api.Assertions.*;

import de.alvovik.mertcraft.shared.block.Block;
import de.alvovik.mertcraft.shared.block.BlockRegistry;

import org.junit.jupiter.api.Test;

class WorldTest {

    private static final short STONE = Block.pack(BlockRegistry.STONE.id, (byte) 0);

    @Test
    void negativeCoordinatesLandInTheirOwnChunkAndCell() {
        World world = new World(1);
        // x -1 falls into chunk -1 at cell 15. z -17 falls into chunk floorDiv(-17, 16) = -2, at
        // cell -17 + 32 = 15.
        world.setBlock(-1, 5, -17, STONE);

        Chunk chunk = world.getChunk(-1, -2);
        assertNotNull(chunk);
        assertEquals(STONE, chunk.getSection(0).get(15, 5, 15));
        assertEquals(STONE, world.getBlock(-1, 5, -17));
        assertTrue(world.isSolid(-1, 5, -17));
        assertEquals(Block.AIR_PACKED, world.getBlock(0, 5, -17));
        assertEquals(Block.AIR_PACKED, world.getBlock(-1, 5, -16));
        // The write created only its own chunk, so chunk (0, -1) does not exist.
        assertNull(world.getChunk(0, -1));
    }

    @Test
    void aSectionEmptiedBackToAirIsDropped() {
        Chunk chunk = new Chunk(0, 0);
        // Heights 40 and 41 both fall into section 2 (40 / 16 = 2).
        chunk.setBlock(3, 40, 3, STONE);
        chunk.setBlock(4, 41, 3, STONE);
        assertFalse(chunk.isEmptySection(2));

        chunk.setBlock(3, 40, 3, Block.AIR_PACKED);
        // One stone remains, so the section must stay.
        assertFalse(chunk.isEmptySection(2));
        chunk.setBlock(4, 41, 3, Block.AIR_PACKED);
        assertTrue(chunk.isEmptySection(2));

        // Air into a missing section creates none.
        chunk.setBlock(0, 100, 0, Block.AIR_PACKED);
        assertTrue(chunk.isEmptySection(6));
    }

    @Test
    void heightsOutsideTheColumnReadAsAirAndAreNotWritten() {
        Chunk chunk = new Chunk(0, 0);
        // WORLD_MAX_Y is the first height above the column and -1 the first below it, so neither
        // write creates a section.
        chunk.setBlock(1, WorldConfig.WORLD_MAX_Y, 1, STONE);
        chunk.setBlock(1, -1, 1, STONE);
        for (int sy = 0; sy < WorldConfig.SECTIONS_PER_COLUMN; sy++) assertTrue(chunk.isEmptySection(sy));

        assertEquals(Block.AIR_PACKED, chunk.getBlock(1, WorldConfig.WORLD_MAX_Y, 1));
        assertEquals(Block.AIR_PACKED, chunk.getBlock(1, -1, 1));
        // Section indices outside 0 to SECTIONS_PER_COLUMN - 1 give null rather than a new
        // section.
        assertNull(chunk.getOrCreateSection(WorldConfig.SECTIONS_PER_COLUMN));
        assertNull(chunk.getOrCreateSection(-1));
    }

    @Test
    void leavesOfATreeAtAChunkEdgeGoIntoTheNeighbourChunk() {
        short leaves = Block.pack(BlockRegistry.OAK_LEAVES.id, (byte) 0), log = Block.pack(BlockRegistry.OAK_LOG.id, (byte) 0);
        World world = new World(1);
        // Only column (0, 0) is generated, so any leaf found outside x and z 0 to 15 was written
        // into a neighbour chunk.
        new WorldGenerator(1).generateColumn(world, world.getOrCreateChunk(0, 0));

        int outside = 0;
        // Scans two blocks beyond each side of the column, at every height.
        for (int x = -2; x < 18; x++)
            for (int z = -2; z < 18; z++)
                for (int y = 0; y < WorldConfig.WORLD_MAX_Y; y++) {
                    if (world.getBlock(x, y, z) != leaves) continue;
                    if (x < 0 || x > 15 || z < 0 || z > 15) outside++;
                    // Every leaf hangs over a trunk at most two blocks away.
                    boolean trunk = false;
                    // A log must lie within two blocks across and one to three blocks below each
                    // leaf.
                    for (int dx = -2; dx <= 2; dx++)
                        for (int dz = -2; dz <= 2; dz++)
                            for (int dy = 1; dy <= 3; dy++) trunk |= world.getBlock(x + dx, y - dy, z + dz) == log;
                    assertTrue(trunk, x + " " + y + " " + z);
                }
        // With seed 1, at least one leaf has to lie outside the column.
        assertTrue(outside > 0);
    }

    @Test
    void unknownBlockIdsAreNotSolid() {
        World world = new World(1);
        // A packed type id of 200, which the test treats as unknown, must read as not solid rather
        // than fail.
        world.setBlock(2, 2, 2, Block.pack((short) 200, (byte) 0));
        assertFalse(world.isSolid(2, 2, 2));
    }
}
