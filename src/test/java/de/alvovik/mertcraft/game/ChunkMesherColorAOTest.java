/*
 * Each test builds the mesh for section 0 of chunk (0, 0) in a fresh world on the game's render
 * thread. The first test checks that a face shared by two opaque blocks is left out. The second
 * checks the shade at each corner of one block's -X face. The mesher takes its colour and texture
 * palettes from the game's resource files. The game starts once for the whole class, because
 * building meshes needs its GL context.
 */
package de.alvovik.mertcraft.game;

import static de.alvovik.mertcraft.GameHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Model;

import de.alvovik.mertcraft.io.BlockRenderPalette;
import de.alvovik.mertcraft.io.BlockTexturePalette;
import de.alvovik.mertcraft.shared.block.Block;
import de.alvovik.mertcraft.shared.block.BlockRegistry;
import de.alvovik.mertcraft.shared.world.World;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChunkMesherColorAOTest {

    /**
     * A stone block with zero extra data.
     */
    private static final short STONE = Block.pack(BlockRegistry.STONE.id, (byte) 0);

    @BeforeAll
    static void startGame() throws Exception {
        start();
    }

    private static Model build(World world) {
        ChunkMesherColorAO mesher = new ChunkMesherColorAO(BlockRenderPalette.load("block_colors.json"),
                new BlockTexturePalette(Gdx.files.internal("block_textures.json")));
        // The model built from the world's chunk at (0, 0), section 0.
        return mesher.buildSectionModel(world, world.getChunk(0, 0), 0);
    }

    @Test
    void theFaceBetweenTwoOpaqueBlocksIsNotDrawn() throws Exception {
        int indices = onGl(() -> {
            World world = new World(0);
            world.setBlock(0, 0, 0, STONE);
            world.setBlock(1, 0, 0, STONE);
            // Only the first mesh of the model is counted.
            return build(world).meshes.get(0).getNumIndices();
        });
        // Two cubes of six faces each, less the two faces they share; six indices a face.
        assertEquals((12 - 2) * 6, indices);
    }

    @Test
    void eachMinusXCornerTakesTheOcclusionSampledAtIt() throws Exception {
        // The -X face of the block at (5, 5, 5), with a block diagonal to its corner (y + 1, z + 1).
        Map<List<Float>, Float> shade = onGl(() -> {
            World world = new World(0);
            world.setBlock(5, 5, 5, STONE);
            world.setBlock(4, 6, 6, STONE);
            Mesh mesh = build(world).meshes.get(0);
            // Vertex size and attribute offsets are given in bytes, so dividing by 4 turns them
            // into indices into the float array.
            int size = mesh.getVertexSize() / 4;
            int pos = mesh.getVertexAttribute(Usage.Position).offset / 4;
            int col = mesh.getVertexAttribute(Usage.ColorUnpacked).offset / 4;
            int nor = mesh.getVertexAttribute(Usage.Normal).offset / 4;
            float[] v = mesh.getVertices(new float[mesh.getNumVertices() * size]);
            Map<List<Float>, Float> corners = new HashMap<>();
            // Keeps vertices with a normal x of -1 at x = 5, which are the -X face of the stone at
            // (5, 5, 5). Each is keyed by its (y, z) position and mapped to the first component of
            // its colour.
            for (int i = 0; i < v.length; i += size)
                if (v[i + nor] == -1f && v[i + pos] == 5f)
                    corners.put(List.of(v[i + pos + 1], v[i + pos + 2]), v[i + col]);
            return corners;
        });
        // The corner at y 6, z 6 touches the block at (4, 6, 6) diagonally and is shaded to 0.86,
        // while the three open corners stay at 1.
        assertEquals(Map.of(List.of(6f, 6f), 0.86f, List.of(6f, 5f), 1f, List.of(5f, 5f), 1f, List.of(5f, 6f), 1f), shade);
    }
}
