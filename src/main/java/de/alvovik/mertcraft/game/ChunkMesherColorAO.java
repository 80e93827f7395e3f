/*
 * Turns one vertical section of a chunk column into a libGDX Model of textured cube faces,
 * darkening each face corner by ambient occlusion carried in the vertex color. buildSectionModel
 * walks every block of the section and emits a face wherever an opaque block borders a non-opaque
 * cell. It groups the faces into one MeshBuilder per texture, and each builder then becomes a mesh
 * part with its own material under a single node. Neighbour lookups go through the World, so cells
 * in adjacent chunks are seen. addFace and vertex share the scratch corner, normal and color
 * fields, so addFace must set n before any vertex is built.
 */
package de.alvovik.mertcraft.game;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.graphics.g3d.utils.MeshBuilder;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.ObjectMap;

import de.alvovik.mertcraft.io.BlockRenderPalette;
import de.alvovik.mertcraft.io.BlockTexturePalette;
import de.alvovik.mertcraft.io.BlockTexturePalette.Face;
import de.alvovik.mertcraft.shared.block.Block;
import de.alvovik.mertcraft.shared.block.BlockRegistry;
import de.alvovik.mertcraft.shared.block.BlockType;
import de.alvovik.mertcraft.shared.world.Chunk;
import de.alvovik.mertcraft.shared.world.ChunkPos;
import de.alvovik.mertcraft.shared.world.ChunkSection;
import de.alvovik.mertcraft.shared.world.World;
import de.alvovik.mertcraft.shared.world.WorldConfig;

/**
 * Textured chunk mesher with per-vertex ambient occlusion stored in the vertex color.
 */
public class ChunkMesherColorAO {
    private final BlockRenderPalette colorPalette;
    private final BlockTexturePalette texImages;

    /**
     * Scratch corner positions and face normal, overwritten for every face; vertex() reads n, so
     * addFace sets it first.
     */
    private final Vector3 corner0 = new Vector3();
    private final Vector3 corner1 = new Vector3();
    private final Vector3 corner2 = new Vector3();
    private final Vector3 corner3 = new Vector3();
    private final Vector3 n = new Vector3();

    // Side texture orientation knobs.
    private static final boolean FLIP_SIDE_U = false;   // mirror texture left↔right
    private static final boolean FLIP_SIDE_V = true;    // mirror/rotate texture vertically
    private static final boolean ROTATE_SIDE_180 = false; // rotate textures by 180°

    public ChunkMesherColorAO(BlockRenderPalette colorPalette, BlockTexturePalette images) {
        this.colorPalette = colorPalette;
        this.texImages = images;
    }
    /**
     * Brightness per occlusion level: level 0 leaves a corner at 1.0, level 3 darkens it to 0.60.
     */
    private static final float[] AO_LUT = {1.0f, 0.86f, 0.73f, 0.60f};

    /**
     * Reused by vertex() and reset on each call, because mul scales it in place and factors would
     * otherwise compound.
     */
    private final Color tmpColor = new Color();

