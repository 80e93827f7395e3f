/*
 * Keeps loaded chunks in a hash map keyed by packed chunk coordinates and routes block reads and
 * writes to the chunk covering each X/Z. Reads of unloaded areas return air without creating
 * anything, while writes create the chunk on demand. ensureLoadedAround creates empty chunks in a
 * square around a position and returns the keys it covered.
 */
package de.alvovik.mertcraft.shared.world;

import de.alvovik.mertcraft.shared.block.Block;
import de.alvovik.mertcraft.shared.block.BlockRegistry;
import de.alvovik.mertcraft.shared.block.BlockType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

public class World {
	@Getter
	private final long seed;
	private final Map<Long, Chunk> chunks = new HashMap<>();

	public World(long seed) {
		this.seed = seed;
	}

	// Stelle sicher, dass rund um (px,pz) alle benötigten Chunks existieren.
	// radiusCols: (2*radiusCols+1)^2 Chunks werden berücksichtigt.
	public Set<Long> ensureLoadedAround(float px, float pz, int radiusCols) {
		// Flooring before the int cast sends px=-0.5 to block -1 and chunk -1, whereas a bare cast
		// would give 0.
		int cxCenter = ChunkPos.toChunkX((int) Math.floor(px));
		int czCenter = ChunkPos.toChunkZ((int) Math.floor(pz));
		Set<Long> touched = new HashSet<>();
		for (int dz = -radiusCols; dz <= radiusCols; dz++) {
			for (int dx = -radiusCols; dx <= radiusCols; dx++) {
				int cx = cxCenter + dx;
				int cz = czCenter + dz;
				long key = ChunkPos.toChunkKey(cx, cz);
				touched.add(key);

				// Chunks created here are empty, and nothing in this method fills them with
				// terrain.
				if (getChunk(cx, cz) == null) {
					getOrCreateChunk(cx, cz);
				}
			}
		}
		// With radiusCols=2 the set holds 25 keys, whether or not those chunks were new.
		return touched;
	}

	protected long chunkKey(int cx, int cz) {
		// This uses the same packing as ChunkPos.toChunkKey, so keys from either method match.
		return (((long) cx) << 32) ^ (cz & 0xFFFFFFFFL);
	}

	public Chunk getOrCreateChunk(int cx, int cz) {
		long key = chunkKey(cx, cz);
		Chunk chunk = chunks.get(key);
		if (chunk == null) {
			chunk = new Chunk(cx, cz);
			chunks.put(key, chunk);
		}
		return chunk;
	}

	public Chunk getChunk(int cx, int cz) {
		long key = chunkKey(cx, cz);
		return chunks.get(key);
	}


	// gibt gepackten Block oder Luft, wenn nichts
	public short getBlock(int x, int y, int z) {
		int cx = ChunkPos.toChunkX(x);
		int cz = ChunkPos.toChunkZ(z);
		Chunk chunk = this.getChunk(cx, cz);
		return chunk == null ? Block.AIR_PACKED : chunk.getBlock(x, y, z);
	}

	// Setzt gepackten Block, legt den Chunk bei Bedarf an
	public void setBlock(int x, int y, int z, short packed) {
		final int cx = ChunkPos.toChunkX(x);
		final int cz = ChunkPos.toChunkZ(z);
		this.getOrCreateChunk(cx, cz).setBlock(x, y, z, packed);
	}

	public boolean isSolid(int x, int y, int z) {
		final short packed = this.getBlock(x, y, z);
		final BlockType block = BlockRegistry.byId(Block.type(packed));
		// A type id the registry does not know counts as not solid.
		return block != null && block.solid;
	}
}
