/*
 * Maps block keys to per-face texture paths read from a JSON blocks object and loads textures
 * lazily on first request. Each face resolves through a fallback chain: its own axis key, then
 * top, bottom or side, then all. Textures are cached by path, so blocks sharing an image share one
 * Texture, and dispose releases them all and empties the cache.
 */
package de.alvovik.mertcraft.io;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;

public final class BlockTexturePalette {

    /** Mapping key for face textures. */
    public enum Face { PX, NX, PY, NY, PZ, NZ }

    /** Internal: single block definition. */
    private static final class Def {
        /**
         * A field stays null when its key is absent, which first treats as not set.
         */
        String all, top, bottom, side;
        String px, nx, py, ny, pz, nz;
    }

    private final ObjectMap<String, Def> defs = new ObjectMap<>();
    /**
     * Keyed by asset path rather than by block, so each file is loaded once.
     */
    private final ObjectMap<String, Texture> cache = new ObjectMap<>();

    /** Load palette from the given JSON file. */
    public BlockTexturePalette(FileHandle jsonFile) {
        JsonReader jr = new JsonReader();
        JsonValue root = jr.parse(jsonFile);
        // The file must contain a blocks object; each of its members becomes one Def stored under
        // its member name.
        JsonValue blocks = root.get("blocks");
        for (JsonValue b = blocks.child; b != null; b = b.next) {
            Def d = new Def();
            d.all = getStr(b, "all");
            d.top = getStr(b, "top");
            d.bottom = getStr(b, "bottom");
            d.side = getStr(b, "side");
            d.px = getStr(b, "px");
            d.nx = getStr(b, "nx");
            d.py = getStr(b, "py");
            d.ny = getStr(b, "ny");
            d.pz = getStr(b, "pz");
            d.nz = getStr(b, "nz");
            defs.put(b.name, d);
        }
    }

    private static String getStr(JsonValue v, String k) {
        return v.has(k) ? v.getString(k) : null;
    }

    /**
     * Fetch a texture for <blockKey, face>.
     * Loads lazily from internal assets and caches it.
     */
    public Texture texture(String blockKey, Face face) {
        Def d = defs.get(blockKey);
        if (d == null) return null;

        String path = null;
        switch (face) {
            // PY is the top face and NY the bottom; a Def with only top and all set gives top's
            // path for PY and all's path for every other face.
            case PY: path = first(d.py, d.top, d.all); break;
            case NY: path = first(d.ny, d.bottom, d.all); break;
            case PX: path = first(d.px, d.side, d.all); break;
            case NX: path = first(d.nx, d.side, d.all); break;
            case PZ: path = first(d.pz, d.side, d.all); break;
            case NZ: path = first(d.nz, d.side, d.all); break;
        }
        // A chain with no key set returns null without touching the cache.
        if (path == null) return null;

        Texture tex = cache.get(path);
        if (tex == null) {
            tex = new Texture(Gdx.files.internal(path));
            // Nearest filtering and edge clamping are set once, when the texture is first loaded.
            tex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            tex.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            cache.put(path, tex);
        }
        return tex;
    }

    private static String first(String... ss) {
        for (String s : ss) if (s != null) return s;
        return null;
    }

    public void dispose() {
        // Textures returned earlier are disposed here; a later texture call loads them again.
        for (Texture t : cache.values()) t.dispose();
        cache.clear();
    }
}
