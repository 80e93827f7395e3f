/*
 * Fills a chunk column with terrain from a seeded height function. Two fractal value-noise fields
 * set the surface height, with stone below a three-block dirt layer and grass on top. Noise
 * depends only on the seed and coordinates, but trees draw from one shared Random, so which
 * columns get trees depends on the order in which columns are generated.
 */
package de.alvovik.mertcraft.shared.world;

import de.alvovik.mertcraft.shared.block.Block;
import de.alvovik.mertcraft.shared.block.BlockRegistry;
import de.alvovik.mertcraft.shared.log.Log;

import java.util.Random;

public final class WorldGenerator {
	private final long seed;
	private final int baseHeight = 48; // Grundhöhe
	private final int hillAmp = 18; // Amplitude für große Hügel
	private final int ridgeAmp = 10; // Amplitude für scharfe Kämme
	private final float freqHills = 1f / 64f; // größere Strukturen
	private final float freqRidge = 1f / 32f; // feinere Details
	private final int dirtDepth = 3;
	private final Random random;

	public WorldGenerator(final long seed) {
		this.seed = seed;
		this.random = new Random(seed);
	}

	public void generateColumn(final World world, final Chunk chunk) {
		Log.debug("WorldGenerator", "Building " + chunk.cz + ";" + chunk.cx );
		final int wx0 = chunk.cx * WorldConfig.CHUNK_SIZE_X;
		final int wz0 = chunk.cz * WorldConfig.CHUNK_SIZE_Z;

		for (int lz = 0; lz < WorldConfig.CHUNK_SIZE_Z; lz++) {
			final int wz = wz0 + lz;
			for (int lx = 0; lx < WorldConfig.CHUNK_SIZE_X; lx++) {
				final int wx = wx0 + lx;

				// Höhe bestimmen
				final float nHills = fbm2(wx * freqHills, wz * freqHills, 5, 2.0f, 0.5f);
				// Three octaves span about -1.75 to 1.75, so nRidge runs from 1 down to about
				// -0.75 and peaks where the noise crosses zero.
				final float nRidge = 1f - Math.abs(fbm2(wx * freqRidge, wz * freqRidge, 3, 2.0f, 0.5f));
				// Kombination: Hügel + Kämme
				int h = baseHeight + Math.round(nHills * hillAmp) + Math.round(nRidge * ridgeAmp);
				// With nHills=0.5 and nRidge=0.8, h = 48 + 9 + 8 = 65, and the two clamps keep h
				// within 1..126.
				if (h < WorldConfig.WORLD_MIN_Y + 1) {
					h = WorldConfig.WORLD_MIN_Y + 1;
				}
				if (h > WorldConfig.WORLD_MAX_Y - 2) {
					h = WorldConfig.WORLD_MAX_Y - 2; // oben etwas Platz
				}

				// Stein unter Dirt
				for (int y = WorldConfig.WORLD_MIN_Y; y < h - dirtDepth; y++) {
					// With h=65 this loop fills y 0..61 with stone, the next loop fills 62..64
					// with dirt, and grass lands on 65.
					chunk.setBlock(wx, y, wz, Block.pack(BlockRegistry.STONE.id, (byte) 0));
				}
				// Dirt-Schicht
				for (int y = Math.max(WorldConfig.WORLD_MIN_Y, h - dirtDepth); y < h; y++) {
					chunk.setBlock(wx, y, wz, Block.pack(BlockRegistry.DIRT.id, (byte) 0));
				}
				// Grasoberseite
				chunk.setBlock(wx, h, wz, Block.pack(BlockRegistry.GRASS.id, (byte) 0));

				// About one column in a hundred gets a tree, and its trunk overwrites the grass at
				// h and rises to h+4.
				if (this.random.nextFloat() <= 0.01f) { // Haeufigkeit
					final var log = Block.pack(BlockRegistry.OAK_LOG.id, (byte) 0);
					chunk.setBlock(wx, h, wz, log);
					chunk.setBlock(wx, h + 1, wz, log);
					chunk.setBlock(wx, h + 2, wz, log);
					chunk.setBlock(wx, h + 3, wz, log);
					chunk.setBlock(wx, h + 4, wz, log);

					// Blaetter (zwei 3x3-Lagen)
					final var leaves = Block.pack(BlockRegistry.OAK_LEAVES.id, (byte) 0);
					int trunkTopY = h + 4;
					// Leaves at the chunk edge reach into neighbouring X/Z, so they are set through
					// the world, which puts them into the neighbouring chunk.
					for (int leafX = wx - 1; leafX <= wx + 1; leafX++) {
						for (int leafZ = wz - 1; leafZ <= wz + 1; leafZ++) {
							world.setBlock(leafX, trunkTopY + 1, leafZ, leaves);
							world.setBlock(leafX, trunkTopY + 2, leafZ, leaves);
						}
					}
					// Kuppel
					chunk.setBlock(wx, trunkTopY + 3, wz, leaves);
					// Four arms stick out two blocks at the first leaf layer. When h is near 126,
					// trunk and leaves pass WORLD_MAX_Y, and Chunk.setBlock drops those blocks.
					world.setBlock(wx + 2, trunkTopY + 1, wz, leaves);
					world.setBlock(wx - 2, trunkTopY + 1, wz, leaves);
					world.setBlock(wx, trunkTopY + 1, wz + 2, leaves);
					world.setBlock(wx, trunkTopY + 1, wz - 2, leaves);
				}
			}
		}
	}

