/*
 * Stand-in for the game server. The real server is a host program that is not part of this
 * client; this plain replacement lets the client run against something real on this machine. It
 * is built on the project's own shared classes (NetConnection, RPCHandler, Services, the packets,
 * World, WorldGenerator): it generates the world from a seed, answers joins and chunk requests,
 * applies block changes, and relays moves, swings, joins and quits to the other players.
 */
package de.alvovik.mertcraft.server;

import de.alvovik.mertcraft.shared.entity.Player;
import de.alvovik.mertcraft.shared.log.Log;
import de.alvovik.mertcraft.shared.net.NetConnection;
import de.alvovik.mertcraft.shared.net.NetException;
import de.alvovik.mertcraft.shared.net.packet.ChangeBlockPacket;
import de.alvovik.mertcraft.shared.net.packet.Services;
import de.alvovik.mertcraft.shared.net.packet.client.ClientInteractPacket;
import de.alvovik.mertcraft.shared.net.packet.client.ClientJoinPacket;
import de.alvovik.mertcraft.shared.net.packet.client.ClientMovePacket;
import de.alvovik.mertcraft.shared.net.packet.client.ClientRequestChunkSectionPacket;
import de.alvovik.mertcraft.shared.net.packet.server.ServerLoginPlayerPacket;
import de.alvovik.mertcraft.shared.net.packet.server.ServerPlayerJoinedPacket;
import de.alvovik.mertcraft.shared.net.packet.server.ServerPlayerQuitPacked;
import de.alvovik.mertcraft.shared.net.packet.server.ServerSendChunkSectionPacket;
import de.alvovik.mertcraft.shared.net.rpc.DelayedResponse;
import de.alvovik.mertcraft.shared.net.rpc.RPCHandler;
import de.alvovik.mertcraft.shared.net.rpc.RPCService;
import de.alvovik.mertcraft.shared.world.Chunk;
import de.alvovik.mertcraft.shared.world.ChunkPos;
import de.alvovik.mertcraft.shared.world.ChunkSection;
import de.alvovik.mertcraft.shared.world.World;
import de.alvovik.mertcraft.shared.world.WorldConfig;
import de.alvovik.mertcraft.shared.world.WorldGenerator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class StandInServer implements Runnable {

    public static final int PORT = 42069;
    private static final int BUFFER_SIZE = 1 << 16;

    private final long seed;
    private final World world;
    private final WorldGenerator generator;
    private final Set<Long> generated = new HashSet<>();

    private final RPCHandler rpc = new RPCHandler();
    private final Selector selector = Selector.open();
    private final ServerSocketChannel server = ServerSocketChannel.open();
    /** Every open connection, with its player once it has joined. */
    private final Map<NetConnection, Player> connections = new LinkedHashMap<>();
    private volatile boolean running = true;

    public static void main(String[] args) throws IOException {
        long seed = args.length > 0 ? Long.parseLong(args[0]) : new Random().nextLong();
        new StandInServer(PORT, seed).run();
    }

    public StandInServer(int port, long seed) throws IOException {
        this.seed = seed;
        this.world = new World(seed);
        this.generator = new WorldGenerator(seed);

        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server.configureBlocking(false);
        server.register(selector, SelectionKey.OP_ACCEPT);
        setupRPC();
        Log.info("Server", "Listening on port " + port + " with seed " + seed);
    }

    private void setupRPC() {
        Services.register(rpc);
        rpc.setExecutor(Services.ServerPlayerJoinService.class, new RPCService.RemoteExecutor<>());
        rpc.setExecutor(Services.ServerPlayerQuitService.class, new RPCService.RemoteExecutor<>());
        rpc.setExecutor(Services.ServerNotifyPlayerMovedService.class, new RPCService.RemoteExecutor<>());
        rpc.setExecutor(Services.ServerNotifyPlayerInteractService.class, new RPCService.RemoteExecutor<>());
        rpc.setExecutor(Services.ServerUpdateBlockService.class, new RPCService.RemoteExecutor<>());

        rpc.setExecutor(Services.PlayerRequestJoinService.class, (connection, join) -> {
            Player player = new Player(join.id, join.name, 0.5f, spawnHeight(0, 0), 0.5f);
            for (Player other : connections.values())
                if (other != null) execute(connection, Services.ServerPlayerJoinService.class, new ServerPlayerJoinedPacket(other));
            sendOthers(connection, Services.ServerPlayerJoinService.class, new ServerPlayerJoinedPacket(player));
            connections.put(connection, player);
            Log.info("Server", player.getName() + " joined");
            return DelayedResponse.of(new ServerLoginPlayerPacket(player.getX(), player.getY(), player.getZ(), seed));
        });

        rpc.setExecutor(Services.PlayerRequestChunkService.class, (connection, request) -> {
            ChunkSection section = column(request.cx, request.cz).getSection(request.sy);
            boolean allAir = section == null || section.isEmptyAir();
            return DelayedResponse.of(new ServerSendChunkSectionPacket(request.cx, request.cz, request.sy,
                    allAir ? null : section.getBlocks(), allAir));
        });

        rpc.setExecutor(Services.PlayerChangeBlockService.class, (connection, change) -> {
            column(ChunkPos.toChunkX(change.x), ChunkPos.toChunkZ(change.z));
            world.setBlock(change.x, change.y, change.z, change.block);
            sendOthers(connection, Services.ServerUpdateBlockService.class, change);
            return DelayedResponse.of(change);
        });

        rpc.setExecutor(Services.PlayerMoveService.class, (connection, move) -> {
            Player player = connections.get(connection);
            if (player != null) player.setPosition(move.x, move.y, move.z);
            sendOthers(connection, Services.ServerNotifyPlayerMovedService.class, move);
            return null;
        });

        rpc.setExecutor(Services.PlayerInteractService.class, (connection, interact) -> {
            sendOthers(connection, Services.ServerNotifyPlayerInteractService.class, interact);
            return null;
        });
    }

    /** The column, generated on its first use. */
    private Chunk column(int cx, int cz) {
        Chunk chunk = world.getOrCreateChunk(cx, cz);
        if (generated.add(ChunkPos.toChunkKey(cx, cz))) generator.generateColumn(world, chunk);
        return chunk;
    }

    /** The centre height of a player standing on the highest solid block at (x, z). */
    private float spawnHeight(int x, int z) {
        column(ChunkPos.toChunkX(x), ChunkPos.toChunkZ(z));
        int y = WorldConfig.WORLD_MAX_Y - 1;
        while (y > WorldConfig.WORLD_MIN_Y && !world.isSolid(x, y, z)) y--;
        return y + 1 + 0.9f + 0.01f;
    }

    private <I> void execute(NetConnection target, Class<? extends RPCService<I, Void>> service, I param) {
        try {
            rpc.getByClass(service).execute(target, param);
        } catch (NetException e) {
            Log.warn("Server", "Could not send to a client: " + e.getMessage());
        }
    }

    private <I> void sendOthers(NetConnection except, Class<? extends RPCService<I, Void>> service, I param) {
        for (Map.Entry<NetConnection, Player> entry : connections.entrySet())
            if (entry.getKey() != except && entry.getValue() != null) execute(entry.getKey(), service, param);
    }

    @Override
    public void run() {
        while (running) {
            try {
                selector.select();
                for (SelectionKey key : selector.selectedKeys()) {
                    if (key.isValid() && key.isAcceptable()) accept();
                    else if (key.attachment() instanceof NetConnection connection) serve(connection);
                }
                selector.selectedKeys().clear();
            } catch (IOException e) {
                Log.error("Server", "Server loop failed", e);
                running = false;
            }
        }
        try {
            for (NetConnection connection : connections.keySet()) connection.close();
            server.close();
            selector.close();
        } catch (IOException e) {
            Log.error("Server", "Failed to close", e);
        }
    }

    private void accept() throws IOException {
        SocketChannel channel = server.accept();
        if (channel == null) return;
        NetConnection connection = new NetConnection(channel, BUFFER_SIZE, BUFFER_SIZE);
        connection.attachKey(channel.register(selector, SelectionKey.OP_READ));
        connections.put(connection, null);
    }

    private void serve(NetConnection connection) {
        try {
            connection.update();
            ByteBuffer packet;
            while ((packet = connection.pollPacket()) != null) rpc.onReceive(connection, packet);
        } catch (IOException | RuntimeException e) {
            Log.warn("Server", "Dropping a client: " + e);
            try { connection.close(); } catch (IOException ignore) {}
        }
        if (!connection.isConnected() && connections.containsKey(connection)) {
            Player player = connections.remove(connection);
            if (player != null) {
                Log.info("Server", player.getName() + " left");
                sendOthers(connection, Services.ServerPlayerQuitService.class, new ServerPlayerQuitPacked(player.getId()));
            }
        }
    }

    /** Stops the loop, which then closes every connection. */
    public void close() {
        running = false;
        selector.wakeup();
    }
}
