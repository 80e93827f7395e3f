/*
 * Holds one world column as an array of vertical sections. A section is created only when a
 * non-air block is written into it, and it is dropped again once it is all air. Absent sections
 * and heights outside the column read as air.
 */
package de.alvovik.mertcraft.shared.world;

import de.alvovik.mertcraft.shared.block.Block;

public final class Chunk {
	public final int cx, cz; // Chunk-Koordinaten
	private final ChunkSection[] sections;

	public Chunk(int cx, int cz) {
		this.cx = cx;
		this.cz = cz;
		// Slots start out null, and a null slot means that section is entirely air.
		sections = new ChunkSection[WorldConfig.SECTIONS_PER_COLUMN];
	}

	public ChunkSection getSectionByWorldY(int wy) {
		int sy = SectionPos.toSectionY(wy);
		return getSection(sy);
	}

	public ChunkSection getSection(int sy) {
		return sections[sy];
	}

	public ChunkSection getOrCreateSection(int sy) {
		if (sy < 0 || sy >= sections.length) {
			return null;
		}

		ChunkSection section = sections[sy];
		if (section == null) {
			section = new ChunkSection();
			sections[sy] = section;
		}
		return section;
	}

	// gibt gepackten Block oder Luft, wenn nichts
	public short getBlock(int wx, int wy, int wz) {
		int lx = ChunkPos.localX(wx); // 0..15
		int lz = ChunkPos.localZ(wz); // 0..15
		int sy = SectionPos.toSectionY(wy);
		// This is the offset of wy inside its section, so wy=37 gives sy=2 and ly=5.
		int ly = wy - sy * WorldConfig.SECTION_SIZE_Y; // 0..15

		// A height outside the column reads as air instead of indexing past the array.
		ChunkSection sec = (sy >= 0 && sy < sections.length) ? sections[sy] : null;
		if (sec == null)
			return Block.AIR_PACKED;
		return sec.get(lx, ly, lz);
	}

	// Setzt gepackten Block; außerhalb der Welthöhe wird ignoriert
	public void setBlock(int wx, int wy, int wz, short packed) {
		if (wy < WorldConfig.WORLD_MIN_Y || wy >= WorldConfig.WORLD_MAX_Y)
			return;

		int lx = ChunkPos.localX(wx); // 0..15
		int lz = ChunkPos.localZ(wz); // 0..15
		int sy = SectionPos.toSectionY(wy);
		int ly = wy - sy * WorldConfig.SECTION_SIZE_Y; // 0..15

		// wy was range-checked above, so sy is a valid index here.
		ChunkSection sec = sections[sy];
		if (sec == null) {
			// Writing air into a missing section does nothing, so no empty section is allocated.
			if (Block.isAir(packed)) {
				return;
			}
			sections[sy] = sec = new ChunkSection();
		}
		sec.set(lx, ly, lz, packed);
		// Once the last non-air block is cleared, the slot goes back to null, which keeps
		// isEmptySection accurate.
		if (sec.isEmptyAir()) {
			sections[sy] = null; // leere Section freigeben
		}

	}

	public boolean isEmptySection(int sy) {
		return sections[sy] == null;
	}
}
