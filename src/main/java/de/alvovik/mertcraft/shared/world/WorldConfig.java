/*
 * Fixes chunk and section sizes and the world height, so SECTIONS_PER_COLUMN is (128 - 0) / 16 =
 * 8.
 */
package de.alvovik.mertcraft.shared.world;

public final class WorldConfig {
	public static final int CHUNK_SIZE_X = 16;
	public static final int CHUNK_SIZE_Z = 16;
	public static final int SECTION_SIZE_Y = 16;

	public static final int WORLD_MIN_Y = 0;
	public static final int WORLD_MAX_Y = 128; // exklusiv

	public static final int SECTIONS_PER_COLUMN = (WORLD_MAX_Y - WORLD_MIN_Y) / SECTION_SIZE_Y;

	private WorldConfig() {}
}
