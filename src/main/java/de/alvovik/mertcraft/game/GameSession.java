package de.alvovik.mertcraft.game;

import com.badlogic.gdx.Gdx;

import de.alvovik.mertcraft.MertCraft;
import de.alvovik.mertcraft.entity.VoxelPlayer;
import de.alvovik.mertcraft.game.world.ClientWorld;
import de.alvovik.mertcraft.io.Setting;
import de.alvovik.mertcraft.net.rpc.RPCClient;
import de.alvovik.mertcraft.screen.GameScreen;
import de.alvovik.mertcraft.screen.MainMenuScreen;
import de.alvovik.mertcraft.shared.entity.Player;
import de.alvovik.mertcraft.shared.log.Log;
import de.alvovik.mertcraft.shared.net.NetConnection;
import de.alvovik.mertcraft.shared.net.NetListener;
import de.alvovik.mertcraft.shared.net.packet.ChangeBlockPacket;
import de.alvovik.mertcraft.shared.net.packet.Services;
import de.alvovik.mertcraft.shared.net.packet.client.ClientInteractPacket;
import de.alvovik.mertcraft.shared.net.packet.client.ClientJoinPacket;
import de.alvovik.mertcraft.shared.net.packet.client.ClientMovePacket;
import de.alvovik.mertcraft.shared.net.packet.server.ServerLoginPlayerPacket;
import de.alvovik.mertcraft.shared.net.packet.server.ServerPlayerJoinedPacket;
import de.alvovik.mertcraft.shared.net.packet.server.ServerPlayerQuitPacked;
import de.alvovik.mertcraft.shared.net.packet.server.ServerSendChunkSectionPacket;
import de.alvovik.mertcraft.shared.net.rpc.DelayedResponse;
import de.alvovik.mertcraft.shared.net.rpc.RPCService;
import de.alvovik.mertcraft.shared.world.Chunk;
import de.alvovik.mertcraft.shared.world.ChunkPos;
import de.alvovik.mertcraft.shared.world.ChunkSection;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.Getter;

/**
 * Client side of one game connection; handles the RPC traffic for joining, chunk loading, players
 * and blocks, and holds the local world and game screen once the server has accepted the login.
 */
public class GameSession extends RPCClient implements NetListener {

    private final int SPAWN_CHUNK_RADIUS = 5;

    @Getter // ToDo: Do not make this public!
    private static GameSession instance;

    @Getter
    private Player self;
    @Getter
    private ClientWorld world;
    @Getter
    private GameScreen view;

    private final int chunksPerFrame = 50;
    private final HashMap<Long, Integer> chunkRequestQueue = new HashMap<>();

    int requestedSections = 0;
    private DelayedResponse<ServerSendChunkSectionPacket> last = null;


    int receivedSections = 0;
    private final ArrayDeque<ByteBuffer> sendQueue = new ArrayDeque<>();

    private final List<Player> pendingJoins = new ArrayList<>();

    private boolean worldReady = false;

    /**
     * Closes any earlier session that is still open before making a new one, so only one instance
     * is live; returns false when the socket cannot be created or the connect call fails.
     */
    public static boolean startSession() {
        if (instance != null && instance.getChannel().isOpen())
            instance.close();

        try {
            instance = new GameSession();
            return instance.connect(Setting.HOST, 42069);
        } catch (IOException exception) {
            Log.error("GameSession", "Failed to start session", exception);
            return false;
        }
    }

    private GameSession() throws IOException {
        // The two arguments are buffer sizes of 16384 each; a chunk section packet has to fit in
        // them.
        super(16384, 16384);
        registerListener(this);
        setupRPC();
    }

