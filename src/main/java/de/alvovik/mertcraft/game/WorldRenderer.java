/*
 * Keeps one mesh instance per loaded chunk section, keyed by packed coordinates, and draws them
 * all. updateVisible builds any missing section within view range and disposes the ones out of
 * range. cleanup drains queues filled by the world listener callbacks: it unloads first, then
 * builds at most maxUploadsPerFrame sections. markDirtySection and notifyChange only drop a
 * section's model, so the next updateVisible rebuilds it. The queues and the map are concurrent
 * collections.
 */
package de.alvovik.mertcraft.game;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.utils.Disposable;

import de.alvovik.mertcraft.game.world.ClientWorld;
import de.alvovik.mertcraft.io.BlockRenderPalette;
import de.alvovik.mertcraft.io.BlockTexturePalette;
import de.alvovik.mertcraft.shared.world.Chunk;
import de.alvovik.mertcraft.shared.world.ChunkPos;
import de.alvovik.mertcraft.shared.world.SectionPos;
import de.alvovik.mertcraft.shared.world.World;
import de.alvovik.mertcraft.shared.world.WorldConfig;
import de.alvovik.mertcraft.shared.world.WorldListener;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WorldRenderer implements Disposable, WorldListener {

    private final World world;
    private final ChunkMesherColorAO mesher;

    /**
     * Each entry is {cx, sy, cz}, read back by cleanup.
     */
    private final ConcurrentLinkedQueue<long[]> toBuild   = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<long[]> toUnload  = new ConcurrentLinkedQueue<>();
    /**
     * Any entry removed or replaced must have its model disposed.
     */
    private final Map<Long, ModelInstance> sections   = new ConcurrentHashMap<>();

    private int maxUploadsPerFrame = 2;

    /**
     * Used only by the column load and unload callbacks; the defaults queue 8 sections per column.
     */
    private int minSy = 0;
    private int maxSy = 7;

    public WorldRenderer(World world, BlockRenderPalette palette, BlockTexturePalette texturePalette) {
        this.world   = world;
        this.mesher  = new ChunkMesherColorAO(palette, texturePalette);
    }

    public void updateVisible(float px, float pz) {
        Set<Long> colsShouldExist = world.ensureLoadedAround(px, pz, ClientWorld.PLAYER_VIEW_CHUNKS);
        Set<Long> shouldExist = new HashSet<>();

        for (long colKey : colsShouldExist) {
            // Column keys are read with cx in the high 32 bits and cz in the low 32.
            int cx = (int)(colKey >> 32), cz = (int)colKey;
            Chunk col = world.getChunk(cx, cz);
            if (col == null) continue;
            for (int sy=0; sy<WorldConfig.SECTIONS_PER_COLUMN; sy++) {
                if (col.getSection(sy) == null) continue;
                long sKey = sectionKey(cx, sy, cz);
                shouldExist.add(sKey);
                // Sections already meshed are kept; one dropped by markDirtySection is absent and
                // gets rebuilt here. A null model adds no entry, so that section is tried again on
                // the next call.
                if (sections.containsKey(sKey)) continue;
                Model model = mesher.buildSectionModel(world, col, sy);
                if (model != null) sections.put(sKey, new ModelInstance(model));
            }
        }

        // Drop and dispose sections that are no longer in range
        Iterator<Map.Entry<Long, ModelInstance>> it = sections.entrySet().iterator();
        // Removal through the iterator; shouldExist also holds sections whose model came back
        // null.
        while (it.hasNext()) {
            Map.Entry<Long, ModelInstance> e = it.next();
            if (shouldExist.contains(e.getKey())) continue;
            ModelInstance inst = e.getValue();
            if (inst.model != null) inst.model.dispose();
            it.remove();
        }
    }

    public void notifyChange(int x, int y, int z) {
        final int CSX = WorldConfig.CHUNK_SIZE_X;
        final int CSZ = WorldConfig.CHUNK_SIZE_Z;
        final int SH = WorldConfig.SECTION_SIZE_Y;

        int cx = Math.floorDiv(x, CSX);
        int cz = Math.floorDiv(z, CSZ);
        int sy = SectionPos.toSectionY(y);

        // floorMod keeps local coordinates in range for negatives: x = -1 gives cx = -1 and lx =
        // CSX - 1.
        int lx = Math.floorMod(x, CSX);
        int lz = Math.floorMod(z, CSZ);
        int ly = Math.floorMod(y, SH);

        markDirtySection(cx, sy, cz);

        // Blocks on a section border also affect the neighbouring section's mesh
        if (lx == 0) markDirtySection(cx - 1, sy, cz);
        else if (lx == CSX - 1) markDirtySection(cx + 1, sy, cz);

        // A block on an edge or corner marks up to three neighbours, one per axis, but no diagonal
        // ones.
        if (lz == 0) markDirtySection(cx, sy, cz - 1);
        else if (lz == CSZ - 1) markDirtySection(cx, sy, cz + 1);

        if (ly == 0) markDirtySection(cx, sy - 1, cz);
        else if (ly == SH - 1) markDirtySection(cx, sy + 1, cz);
    }

    /**
     * Does not rebuild; a key with no entry does nothing.
     */
    public void markDirtySection(int cx, int sy, int cz) {
        long key = sectionKey(cx, sy, cz);
        ModelInstance inst = sections.remove(key);
        if (inst != null && inst.model != null) inst.model.dispose();
    }

    public void render(ModelBatch batch, Environment environment) {
        for (ModelInstance inst : sections.values())
            batch.render(inst, environment);
    }

    public void cleanup() {
        long[] s;
        // All unloads run first and are not limited; only builds count toward the cap.
        while ((s = toUnload.poll()) != null) {
            long key = sectionKey((int)s[0], (int)s[1], (int)s[2]);
            ModelInstance inst = sections.remove(key);
            if (inst != null && inst.model != null) inst.model.dispose();
        }

        int uploads = 0;

        while (uploads < maxUploadsPerFrame && (s = toBuild.poll()) != null) {

            final int cx = (int) s[0];
            final int sy = (int) s[1];
            final int cz = (int) s[2];

            Model model = buildModelSection(cx, sy, cz);

            // A null model does not count as an upload.
            if (model == null) {
                continue;
            }

            long key = sectionKey(cx, sy, cz);

            ModelInstance old = sections.put(key, new ModelInstance(model));
            if (old != null && old.model != null) {
                old.model.dispose();
            }

            uploads++;
        }
    }

    private Model buildModelSection(int cx, int sy, int cz) {
        // Creates the column if it is missing, so a queued build never gets a null chunk.
        return mesher.buildSectionModel(world, world.getOrCreateChunk(cx, cz), sy);
    }

    /**
     * Values below 1 become 1, so each cleanup builds at least one section when one is queued.
     */
    public void setMaxUploadsPerFrame(int v) { maxUploadsPerFrame = Math.max(1, v); }
    public void setSectionYRange(int min, int max) { this.minSy = min; this.maxSy = max; }

    @Override
    public void dispose() {
        for (ModelInstance inst : sections.values())
            if (inst.model != null) inst.model.dispose();
        sections.clear();
    }

    private static long sectionKey(int cx, int sy, int cz) {
        // cx fills the high 32 bits and cz the low 32; the shift by 8 then keeps only the low 24
        // bits of cx, and sy supplies the low 8. Example: cx 1, cz 2, sy 3 gives 0x10000000203.
        long colKey = ((long)cx << 32) ^ (cz & 0xffffffffL);
        return (colKey << 8) ^ (sy & 0xffL);
    }

    @Override
    public void onColumnLoaded(int cx, int cz) {
        // Queued for cleanup.
        for (int sy = minSy; sy <= maxSy; sy++) {
            toBuild.add(new long[]{cx, sy, cz});
        }
    }

    @Override
    public void onColumnUnloaded(int cx, int cz) {
        for (int sy = minSy; sy <= maxSy; sy++) {
            toUnload.add(new long[]{cx, sy, cz});
        }
    }

    @Override
    public void onBlockChanged(int wx, int wy, int wz) {
        int cx = ChunkPos.toChunkX(wx);
        int sy = SectionPos.toSectionY(wy);
        int cz = ChunkPos.toChunkZ(wz);
        toBuild.add(new long[]{cx, sy, cz});
    }
}