    /**
     * Returns null for an absent section; otherwise a Model whose node holds no parts when no face
     * is exposed.
     */
    public Model buildSectionModel(World snap, Chunk col, int sy) {
        ChunkSection sec = col.getSection(sy);
        if (sec == null) return null;

        // One builder per texture, so each material binds a single texture and all faces sharing
        // it land in one mesh.
        ObjectMap<Texture, MeshBuilder> byTex = new ObjectMap<>();

        int attrs = Usage.Position | Usage.ColorUnpacked | Usage.Normal | Usage.TextureCoordinates;

        // World origin of the section: chunk coordinates times chunk size on X and Z, and section
        // index times section height above WORLD_MIN_Y.
        int wx0 = col.cx * WorldConfig.CHUNK_SIZE_X;
        int wz0 = col.cz * WorldConfig.CHUNK_SIZE_Z;
        int y0 = WorldConfig.WORLD_MIN_Y + sy * WorldConfig.SECTION_SIZE_Y;

        for (int ly = 0; ly < WorldConfig.SECTION_SIZE_Y; ly++) {
            int wy = y0 + ly;
            for (int lz = 0; lz < WorldConfig.CHUNK_SIZE_Z; lz++) {
                int wz = wz0 + lz;
                for (int lx = 0; lx < WorldConfig.CHUNK_SIZE_X; lx++) {
                    int wx = wx0 + lx;

                    short packed = sec.get(lx, ly, lz);
                    if (Block.isAir(packed)) continue;
                    BlockType t = BlockRegistry.byId(Block.type(packed));
                    // Only opaque blocks produce faces; non-opaque, non-air blocks get no geometry
                    // from this mesher.
                    if (!t.opaque) continue;

                    // A face is emitted only when the neighbour cell is not opaque; isOpaque
                    // treats cells outside the height range or in an unloaded chunk as open, so
                    // faces toward them stay. The other five directions repeat this pattern.
                    if (!isOpaque(snap, wx + 1, wy, wz)) {
                        Texture tex = textureFor(t, Face.PX);
                        MeshBuilder mb = ensureBuilder(byTex, tex, attrs);
                        addFace(mb, snap, t, wx, wy, wz, 1, 0, 0);
                    }
                    if (!isOpaque(snap, wx - 1, wy, wz)) {
                        Texture tex = textureFor(t, Face.NX);
                        MeshBuilder mb = ensureBuilder(byTex, tex, attrs);
                        addFace(mb, snap, t, wx, wy, wz, -1, 0, 0);
                    }

                    if (!isOpaque(snap, wx, wy + 1, wz)) {
                        Texture tex = textureFor(t, Face.PY);
                        MeshBuilder mb = ensureBuilder(byTex, tex, attrs);
                        addFace(mb, snap, t, wx, wy, wz, 0, 1, 0);
                    }
                    if (!isOpaque(snap, wx, wy - 1, wz)) {
                        Texture tex = textureFor(t, Face.NY);
                        MeshBuilder mb = ensureBuilder(byTex, tex, attrs);
                        addFace(mb, snap, t, wx, wy, wz, 0, -1, 0);
                    }

                    if (!isOpaque(snap, wx, wy, wz + 1)) {
                        Texture tex = textureFor(t, Face.PZ);
                        MeshBuilder mb = ensureBuilder(byTex, tex, attrs);
                        addFace(mb, snap, t, wx, wy, wz, 0, 0, 1);
                    }
                    if (!isOpaque(snap, wx, wy, wz - 1)) {
                        Texture tex = textureFor(t, Face.NZ);
                        MeshBuilder mb = ensureBuilder(byTex, tex, attrs);
                        addFace(mb, snap, t, wx, wy, wz, 0, 0, -1);
                    }
                }
            }
        }

        Model model = new Model();
        Node node = new Node();
        node.id = "sectionNode";

        for (ObjectMap.Entry<Texture, MeshBuilder> e : byTex.entries()) {
            Texture tex = e.key;
            MeshBuilder mb = e.value;
            Mesh mesh = mb.end();

            // Back-face culling relies on addFace winding every quad counter-clockwise as seen
            // from outside.
            Material mat = new Material(
                    TextureAttribute.createDiffuse(tex),
                    ColorAttribute.createDiffuse(Color.WHITE),
                    IntAttribute.createCullFace(GL20.GL_BACK)
            );

            MeshPart mp = new MeshPart();
            mp.id = "part_" + Integer.toHexString(System.identityHashCode(tex));
            mp.mesh = mesh;
            mp.offset = 0;
            // The part spans the mesh's whole index range, since each mesh holds only one
            // texture's faces.
            mp.size = mesh.getNumIndices();
            mp.primitiveType = GL20.GL_TRIANGLES;

            NodePart np = new NodePart();
            np.meshPart = mp;
            np.material = mat;
            node.parts.add(np);

            model.meshes.add(mesh);
            model.materials.add(mat);
            // Only the mesh is registered for disposal; textures are not, so disposing the model
            // leaves them alive.
            model.manageDisposable(mesh);
        }

        model.nodes.add(node);
        return model;
    }

