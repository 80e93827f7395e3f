/*
 * Splits a world Y into a section index and an in-section offset measured from WORLD_MIN_Y, so
 * wy=37 gives section 2 and offset 5.
 */
package de.alvovik.mertcraft.shared.world;

public final class SectionPos {
	public static int toSectionY(int wy) {
		return Math.floorDiv(wy - WorldConfig.WORLD_MIN_Y, WorldConfig.SECTION_SIZE_Y);
	}

	public static int localY(int wy) {
		return Math.floorMod(wy - WorldConfig.WORLD_MIN_Y, WorldConfig.SECTION_SIZE_Y);
	}
}
