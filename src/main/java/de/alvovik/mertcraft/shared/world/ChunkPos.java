/*
 * Converts world X/Z into chunk and in-chunk coordinates, and packs a chunk coordinate pair into
 * one long key and back.
 */
package de.alvovik.mertcraft.shared.world;

public final class ChunkPos {
	public static int toChunkX(int wx) {
		// floorDiv and floorMod round toward negative infinity, so wx=-1 gives chunk -1 and local
		// 15.
		return Math.floorDiv(wx, WorldConfig.CHUNK_SIZE_X);
	}

	public static int toChunkZ(int wz) {
		return Math.floorDiv(wz, WorldConfig.CHUNK_SIZE_Z);
	}

	public static int localX(int wx) {
		return Math.floorMod(wx, WorldConfig.CHUNK_SIZE_X);
	}

	public static int localZ(int wz) {
		return Math.floorMod(wz, WorldConfig.CHUNK_SIZE_Z);
	}

	public static long toChunkKey(int cx, int cz) {
		// cx goes in the high 32 bits, and the mask stops a negative cz from sign-extending over
		// them.
		return (((long) cx) << 32) ^ (cz & 0xFFFFFFFFL);
	}

	public static int getChunkKeyX(long key) {
		return (int) (key >> 32);
	}

	public static int getChunkKeyZ(long key) {
		return (int) key;
	}
}