    /**
     * Creates and begins a builder on first use of a texture. A null texture yields a null
     * builder, which addFace treats as skip, so a face without a texture renders nothing.
     */
    private MeshBuilder ensureBuilder(ObjectMap<Texture, MeshBuilder> byTex, Texture tex, int attrs) {
        if (tex == null) return null;
        MeshBuilder mb = byTex.get(tex);
        if (mb == null) {
            mb = new MeshBuilder();
            mb.begin(attrs, GL20.GL_TRIANGLES);
            byTex.put(tex, mb);
        }
        return mb;
    }

    private Texture textureFor(BlockType t, Face face) {
        return texImages.texture(t.name, face);
    }

    /**
     * Builds one unit quad on the side of block (x,y,z) selected by the normal, which should have
     * one component of ±1; a normal matching none of the first five branches falls into the -Z
     * branch.
     */
    private void addFace(MeshPartBuilder mb, World snap, BlockType t, int x, int y, int z, int nx, int ny, int nz) {
        if (mb == null) return;

        n.set(nx, ny, nz);
        float x0 = x, y0 = y, z0 = z;
        float x1 = x + 1, y1 = y + 1, z1 = z + 1;

        // Four corner AO samples, named by the signs of su and sv, which pick the corner along the
        // face's two tangent axes.
        float aoMinusPlus = aoLutSample(snap, x, y, z, nx, ny, nz, -1, 1);
        float aoMinusMinus = aoLutSample(snap, x, y, z, nx, ny, nz, -1, -1);
        float aoPlusPlus = aoLutSample(snap, x, y, z, nx, ny, nz, +1, 1);
        float aoPlusMinus = aoLutSample(snap, x, y, z, nx, ny, nz, +1, -1);

        // Default UVs cover the whole texture; after the swap, side faces put V=0 on their upper
        // edge and V=1 on the lower, while top and bottom use literal UVs.
        float u0 = 0, v0 = 0, u1 = 1, v1 = 1;

        // Side faces get their V coordinates swapped.
        if (ny == 0) { float tmp = v0; v0 = v1; v1 = tmp; }

        MeshPartBuilder.VertexInfo v0i, v1i, v2i, v3i;

        // In every branch c0→c1→c2 turns counter-clockwise seen from outside (for +X,
        // (0,0,1)×(0,-1,0) gives +X). Each corner takes the AO sample whose signs point toward it,
        // e.g. +X corner (y1,z0) uses su=-1 on Z and sv=+1 on Y.
        if (nx == 1) {
            // +X side
            corner0.set(x1, y1, z0);
            corner1.set(x1, y1, z1);
            corner2.set(x1, y0, z1);
            corner3.set(x1, y0, z0);
            v0i = vertex(corner0, aoMinusPlus, u0, v1); v1i = vertex(corner1, aoPlusPlus, u1, v1);
            v2i = vertex(corner2, aoPlusMinus, u1, v0); v3i = vertex(corner3, aoMinusMinus, u0, v0);
        } else if (nx == -1) {
            // -X side
            corner0.set(x0, y1, z1);
            corner1.set(x0, y1, z0);
            corner2.set(x0, y0, z0);
            corner3.set(x0, y0, z1);
            v0i = vertex(corner0, aoPlusPlus, u0, v1); v1i = vertex(corner1, aoMinusPlus, u1, v1);
            v2i = vertex(corner2, aoMinusMinus, u1, v0); v3i = vertex(corner3, aoPlusMinus, u0, v0);
        } else if (ny == 1) {
            // +Y top
            corner0.set(x0, y1, z1);
            corner1.set(x1, y1, z1);
            corner2.set(x1, y1, z0);
            corner3.set(x0, y1, z0);
            v0i = vertex(corner0, aoMinusPlus, 0f, 1f); v1i = vertex(corner1, aoPlusPlus, 1f, 1f);
            v2i = vertex(corner2, aoPlusMinus, 1f, 0f); v3i = vertex(corner3, aoMinusMinus, 0f, 0f);
        } else if (ny == -1) {
            // -Y bottom
            corner0.set(x0, y0, z0);
            corner1.set(x1, y0, z0);
            corner2.set(x1, y0, z1);
            corner3.set(x0, y0, z1);
            v0i = vertex(corner0, aoMinusMinus, 0f, 0f); v1i = vertex(corner1, aoPlusMinus, 1f, 0f);
            v2i = vertex(corner2, aoPlusPlus, 1f, 1f); v3i = vertex(corner3, aoMinusPlus, 0f, 1f);
        } else if (nz == 1) {
            // +Z side
            corner0.set(x1, y1, z1);
            corner1.set(x0, y1, z1);
            corner2.set(x0, y0, z1);
            corner3.set(x1, y0, z1);
            v0i = vertex(corner0, aoPlusPlus, u1, v1); v1i = vertex(corner1, aoMinusPlus, u0, v1);
            v2i = vertex(corner2, aoMinusMinus, u0, v0); v3i = vertex(corner3, aoPlusMinus, u1, v0);
        } else {
            // -Z side
            corner0.set(x0, y1, z0);
            corner1.set(x1, y1, z0);
            corner2.set(x1, y0, z0);
            corner3.set(x0, y0, z0);
            v0i = vertex(corner0, aoMinusPlus, u0, v1); v1i = vertex(corner1, aoPlusPlus, u1, v1);
            v2i = vertex(corner2, aoPlusMinus, u1, v0); v3i = vertex(corner3, aoMinusMinus, u0, v0);
        }

        mb.rect(v0i, v1i, v2i, v3i);
    }

