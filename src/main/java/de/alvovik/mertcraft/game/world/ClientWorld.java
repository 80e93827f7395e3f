/*
 * Client-side world that tracks connected players by UUID and queues each vertical section of a
 * chunk column with a ChunkSectionLoader when that column is first created. Calling update lets
 * the loader send one section request at a time to the server.
 */
package de.alvovik.mertcraft.game.world;

import de.alvovik.mertcraft.game.GameSession;
import de.alvovik.mertcraft.io.ChunkSectionLoader;
import de.alvovik.mertcraft.shared.entity.Player;
import de.alvovik.mertcraft.shared.world.Chunk;
import de.alvovik.mertcraft.shared.world.World;
import de.alvovik.mertcraft.shared.world.WorldConfig;

import java.util.Collection;
import java.util.HashMap;
import java.util.UUID;

import lombok.Getter;

public class ClientWorld extends World {

    public static final int PLAYER_VIEW_CHUNKS = 5;
    private final HashMap<UUID, Player> players = new HashMap<>();

    /**
     * Built at construction time from the session returned by GameSession.getInstance().
     */
    @Getter private final ChunkSectionLoader sectionLoader = new ChunkSectionLoader(GameSession.getInstance());

    public ClientWorld(long seed)	{ super(seed); }

    /**
     * A player whose id is already present replaces the earlier entry.
     */
    public void addPlayer(Player player) { this.players.put(player.getId(), player); }
    public void removePlayer(Player player) {this.players.remove(player.getId()); }
    public void removePlayer(UUID id) {this.players.remove(id); }

    public Player getPlayer(UUID id) { return this.players.get(id); }

    /**
     * Returns the map's live values view, so later add or remove calls show through it.
     */
    public Collection<Player> getPlayers() { return players.values(); }

    public void update() { this.sectionLoader.update(); }

    @Override
    public Chunk getOrCreateChunk(int cx, int cz) {
        // Looked up before creating, so a null here marks the column as new; an existing chunk is
        // returned without queuing its sections again.
        Chunk old = getChunk(cx,cz);
        Chunk newChunk = super.getOrCreateChunk(cx,cz);
        // queue every vertical section of a newly created chunk for loading
        if (old == null && newChunk != null)
            for (int sy = 0; sy < WorldConfig.SECTIONS_PER_COLUMN; sy++)
                this.sectionLoader.load(cx, sy, cz);
        return newChunk;
    }
}
