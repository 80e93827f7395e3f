package de.alvovik.mertcraft.shared.world;

/**
 * Listener für Welt-Ereignisse (Chunk-Spalten und Blöcke).
 */
public interface WorldListener {
	/** Spalte (cx,cz) wurde soeben geladen/erzeugt. */
	void onColumnLoaded(int cx, int cz);

	/** Spalte (cx,cz) wurde entladen/entfernt. */
	void onColumnUnloaded(int cx, int cz);

	/** Ein Block innerhalb einer Spalte hat sich geändert. */
	void onBlockChanged(int x, int y, int z);
}
