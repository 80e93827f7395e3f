/*
 * Perspective camera tied to a world that can find the first non-air block along its view
 * direction. The search uses a grid traversal in the style of Amanatides–Woo. raycastBlock walks
 * cell by cell from the camera position and reads each cell through the world's chunk lookup. It
 * returns both the solid cell it hit and the cell it visited just before, which is where a new
 * block would be placed.
 */
package de.alvovik.mertcraft.controll;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

import de.alvovik.mertcraft.shared.block.Block;
import de.alvovik.mertcraft.shared.world.Chunk;
import de.alvovik.mertcraft.shared.world.ChunkPos;
import de.alvovik.mertcraft.shared.world.World;

public class GameCamera extends PerspectiveCamera {

    /**
     * Views the world
     */
    private final World world;

    public GameCamera(float fieldOfViewY, float viewportWidth, float viewportHeight, World world) {
        super(fieldOfViewY, viewportWidth, viewportHeight);
        this.world = world;
    }

    public GameCamera(World world) {
        this.world = world;
    }

    // --- Raycast für Block unter Mauszeiger ---
    public static final class Hit {
        public int bx, by, bz; // Block, den du treffen willst
        public int px, py, pz; // Position davor (für Platzieren)
    }

    /**
     * Gives the ray parameter at which s first reaches the next integer boundary in the direction
     * of ds. For example, s=2.3 and ds=0.5 gives (3-2.3)/0.5=1.4, while s=2.3 and ds=-0.5 gives
     * 0.3/0.5=0.6. A zero ds yields infinity, so that axis is never chosen.
     */
    private static float intBound(float s, float ds) {
        if (ds > 0)
            return (MathUtils.floor(s + 1) - s) / ds;
        if (ds < 0)
            return (s - MathUtils.floor(s)) / -ds;
        return Float.POSITIVE_INFINITY;
    }

    /**
     * Erzeugt einen Raycast aus der Kamera
     */
    public Hit raycastBlock(float maxDist) {
        Vector3 o = new Vector3(position);
        // The direction is normalised, so t and maxDist are measured in world units along the ray.
        Vector3 d = new Vector3(direction).nor();

        int x = MathUtils.floor(o.x), y = MathUtils.floor(o.y), z = MathUtils.floor(o.z);

        int stepX = (d.x > 0) ? 1 : -1;
        int stepY = (d.y > 0) ? 1 : -1;
        int stepZ = (d.z > 0) ? 1 : -1;

        float tMaxX = intBound(o.x, d.x);
        float tMaxY = intBound(o.y, d.y);
        float tMaxZ = intBound(o.z, d.z);

        // The distance along the ray needed to cross one whole cell on that axis, which equals
        // 1/|d| for that component.
        float tDeltaX = stepX / d.x;
        float tDeltaY = stepY / d.y;
        float tDeltaZ = stepZ / d.z;

        // The previous cell starts as the origin cell, so if the camera sits inside a solid block,
        // the hit cell and the placement cell are the same.
        int px = x, py = y, pz = z;
        float t = 0f;

        // t is the distance at the most recent boundary crossing, so a cell whose entry lies
        // beyond maxDist is never tested.
        while (t <= maxDist) {
            Chunk column = world.getChunk(ChunkPos.toChunkX(x), ChunkPos.toChunkZ(z));
            // A cell in a chunk that is not loaded (null) counts as empty, and the ray passes
            // through it.
            if (column != null) {
                short b = column.getBlock(x, y, z);
                if (!Block.isAir(b)) {
                    Hit hit = new Hit();
                    hit.bx = x;
                    hit.by = y;
                    hit.bz = z;
                    hit.px = px;
                    hit.py = py;
                    hit.pz = pz;
                    return hit;
                }
            }
            px = x;
            py = y;
            pz = z;

            // Steps along the axis whose next boundary is nearest. Ties go to z, or to y over x.
            // For example, tMaxX=0.6, tMaxY=1.4 and tMaxZ=infinity step x and set t to 0.6.
            if (tMaxX < tMaxY) {
                if (tMaxX < tMaxZ) {
                    x += stepX;
                    t = tMaxX;
                    tMaxX += tDeltaX;
                } else {
                    z += stepZ;
                    t = tMaxZ;
                    tMaxZ += tDeltaZ;
                }
            } else {
                if (tMaxY < tMaxZ) {
                    y += stepY;
                    t = tMaxY;
                    tMaxY += tDeltaY;
                } else {
                    z += stepZ;
                    t = tMaxZ;
                    tMaxZ += tDeltaZ;
                }
            }
        }
        // Returned when no solid cell is found within maxDist.
        return null;
    }
}