    /**
     * Every channel of white is multiplied by ao, so a level-2 corner gets RGB 0.73; a new
     * VertexInfo is made per vertex.
     */
    private MeshPartBuilder.VertexInfo vertex(Vector3 pos, float ao, float u, float v) {
        // white vertex color darkened by the AO factor

        tmpColor.a=1f;
        tmpColor.b = tmpColor.g = tmpColor.r = 1f;
        tmpColor.mul(ao);
        return new MeshPartBuilder.VertexInfo()
                .setPos(pos).setNor(n).setCol(tmpColor).setUV(u, v);
    }

    /**
     * su and sv pick one of four corners along two tangent axes: Y and Z for X faces, X and Z for
     * Y faces, X and Y for Z faces. It checks the two edge neighbours and the diagonal cell.
     */
    private float aoLutSample(World snap, int x, int y, int z, int nx, int ny, int nz, int su, int sv) {
        int ux = 0, uy = 0, uz = 0;
        int vx = 0, vy = 0, vz = 0;
        if (nx != 0) { ux = 0; uy = sv; vz = su; }
        else if (ny != 0) { ux = su; vz = sv; }
        else { ux = su; vy = sv; }

        // Sampling starts from the cell in front of the face, not from the block itself.
        int bx = x + nx, by = y + ny, bz = z + nz;

        boolean s1 = isSolid(snap, bx + ux, by + uy, bz + uz);
        boolean s2 = isSolid(snap, bx + vx, by + vy, bz + vz);
        boolean c  = isSolid(snap, bx + ux + vx, by + uy + vy, bz + uz + vz);

        // Both edge neighbours solid forces level 3 whatever the diagonal holds; otherwise
        // occluders are counted, e.g. one edge plus the diagonal gives 2 and 0.73.
        int lvl = (s1 && s2) ? 3 : ( (s1?1:0) + (s2?1:0) + (c?1:0) );
        return AO_LUT[lvl];
    }

    /**
     * AO reads the solid flag while face culling reads opaque; a cell outside the height range or
     * in an unloaded chunk never occludes.
     */
    private static boolean isSolid(World snap, int x, int y, int z) {
        if (y < WorldConfig.WORLD_MIN_Y || y >= WorldConfig.WORLD_MAX_Y) return false;
        int cx = ChunkPos.toChunkX(x);
        int cz = ChunkPos.toChunkZ(z);
        Chunk col = snap.getChunk(cx, cz);
        if (col == null) return false;
        short b = col.getBlock(x, y, z);
        return BlockRegistry.byId(Block.type(b)).solid;
    }

    private static boolean isOpaque(World snap, int x, int y, int z) {
        if (y < WorldConfig.WORLD_MIN_Y || y >= WorldConfig.WORLD_MAX_Y) return false;
        int cx = ChunkPos.toChunkX(x);
        int cz = ChunkPos.toChunkZ(z);
        Chunk col = snap.getChunk(cx, cz);
        if (col == null) return false;
        short b = col.getBlock(x, y, z);
        return BlockRegistry.byId(Block.type(b)).opaque;
    }
}