    private void setupRPC() {
        Services.register(rpcHandler);

        rpcHandler.setExecutor(Services.PlayerRequestJoinService.class, new RPCService.RemoteExecutor<>());
        // Runs when the server answers the join request: it builds the world and screen first,
        // then asks for the chunks around the spawn point.
        rpcHandler.setAutoSubscription(Services.PlayerRequestJoinService.class, (value, valid) -> {


            this.enterWorld(value);

            // Initial loading
            // floorDiv keeps negative coordinates in the right chunk: x = -1 gives chunk -1, while
            // plain division would give 0.
            int cxCenter = ChunkPos.toChunkX((int) Math.floor(self.getX()));
            int czCenter = ChunkPos.toChunkZ((int) Math.floor(self.getZ()));

            // With radius 5 this asks for 11 x 11 columns at 8 sections each, which is 968
            // requests, and each one adds to requestedSections.
            for (int dz = -SPAWN_CHUNK_RADIUS; dz <= SPAWN_CHUNK_RADIUS; dz++) {
                for (int dx = -SPAWN_CHUNK_RADIUS; dx <= SPAWN_CHUNK_RADIUS; dx++) {
                    int cx = cxCenter + dx;
                    int cz = czCenter + dz;

                    // lokale Section-Y-Bereiche
                    for (int y = 7; y >= 0; y--) {
                        world.getSectionLoader().load(cx, y, cz);
                        requestedSections++;
                    }
                }
            }
        });

        rpcHandler.setExecutor(Services.PlayerRequestChunkService.class, new RPCService.RemoteExecutor<>());
        // Gets one section reply. An all-air section stores no data and marks nothing dirty, but
        // it still counts toward the loading total.
        rpcHandler.setAutoSubscription(Services.PlayerRequestChunkService.class, (value, valid) -> {
            Chunk chunk = world.getOrCreateChunk(value.cx, value.cz);
            ChunkSection section = chunk.getOrCreateSection(value.sy);

            if(!value.isAllAir) {
                section.setData(value.blocks);
                view.getWorldRenderer().markDirtySection(chunk.cx, value.sy, chunk.cz);
            }

            // Show the game screen once every requested section has arrived
            receivedSections++;
            // The game screen is shown only when the number of replies equals the number of
            // requests, so one lost reply leaves the loading screen up. The screen check makes
            // sure it is switched only once.
            if (receivedSections == requestedSections && MertCraft.instance.getScreen() != view) {
                MertCraft.instance.stage.clear();
                MertCraft.instance.setScreen(view);
            }
        });

        rpcHandler.setExecutor(Services.ServerPlayerJoinService.class, new RPCService.Executor<ServerPlayerJoinedPacket, Void>(){
            @Override
            public DelayedResponse<Void> invoke(NetConnection target, ServerPlayerJoinedPacket param) {
                // Joins that arrive before enterWorld has run are held back here and replayed by
                // enterWorld, so no remote player goes missing.
                if (!worldReady || world == null) {
                    pendingJoins.add(param.player);
                    return null;
                }
                world.addPlayer(param.player);
                view.renderPlayers.put(param.player, new VoxelPlayer("steve64.png"));
                return null;
            }
        });

        rpcHandler.setExecutor(Services.ServerPlayerQuitService.class, new RPCService.Executor<ServerPlayerQuitPacked, Void>(){
            @Override
            public DelayedResponse<Void> invoke(NetConnection target, ServerPlayerQuitPacked param) {
                // A player still held back is only dropped from the held-back joins.
                if (!worldReady || world == null) {
                    pendingJoins.removeIf(p -> p.getId().equals(param.id));
                    return null;
                }
                // remove returns the VoxelPlayer, if there is one, which is disposed right away. It
                // must run before removePlayer, while getPlayer can still find the player by id.
                VoxelPlayer vp = view.renderPlayers.remove(world.getPlayer(param.id));
                if (vp != null)
                    vp.dispose();
                world.removePlayer(param.id);
                return null;
            }
        });

        rpcHandler.setExecutor(Services.PlayerMoveService.class, new RPCService.RemoteExecutor<>());
        rpcHandler.setExecutor(Services.ServerNotifyPlayerMovedService.class, new RPCService.Executor<ClientMovePacket, Void>(){
            @Override
            public DelayedResponse<Void> invoke(NetConnection target, ClientMovePacket param) {
                Player player = getWorld() == null ? null : getWorld().getPlayer(param.id);
                // Move updates that come before the world exists, or for ids that aren't in it,
                // such as players not yet joined, are dropped.
                if(player == null)
                    return null;

                player.setPosition(param.x, param.y, param.z);
                player.yaw = param.yaw;
                player.pitch = param.pitch;
                player.velX = param.velX;
                player.velY = param.velY;
                player.velZ = param.velZ;
                return null;
            }
        });

        rpcHandler.setExecutor(Services.PlayerInteractService.class, new RPCService.RemoteExecutor<>());
        rpcHandler.setExecutor(Services.ServerNotifyPlayerInteractService.class, new RPCService.Executor<ClientInteractPacket, Void>(){
            @Override
            public DelayedResponse<Void> invoke(NetConnection target, ClientInteractPacket param) {
                // enterWorld sets world and view together. Swings that come before it, or of ids
                // that have no model here, such as players not yet joined, are dropped.
                VoxelPlayer vp = world == null ? null : view.renderPlayers.get(world.getPlayer(param.id));
                if (vp != null)
                    vp.getArmSwing().start(null);
                return null;
            }
        });

        rpcHandler.setExecutor(Services.PlayerChangeBlockService.class, new RPCService.RemoteExecutor<>());
        // Applies this client's own confirmed block change locally and asks the renderer to
        // rebuild the sections it touches.
        rpcHandler.setAutoSubscription(Services.PlayerChangeBlockService.class, (value, valid) -> {
            world.setBlock(value.x, value.y, value.z, value.block);
            view.getWorldRenderer().notifyChange(value.x, value.y, value.z);
        });

        rpcHandler.setExecutor(Services.ServerUpdateBlockService.class, new RPCService.Executor<ChangeBlockPacket, Void>(){
            @Override
            public DelayedResponse<Void> invoke(NetConnection target, ChangeBlockPacket param) {
                world.setBlock(param.x, param.y, param.z, param.block);
                view.getWorldRenderer().notifyChange(param.x, param.y, param.z);
                return null;
            }
        });
    }

