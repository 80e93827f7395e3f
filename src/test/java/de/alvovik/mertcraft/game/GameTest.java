/*
 * Drives the running game end to end, and the tests must run in their @Order because each builds
 * on the static state the previous ones leave. The first test makes Play fail while no server
 * listens. It then starts a StandInServer with a fixed seed and connects a second RPCClient that
 * joins as "Other". Last, it saves a name through Settings and plays again. The later tests
 * compare the client world with one generated locally, change blocks through the server, run the
 * player controller against stone placed by hand, and have the other client move, swing, place a
 * block and disconnect. The other client is used both from its own pump thread and from the test
 * thread, so every call on it goes through its synchronized call method.
 */
package de.alvovik.mertcraft.game;

import static de.alvovik.mertcraft.GameHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.model.Node;

import de.alvovik.mertcraft.MertCraft;
import de.alvovik.mertcraft.entity.VoxelPlayer;
import de.alvovik.mertcraft.game.world.ClientWorld;
import de.alvovik.mertcraft.net.rpc.RPCClient;
import de.alvovik.mertcraft.screen.GameScreen;
import de.alvovik.mertcraft.screen.MainMenuScreen;
import de.alvovik.mertcraft.server.StandInServer;
import de.alvovik.mertcraft.shared.block.Block;
import de.alvovik.mertcraft.shared.block.BlockRegistry;
import de.alvovik.mertcraft.shared.entity.Player;
import de.alvovik.mertcraft.shared.net.packet.ChangeBlockPacket;
import de.alvovik.mertcraft.shared.net.packet.Services;
import de.alvovik.mertcraft.shared.net.packet.client.ClientInteractPacket;
import de.alvovik.mertcraft.shared.net.packet.client.ClientJoinPacket;
import de.alvovik.mertcraft.shared.net.packet.client.ClientMovePacket;
import de.alvovik.mertcraft.shared.net.rpc.DelayedResponse;
import de.alvovik.mertcraft.shared.net.rpc.RPCService;
import de.alvovik.mertcraft.shared.world.World;
import de.alvovik.mertcraft.shared.world.WorldGenerator;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The game against the stand-in server, with a second player on a connection of its own. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameTest {

    /**
     * The server and the local generator in the second test both use this seed, so their blocks
     * can be compared one by one.
     */
    private static final long SEED = 4242L;
    /**
     * Stone packed with data 0, the exact value that the block checks below compare against.
     */
    private static final short STONE = Block.pack(BlockRegistry.STONE.id, (byte) 0);

    /** Another client, as a second game would open it. */
    private static final class OtherClient extends RPCClient {
        /**
         * Sent in the join request and used afterwards to look this player up in the game's client
         * world.
         */
        final UUID id = UUID.randomUUID();
        /** The name of the last player the server told this client of. */
        volatile String joinedName;

        /**
         * The four client-to-server services get a RemoteExecutor, so execute sends them over the
         * connection. The server's join notice is handled here instead: it records the joined
         * player's name and returns null.
         */
        OtherClient() throws IOException {
            super(16384, 16384);
            registerListener(this);
            Services.register(rpcHandler);
            rpcHandler.setExecutor(Services.PlayerRequestJoinService.class, new RPCService.RemoteExecutor<>());
            rpcHandler.setExecutor(Services.PlayerMoveService.class, new RPCService.RemoteExecutor<>());
            rpcHandler.setExecutor(Services.PlayerInteractService.class, new RPCService.RemoteExecutor<>());
            rpcHandler.setExecutor(Services.PlayerChangeBlockService.class, new RPCService.RemoteExecutor<>());
            rpcHandler.setExecutor(Services.ServerPlayerJoinService.class, (target, joined) -> {
                joinedName = joined.player.getName();
                return null;
            });
        }

        /**
         * The pump thread and the test thread both use this client's handler and connection, and
         * this lock lets only one of them in at a time.
         */
        synchronized <T> T call(Callable<T> call) throws Exception {
            return call.call();
        }
    }

    /**
     * Created only inside the first test, after the failed Play, so later tests depend on that
     * test having run.
     */
    private static StandInServer server;
    private static OtherClient other;

    @BeforeAll
    static void startGame() throws Exception {
        start();
    }

    @AfterAll
    static void stopServer() {
        // The first test may fail before it creates the server, leaving this null.
        if (server != null) server.close();
    }

    private static ClientWorld world() {
        return GameSession.getInstance().getWorld();
    }

    private static GameScreen view() {
        return GameSession.getInstance().getView();
    }

    /** The mesh that the world renderer holds for a section. */
    private static ModelInstance sectionMesh(int x, int y, int z) throws Exception {
        // Reads the renderer's private section map by reflection and builds the key the way
        // sectionKey does. Horizontal coordinates use floorDiv so that negatives fall into the
        // lower chunk (x -1 gives -1, not 0), while y uses plain division, e.g. 109 gives section
        // 6. Returns null when no mesh is held for that section.
        WorldRenderer renderer = view().getWorldRenderer();
        Field sections = WorldRenderer.class.getDeclaredField("sections");
        sections.setAccessible(true);
        Method key = WorldRenderer.class.getDeclaredMethod("sectionKey", int.class, int.class, int.class);
        key.setAccessible(true);
        return ((Map<?, ModelInstance>) sections.get(renderer)).get(key.invoke(null, Math.floorDiv(x, 16), y / 16, Math.floorDiv(z, 16)));
    }

    @Test
    @Order(1)
    void aFailedPlayLeavesTheNextPlayFreeToJoinUnderTheNameSavedInSettings() throws Exception {
        // Kept so the wait can tell a freshly shown MainMenuScreen from this same instance.
        Object menu = onGl(MertCraft.instance::getScreen);
        // No server is listening yet, so this Play fails and the game goes back to a new menu.
        click("Play");
        waitFor(() -> MertCraft.instance.getScreen() instanceof MainMenuScreen && MertCraft.instance.getScreen() != menu, 30);

        // Runs on its own thread and is started only after the failed Play.
        server = new StandInServer(StandInServer.PORT, SEED);
        new Thread(server, "server").start();

        // The other player is there before this client joins.
        other = new OtherClient();
        assertTrue(other.connect("127.0.0.1", StandInServer.PORT));
        // Keeps the other client's incoming traffic processed every 5 ms under its lock. Any
        // exception ends the loop and the thread.
        Thread pump = new Thread(() -> {
            while (true) {
                try {
                    other.call(() -> { other.updateListener(); return null; });
                    Thread.sleep(5);
                } catch (Exception e) {
                    return;
                }
            }
        }, "other-client");
        // A daemon thread, so the loop does not keep the JVM alive after the tests end.
        pump.setDaemon(true);
        pump.start();
        // Waits up to 5 s (500 × 10 ms) for the connection to be ready. There is no assert here;
        // the join check below fails if it never is.
        for (int i = 0; i < 500 && !other.isReadyToSend(); i++) Thread.sleep(10);
        // The join goes through the server and its response completes only when the server
        // answers, which the loop below waits up to 5 s for.
        DelayedResponse<?> joined = other.call(() -> other.execute(Services.PlayerRequestJoinService.class, new ClientJoinPacket(other.id, "Other")));
        for (int i = 0; i < 500 && !joined.isDone(); i++) Thread.sleep(10);
        assertTrue(joined.isDone());

        click("Settings");
        type("Mert");
        click("Save");
        // The window lies over the Play button until it has faded out.
        waitFor(() -> find(MertCraft.instance.stage.getRoot(), "Save") == null, 10);
        click("Play");
        waitFor(() -> MertCraft.instance.getScreen() instanceof GameScreen, 120);
        // The other client heard of this player's join under the name typed into Settings, so the
        // second Play used the saved setting.
        assertEquals("Mert", other.joinedName);
    }

    @Test
    @Order(2)
    void theWorldHoldsTheBlocksGeneratedAroundTheSpawn() throws Exception {
        // Rebuilds the world locally in the server's order. The spawn column (0,0) comes first,
        // then rows cz -5 to -1 with cx -5 to 5, then row 0 with cx -5 to -1. That is 55 + 5
        // columns after the spawn.
        World expected = new World(SEED);
        WorldGenerator generator = new WorldGenerator(SEED);
        // The server makes the spawn column first, then each column as the client asks for it; the
        // columns asked for before the spawn column can reach into it with their leaves.
        generator.generateColumn(expected, expected.getOrCreateChunk(0, 0));
        for (int cz = -5; cz <= 0; cz++)
            for (int cx = -5; cx <= (cz < 0 ? 5 : -1); cx++) generator.generateColumn(expected, expected.getOrCreateChunk(cx, cz));

        onGl(() -> {
            // Compares each block of the spawn column, x and z 0 to 15, for heights 0 to 127.
            for (int y = 0; y < 128; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++)
                        assertEquals(expected.getBlock(x, y, z), world().getBlock(x, y, z));
            // Each of the 11 × 11 columns around the spawn must have arrived, checked by a solid
            // block at height 0 under its centre.
            for (int cz = -5; cz <= 5; cz++)
                for (int cx = -5; cx <= 5; cx++)
                    assertTrue(world().isSolid(cx * 16 + 8, 0, cz * 16 + 8));

            // The world takes the server's seed, and the player the id stored in the preferences.
            assertEquals(SEED, world().getSeed());
            Player self = GameSession.getInstance().getSelf();
            assertEquals(Gdx.app.getPreferences("HswCraft").getString("id"), self.getId().toString());
            // The block 1.5 below the player must be solid and his own block air. For a y of 65.6,
            // for example, block 64 must be solid and block 65 empty.
            assertTrue(world().isSolid(0, (int) (self.getY() - 1.5f), 0));
            assertFalse(world().isSolid(0, (int) self.getY(), 0));

            // The player who joined before is shown.
            Player early = world().getPlayer(other.id);
            assertEquals("Other", early.getName());
            // A render model exists for the player who was there before this client joined.
            assertNotNull(view().renderPlayers.get(early));
            return null;
        });
    }

    @Test
    @Order(3)
    void breakingAndPlacingChangeTheWorldAndRebuildTheSection() throws Exception {
        int x = 6, z = 6;
        int top = onGl(() -> {
            // Scans down from 127 to the highest solid block at (6, 6). The loop relies on there
            // being one, which the second test showed at height 0.
            int y = 127;
            while (!world().isSolid(x, y, z)) y--;
            return y;
        });
        // Kept to detect a rebuild by identity: a rebuilt section holds a different ModelInstance.
        ModelInstance before = onGl(() -> sectionMesh(x, top, z));
        assertNotNull(before);

        // The change goes out as a request, so the world and the mesh are polled below instead of
        // being checked at once.
        onGl(() -> GameSession.getInstance().execute(Services.PlayerChangeBlockService.class,
                new ChangeBlockPacket(x, top, z, Block.AIR_PACKED)));
        waitFor(() -> Block.isAir(world().getBlock(x, top, z)), 10);
        waitFor(() -> sectionMesh(x, top, z) != null && sectionMesh(x, top, z) != before, 10);

        ModelInstance broken = onGl(() -> sectionMesh(x, top, z));
        // Places an oak log where the broken block was, which must again change the block and
        // replace the mesh.
        short log = Block.pack(BlockRegistry.OAK_LOG.id, (byte) 0);
        onGl(() -> GameSession.getInstance().execute(Services.PlayerChangeBlockService.class,
                new ChangeBlockPacket(x, top, z, log)));
        waitFor(() -> world().getBlock(x, top, z) == log, 10);
        waitFor(() -> sectionMesh(x, top, z) != null && sectionMesh(x, top, z) != broken, 10);
    }

    @Test
    @Order(4)
    void collisionKeepsThePlayerOnTheGroundAndStopsHimAtAWall() throws Exception {
        // These edits go straight into the client world on the GL thread. They build a floor at y
        // 109 covering x -1 to 4 and z -1 to 1, and a two-high wall at x 3.
        onGl(() -> {
            // A floor at y 109 and a wall at x 3, high in the air over the spawn.
            for (int x = -1; x <= 4; x++)
                for (int z = -1; z <= 1; z++) world().setBlock(x, 109, z, STONE);
            world().setBlock(3, 110, 0, STONE);
            world().setBlock(3, 111, 0, STONE);

            Player self = GameSession.getInstance().getSelf();
            self.setPosition(0.5f, 111.2f, 0.5f);
            // A fresh controller over the client world. Thirty updates of 1/30 s each simulate one
            // second.
            PlayerController controller = new PlayerController(world());
            PerspectiveCamera cam = new PerspectiveCamera();
            for (int i = 0; i < 30; i++) controller.update(1 / 30f, cam);
            // After falling from 111.2 the player rests at 110.901 on the floor, and his x is not
            // moved.
            assertEquals(110.901f, self.getY(), 0.002f);
            assertEquals(0.5f, self.getX(), 0.001f);

            for (int i = 0; i < 30; i++) {
                // The push is set again before every step, so it lasts the whole second whatever
                // update does to the velocity.
                controller.vel.x = 20f;
                controller.update(1 / 30f, cam);
            }
            // He stops 0.301 short of the wall face at x 3, so at 2.699.
            assertEquals(3 - 0.301f, self.getX(), 0.002f);
            assertEquals(110.901f, self.getY(), 0.002f);

            // A block at head height stops him too, though the block at his feet lies one further.
            world().setBlock(3, 110, 0, Block.AIR_PACKED);
            world().setBlock(4, 110, 0, STONE);
            // Starts from the resting height on the floor again, with the wall now at head height
            // only.
            self.setPosition(0.5f, 110.901f, 0.5f);
            for (int i = 0; i < 30; i++) {
                controller.vel.x = 20f;
                controller.update(1 / 30f, cam);
            }
            assertEquals(3 - 0.301f, self.getX(), 0.002f);

            // Falling fast into two solid layers, he lands on the upper one.
            world().setBlock(0, 108, 0, STONE);
            self.setPosition(0.5f, 111.2f, 0.5f);
            // A single step at -40 covers 1.33 blocks from 111.2, enough to cross both layers at
            // once, yet he must end up standing on the upper one.
            controller.vel.set(0f, -40f, 0f);
            controller.update(1 / 30f, cam);
            assertEquals(110.901f, self.getY(), 0.002f);
            return null;
        });
    }

    @Test
    @Order(5)
    void anotherPlayerMovesSwingsChangesBlocksAndLeaves() throws Exception {
        // Sent by the other client. The wait below checks only x and the first velocity value, 5
        // and 1, as the game's copy of that player shows them.
        other.call(() -> other.execute(Services.PlayerMoveService.class,
                new ClientMovePacket(other.id, 5f, 70f, -5f, 90f, 0f, 1f, 0f, 0f)));
        waitFor(() -> world().getPlayer(other.id).getX() == 5f && world().getPlayer(other.id).velX == 1f, 10);

        // The interact request makes the other player's model start its arm swing on this client.
        other.call(() -> other.execute(Services.PlayerInteractService.class, new ClientInteractPacket(other.id)));
        waitFor(() -> view().renderPlayers.get(world().getPlayer(other.id)).getArmSwing().isPlaying(), 10);
        // Reads the swing's private node by reflection to check that it moves the node named ArmR.
        Field arm = VoxelPlayer.VoxelArmSwing.class.getDeclaredField("armR");
        arm.setAccessible(true);
        assertEquals("ArmR", ((Node) arm.get(onGl(() -> view().renderPlayers.get(world().getPlayer(other.id)).getArmSwing()))).id);
        // The first-person copy shows the right arm alone.
        ModelInstance copy = onGl(() -> view().renderPlayers.get(world().getPlayer(other.id)).getRightArmCopy());
        // Every child of Root in the first-person copy is enabled exactly when it is ArmR. The
        // node id serves as the failure message.
        for (Node node : copy.getNode("Root").getChildren())
            assertEquals(node.id.equals("ArmR"), node.parts.first().enabled, node.id);

        // Places stone at (-7, 100, 9), which lies in chunk (-1, 0), and waits for this client's
        // world to show it.
        other.call(() -> other.execute(Services.PlayerChangeBlockService.class, new ChangeBlockPacket(-7, 100, 9, STONE)));
        waitFor(() -> world().getBlock(-7, 100, 9) == STONE, 10);

        // Taken before the close because afterwards getPlayer returns null, and this object is
        // needed to check that its render model is gone.
        Player leaving = onGl(() -> world().getPlayer(other.id));
        // Closing the connection is the only leaving the test does; no quit packet is sent by
        // hand.
        other.close();
        waitFor(() -> world().getPlayer(other.id) == null && !view().renderPlayers.containsKey(leaving), 10);
    }
}
