/*
 * Loads per-block face colors from an internal JSON file into three tiers: entries keyed by
 * numeric type id, entries keyed by block name, and a shared default set. colorFor checks them in
 * that order, resolving a type id to its registry name for the second lookup. Every face color has
 * alpha fixed at 1, and a load failure still yields a palette backed by the built-in defaults.
 */
package de.alvovik.mertcraft.io;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;

import de.alvovik.mertcraft.shared.block.BlockRegistry;

/** Lightweight color palette loader with face-specific support. */
public final class BlockRenderPalette {
	
	public enum Face { TOP, BOTTOM, NORTH, SOUTH, WEST, EAST }
	private static final Color WHITE = new Color(1f, 1f, 1f, 1f);
	
	/** Internal holder for six face colors */
	private static final class FaceColors {
		final Color top    = new Color(1,1,1,1);
		final Color bottom = new Color(1,1,1,1);
		final Color north  = new Color(1,1,1,1);
		final Color south  = new Color(1,1,1,1);
		final Color west   = new Color(1,1,1,1);
		final Color east   = new Color(1,1,1,1);
		
		/**
		 * Returns the stored Color object itself, so a caller that modifies it changes the
		 * palette; the trailing return covers the compiler's need for a result after the switch.
		 */
		Color forFace(Face f) {
			switch (f) {
				case TOP:    return top;
				case BOTTOM: return bottom;
				case NORTH:  return north;
				case SOUTH:  return south;
				case WEST:   return west;
				case EAST:   return east;
			}
			return east;
		}
		
		void setAll(float r, float g, float b) {
			top.set(r,g,b,1f);
			bottom.set(r,g,b,1f);
			north.set(r,g,b,1f);
			south.set(r,g,b,1f);
			west.set(r,g,b,1f);
			east.set(r,g,b,1f);
		}
		
		void set(Face f, float r, float g, float b) {
			forFace(f).set(r,g,b,1f);
		}
	}
	
	private final FaceColors defaults = new FaceColors();
	/**
	 * Keyed by boxed Short, so the typeId passed to colorFor is autoboxed for the lookup.
	 */
	private final ObjectMap<Short, FaceColors> byId = new ObjectMap<>();
	private final ObjectMap<String, FaceColors> byName = new ObjectMap<>();
	
	private BlockRenderPalette() {}
	
	public static BlockRenderPalette load(String jsonPath) {
		BlockRenderPalette p = new BlockRenderPalette();
		
		// === Default fallback colors ===
		p.defaults.top.set(0.80f, 0.92f, 0.78f, 1f);
		p.defaults.north.set(0.62f, 0.49f, 0.34f, 1f);
		p.defaults.east.set(0.62f, 0.49f, 0.34f, 1f);
		p.defaults.south.set(0.62f, 0.49f, 0.34f, 1f);
		p.defaults.west.set(0.62f, 0.49f, 0.34f, 1f);
		p.defaults.bottom.set(0.55f, 0.55f, 0.55f, 1f);
		
		// The built-in values above stay in place when the file is missing or has no defaults
		// block; a defaults block overrides them face by face.
		try {
			JsonReader jr = new JsonReader();
			JsonValue root = jr.parse(Gdx.files.internal(jsonPath));
			
			// === Global defaults block ===
			JsonValue def = root.get("defaults");
			if (def != null) p.applyFaceColors(def, p.defaults);
			
			// === Blocks by name ===
			JsonValue blocks = root.get("blocks");
			if (blocks != null) {
				for (JsonValue b = blocks.child; b != null; b = b.next) {
					FaceColors fc = new FaceColors();
					p.applyFaceColors(b, fc);
					// Keys are the JSON member names; a repeated name keeps the last entry.
					p.byName.put(b.name, fc);
				}
			}
			
			// === Blocks by ID ===
			JsonValue ids = root.get("byId");
			if (ids != null) {
				for (JsonValue b = ids.child; b != null; b = b.next) {
					// The member name is parsed as an integer and narrowed to short, so 65537
					// becomes 1; a non-numeric name throws and ends loading.
					short id = (short) Integer.parseInt(b.name);
					FaceColors fc = new FaceColors();
					p.applyFaceColors(b, fc);
					p.byId.put(id, fc);
				}
			}
		} catch (Throwable t) {
			// Catching Throwable ends loading at any parse failure, but entries stored before it
			// are kept.
			Gdx.app.log("BlockRenderPalette", "Using defaults, failed to load " + jsonPath + ": " + t.getMessage());
		}
		return p;
	}
	
	/**
	 * Applies keys in a fixed order (all, then each named face, then side on the four horizontal
	 * faces), so later keys overwrite earlier ones; for example {all:[1,1,1], side:[0,0,0]} leaves
	 * top and bottom white and the four sides black.
	 */
	private void applyFaceColors(JsonValue node, FaceColors into) {
		// single-value shortcut
		JsonValue all = node.get("all");
		if (all != null && all.size >= 3)
			into.setAll(all.getFloat(0), all.getFloat(1), all.getFloat(2));
		
		// individual faces
		setIf(node, "top",   into.top);
		setIf(node, "bottom",into.bottom);
		setIf(node, "north", into.north);
		setIf(node, "south", into.south);
		setIf(node, "west",  into.west);
		setIf(node, "east",  into.east);
		
		// optional "side" shortcut
		setIf(node, "side", into.north);
		setIf(node, "side", into.south);
		setIf(node, "side", into.west);
		setIf(node, "side", into.east);
	}
	
	private void setIf(JsonValue node, String key, Color c) {
		JsonValue v = node.get(key);
		// Needs at least three entries; a fourth, such as an alpha, is ignored and alpha is set to
		// 1, while a shorter array leaves the color unchanged.
		if (v != null && v.size >= 3)
			c.set(v.getFloat(0), v.getFloat(1), v.getFloat(2), 1f);
	}
	
	public Color colorFor(short typeId, Face face) {
		FaceColors fc = byId.get(typeId);
		if (fc != null) return fc.forFace(face);
		
		// Reached only when no id entry exists; a block with neither an id nor a name entry gets
		// the shared defaults.
		String name = BlockRegistry.byId(typeId).name;
		fc = byName.get(name);
		if (fc != null) return fc.forFace(face);
		
		return defaults.forFace(face);
	}
}