	/**
	 * Each octave doubles the frequency and halves the amplitude with the arguments used here, so
	 * five octaves weigh 1, 0.5, 0.25, 0.125 and 0.0625 and stay within about ±1.94.
	 */
	private float fbm2(float x, float y, int octaves, float lacunarity, float gain) {
		float sum = 0f, amp = 1f, freq = 1f;
		for (int i = 0; i < octaves; i++) {
			sum += amp * valueNoise2D(x * freq, y * freq);
			freq *= lacunarity;
			amp *= gain;
		}
		return sum;
	}

	/**
	 * Blends hashed values at the four surrounding lattice corners bilinearly, with fade easing tx
	 * and ty so there are no creases at cell edges.
	 */
	private float valueNoise2D(float x, float y) {
		int x0 = fastFloor(x), y0 = fastFloor(y);
		int x1 = x0 + 1, y1 = y0 + 1;
		float tx = x - x0, ty = y - y0;

		float v00 = hash2f(x0, y0);
		float v10 = hash2f(x1, y0);
		float v01 = hash2f(x0, y1);
		float v11 = hash2f(x1, y1);

		float sx = fade(tx), sy = fade(ty);
		float ix0 = lerp(v00, v10, sx);
		float ix1 = lerp(v01, v11, sx);
		return lerp(ix0, ix1, sy);
	}

	/**
	 * Truncation rounds negatives toward zero, so one is subtracted: -0.3 gives -1, and an exact
	 * -2.0 gives -3 with tx = 1, which still lands on the corner value at -2.
	 */
	private int fastFloor(float f) { return f >= 0 ? (int) f : (int) f - 1; }
	private float fade(float t) { return t * t * (3 - 2 * t); }
	private float lerp(float a, float b, float t) { return a + t * (b - a); }

	// Pseudozufallswert in [-1,1) aus Gitterkoordinaten und Seed
	private float hash2f(int x, int y) {
		long h = seed ^ (x * 7146057691288625177L) ^ (y * 0x9E3779B97F4A7C15L);
		h ^= (h >>> 33);
		h *= 0xff51afd7ed558ccdL;
		h ^= (h >>> 33);
		h *= 0xc4ceb9fe1a85ec53L;
		h ^= (h >>> 33);
		// Xor-shift and multiply rounds mix the bits, and the low 32 bits divided by 2^31-1 map to
		// about -1..1.
		return (h & 0xffffffffL) / (float) 0x7fffffff - 1f;
	}
}
