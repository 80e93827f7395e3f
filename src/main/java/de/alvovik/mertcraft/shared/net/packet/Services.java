/*
 * Declares the request/reply pairings used by the RPC layer. Each is an empty final subclass of
 * RPCService whose two type arguments name the request packet and the reply type, with Void as the
 * second argument for most of them. register hands one instance of each to an RPCHandler.
 */
package de.alvovik.mertcraft.shared.net.packet;

import de.alvovik.mertcraft.shared.net.packet.client.ClientInteractPacket;
import de.alvovik.mertcraft.shared.net.packet.client.ClientJoinPacket;
import de.alvovik.mertcraft.shared.net.packet.client.ClientMovePacket;
import de.alvovik.mertcraft.shared.net.packet.client.ClientRequestChunkSectionPacket;
import de.alvovik.mertcraft.shared.net.packet.server.ServerLoginPlayerPacket;
import de.alvovik.mertcraft.shared.net.packet.server.ServerPlayerJoinedPacket;
import de.alvovik.mertcraft.shared.net.packet.server.ServerPlayerQuitPacked;
import de.alvovik.mertcraft.shared.net.packet.server.ServerSendChunkSectionPacket;
import de.alvovik.mertcraft.shared.net.rpc.RPCHandler;
import de.alvovik.mertcraft.shared.net.rpc.RPCService;

public interface Services {

    /**
     * Registers each of the ten declared services exactly once. A new service class declared below
     * must also be added here, or this method will not register it.
     */
    static void register(RPCHandler handler) {
        handler.register(new PlayerRequestJoinService());
        handler.register(new PlayerRequestChunkService());
        handler.register(new ServerPlayerQuitService());
        handler.register(new ServerPlayerJoinService());
        handler.register(new PlayerMoveService());
        handler.register(new ServerNotifyPlayerMovedService());
        handler.register(new PlayerInteractService());
        handler.register(new ServerNotifyPlayerInteractService());
        handler.register(new PlayerChangeBlockService());
        handler.register(new ServerUpdateBlockService());
    }

    final class PlayerRequestJoinService extends RPCService<ClientJoinPacket, ServerLoginPlayerPacket> { }

    final class PlayerRequestChunkService extends RPCService<ClientRequestChunkSectionPacket, ServerSendChunkSectionPacket> { }

    final class PlayerMoveService extends RPCService<ClientMovePacket, Void> { }

    final class PlayerInteractService extends RPCService<ClientInteractPacket, Void> { }

    /**
     * Uses the same packet type for both request and reply.
     */
    final class PlayerChangeBlockService extends RPCService<ChangeBlockPacket, ChangeBlockPacket> { }

    final class ServerPlayerJoinService extends RPCService<ServerPlayerJoinedPacket, Void> { }

    final class ServerPlayerQuitService extends RPCService<ServerPlayerQuitPacked, Void> { }

    /**
     * Reuses ClientMovePacket as its request type, so that class appears in two services here,
     * alongside PlayerMoveService.
     */
    final class ServerNotifyPlayerMovedService extends RPCService<ClientMovePacket, Void> { }

    /**
     * Shares ClientInteractPacket with PlayerInteractService as its request type.
     */
    final class ServerNotifyPlayerInteractService extends RPCService<ClientInteractPacket, Void> { }

    /**
     * ChangeBlockPacket also serves as both sides of PlayerChangeBlockService. Here it is paired
     * with Void, so this is its third use as a type argument.
     */
    final class ServerUpdateBlockService extends RPCService<ChangeBlockPacket, Void> { }
}