    @Override
    public void send(ByteBuffer payload) {
        // Packets made before the connection can send are queued in sendQueue; onConnect sends
        // them.
        if (!isReadyToSend()) {
            sendQueue.add(payload);
            return;
        }
        super.send(payload);
    }

    /**
     * Must run before any chunk or player handler that uses world or view. The world takes the
     * seed the server sends.
     */
    public void enterWorld(ServerLoginPlayerPacket packet) {
        world = new ClientWorld(packet.seed);
        self = new Player(Setting.ID, Setting.USERNAME, packet.x, packet.y, packet.z);

        world.addPlayer(self);
        view = new GameScreen();

        // Replays the joins held back while the world did not exist yet, then marks the world
        // ready so later joins are added straight away.
        for (Player p : pendingJoins) {
            world.addPlayer(p);
            view.renderPlayers.put(p, new VoxelPlayer("steve64.png"));
        }
        pendingJoins.clear();
        worldReady = true;
    }

    @Override
    public void updateListener() {
        super.updateListener();
        // The world is ticked only after the login reply has created it.
        if (world != null) world.update();
    }


    @Override
    public void onConnect(NetConnection connection) {
        Log.info("GameSession", "Connected to server!");
        // Packets queued before the connection could send go out first, in the order they were
        // made.
        while (!sendQueue.isEmpty())
            super.send(sendQueue.poll());
        // The join request goes out as soon as the connection is up; the reply starts the spawn
        // chunk load.
        execute(Services.PlayerRequestJoinService.class, new ClientJoinPacket(Setting.ID, Setting.USERNAME));
    }

    @Override
    public void onDisconnect(NetConnection connection) {
        Log.info("GameSession", "Disconnected from server!");
    }

    @Override
    public void close() {
        super.close();
        // Switching screens has to happen on the render thread, so it is posted there instead of
        // being called directly.
        Gdx.app.postRunnable(() -> MertCraft.instance.setScreen(new MainMenuScreen()));
        Log.info("GameSession", "Session closed!");
    }
}
