/*
 * Stores a 16×16×16 cube of packed block values and keeps a running count of non-air blocks. Chunk
 * reads that count through isEmptyAir to decide when to release the section.
 */
package de.alvovik.mertcraft.shared.world;

import de.alvovik.mertcraft.shared.block.Block;

import java.util.Arrays;

import lombok.Getter;

public final class ChunkSection {

	public static final int SIZE = 16; // jeweils für X, Y und Z
	public static final int STRIDE_X = 1;
	public static final int STRIDE_Z = SIZE; // 16
	public static final int STRIDE_Y = SIZE * SIZE; // 256

	@Getter
	private short[] blocks;
	private int nonAirCount = 0;

	public ChunkSection() {
		this.blocks = new short[SIZE * SIZE * SIZE];
		Arrays.fill(this.blocks, Block.AIR_PACKED);
	}

	/**
	 * Keeps the given array as storage and recounts non-air blocks, because the incremental count
	 * kept by set does not cover a bulk replacement.
	 */
	public void setData(final short[] blocks) {
		this.blocks = blocks;
		this.nonAirCount = 0;

		for (final short block : blocks) {
			if (!Block.isAir(block)) {
				this.nonAirCount++;
			}
		}
	}

	public short get(int lx, int ly, int lz) {
		return this.blocks[index(lx, ly, lz)];
	}

	public void set(int lx, int ly, int lz, short packed) {
		final int i = index(lx, ly, lz);
		final short prev = this.blocks[i];
		// Returning early on an unchanged value keeps the count still. Otherwise air to solid adds
		// one, solid to air subtracts one, and solid to solid cancels out.
		if (prev == packed) {
			return;
		}
		if (!Block.isAir(prev)) {
			this.nonAirCount--;
		}
		if (!Block.isAir(packed)) {
			this.nonAirCount++;
		}
		this.blocks[i] = packed;
	}

	public boolean isEmptyAir() {
		return this.nonAirCount == 0;
	}

	// y*256 + z*16 + x
	private static int index(int lx, int ly, int lz) { return ly * STRIDE_Y + lz * STRIDE_Z + lx * STRIDE_X; }

}
