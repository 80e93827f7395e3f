/*
 * Turns mouse and number-key input from each frame into block edits. On frames without a new mouse
 * click, number keys choose the block type to place. On a click, it reports an interaction to the
 * game session and raycasts from the camera within reach. It then asks the session's block-change
 * service to clear the hit block (left) or to fill the cell in front of it (right). Requests are
 * sent only when the target chunk is loaded and the y value lies in [WORLD_MIN_Y, WORLD_MAX_Y).
 * The world itself is never written here.
 */
package de.alvovik.mertcraft.controll;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;

import de.alvovik.mertcraft.game.GameSession;
import de.alvovik.mertcraft.shared.block.Block;
import de.alvovik.mertcraft.shared.block.BlockRegistry;
import de.alvovik.mertcraft.shared.block.BlockType;
import de.alvovik.mertcraft.shared.net.packet.ChangeBlockPacket;
import de.alvovik.mertcraft.shared.net.packet.Services;
import de.alvovik.mertcraft.shared.net.packet.client.ClientInteractPacket;
import de.alvovik.mertcraft.shared.world.ChunkPos;
import de.alvovik.mertcraft.shared.world.World;
import de.alvovik.mertcraft.shared.world.WorldConfig;

import lombok.Getter;

public final class WorldEditorController {

    private final World world;
    private final GameCamera cam;

    private final float reach = 5f;
    @Getter
    private BlockType selectedType = BlockRegistry.byId(Block.AIR_ID);

    public WorldEditorController(World world, GameCamera cam) {
        this.world = world;
        this.cam = cam;
    }

    public void update() {

        // Weltinteraktionen
        if (!Gdx.input.isButtonJustPressed(Input.Buttons.LEFT)
                && !Gdx.input.isButtonJustPressed(Input.Buttons.RIGHT)) {
            // Zifferntasten ab 1 wählen den Blocktyp
            for (int i = 1; i <= BlockRegistry.maxId(); i++) {
                // Key 1 selects id 1, key 2 selects id 2, and so on. If several keys are pressed
                // in the same frame, the highest id wins, because later iterations overwrite the
                // earlier ones.
                if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_1 + (i - 1))) {
                    selectedType = BlockRegistry.byId((short) i);
                }
            }
            // Without a click, no raycast or packet is made. Number keys are read only on such
            // frames.
            return;
        }

        // Sent for every click before the raycast, even when the ray then hits nothing.
        GameSession.getInstance().execute(Services.PlayerInteractService.class, new ClientInteractPacket(GameSession.getInstance().getSelf().getId()));

        GameCamera.Hit h = cam.raycastBlock(reach);
        // Nothing solid within reach means no change request is made.
        if (h == null)
            return;

        // --- LMB: Block entfernen (nur über bestehender Säule) ---
        if (Gdx.input.isButtonJustPressed(Input.Buttons.LEFT)) {
            short block = world.getBlock(h.bx, h.by, h.bz);
            int cx = ChunkPos.toChunkX(h.bx), cz = ChunkPos.toChunkZ(h.bz);

            // The block type is checked after unpacking, so any packed variant of air counts as
            // empty.
            if (BlockRegistry.unpack(block) != BlockRegistry.AIR // Block darf nicht Air sein
                    && world.getChunk(cx, cz) != null && h.by >= WorldConfig.WORLD_MIN_Y && h.by < WorldConfig.WORLD_MAX_Y) {

                // Removal is expressed as setting the hit cell to packed air.
                GameSession.getInstance().execute(Services.PlayerChangeBlockService.class, new ChangeBlockPacket(
                        h.bx, h.by, h.bz,
                        Block.AIR_PACKED
                ));
            }

        }

        // --- RMB: Block platzieren (NUR wenn Zielsäule existiert) ---
        if (Gdx.input.isButtonJustPressed(Input.Buttons.RIGHT)) {
            // Placement targets the cell the ray passed through just before the hit.
            int px = h.px, py = h.py, pz = h.pz;
            short block = world.getBlock(px, py, pz);
            int cx = ChunkPos.toChunkX(px), cz = ChunkPos.toChunkZ(pz);

            // Compares the raw packed value, so only a cell exactly equal to AIR_PACKED counts as
            // free.
            boolean onlyAir = block == Block.AIR_PACKED;

            if (onlyAir && world.getChunk(cx, cz) != null && py >= WorldConfig.WORLD_MIN_Y && py < WorldConfig.WORLD_MAX_Y) {
                // The new block packs the selected id with 0 as its second value.
                GameSession.getInstance().execute(Services.PlayerChangeBlockService.class, new ChangeBlockPacket(
                        px, py, pz,
                        Block.pack(selectedType.id, (byte) 0)
                ));
            }

        }
    }
}
