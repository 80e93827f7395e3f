/*
 * Runs a real RPCClient against a peer pumped by hand: a NetConnection on the accepted socket,
 * registered with a selector, plus an RPCHandler with the services registered. Nothing runs in the
 * background. pumpUntil does both sides' work in one loop: the client's listener update, the
 * peer's read, dispatch of each received packet to the handler, and a flush of the answers. One
 * test answers a request later through a DelayedResponse, and the other makes a call that has no
 * answer.
 */
package de.alvovik.mertcraft.shared.net.rpc;

import static org.junit.jupiter.api.Assertions.*;

import de.alvovik.mertcraft.net.rpc.RPCClient;
import de.alvovik.mertcraft.shared.net.NetConnection;
import de.alvovik.mertcraft.shared.net.packet.Services;
import de.alvovik.mertcraft.shared.net.packet.client.ClientMovePacket;
import de.alvovik.mertcraft.shared.net.packet.client.ClientRequestChunkSectionPacket;
import de.alvovik.mertcraft.shared.net.packet.server.ServerSendChunkSectionPacket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The client's RPCClient against a peer with its own RPCHandler, over 127.0.0.1. */
class RPCHandlerTest {

    /**
     * Exposes the protected handler, and sets RemoteExecutors so that execute sends these two
     * services to the peer.
     */
    private static final class Client extends RPCClient {
        Client() throws IOException {
            super(16384, 16384);
            registerListener(this);
            Services.register(rpcHandler);
            rpcHandler.setExecutor(Services.PlayerRequestChunkService.class, new RPCService.RemoteExecutor<>());
            rpcHandler.setExecutor(Services.PlayerMoveService.class, new RPCService.RemoteExecutor<>());
        }

        RPCHandler handler() { return rpcHandler; }
    }

    private ServerSocketChannel server;
    private Selector selector;
    private NetConnection peer;
    /**
     * JUnit creates a new test instance for each test, so executors set in one test do not reach
     * the next.
     */
    private final RPCHandler peerHandler = new RPCHandler();
    private Client client;

    @BeforeEach
    void connect() throws Exception {
        server = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        client = new Client();
        assertTrue(client.connect("127.0.0.1", ((InetSocketAddress) server.getLocalAddress()).getPort()));
        peer = new NetConnection(server.accept(), 16384, 16384);
        selector = Selector.open();
        // Attaching the key lets the peer's flush manage write interest for its answers.
        peer.attachKey(peer.getChannel().register(selector, SelectionKey.OP_READ));
        Services.register(peerHandler);
        // Every test starts only after the client is ready to send.
        pumpUntil(client::isReadyToSend);
    }

    @AfterEach
    void close() throws IOException {
        client.close();
        peer.close();
        selector.close();
        server.close();
    }

    /** Runs both peers' main-thread work until the condition holds. */
    private void pumpUntil(BooleanSupplier condition) throws Exception {
        // At most 300 rounds of 10 ms (about 3 s). The assert afterwards makes a condition that
        // never holds fail the test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            client.updateListener();
            peer.readData();
            ByteBuffer packet;
            while ((packet = peer.pollPacket()) != null) peerHandler.onReceive(peer, packet);
            peer.flush();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void aCallIsAnsweredWhenThePeersResponseCompletes() throws Exception {
        List<DelayedResponse<ServerSendChunkSectionPacket>> answers = new ArrayList<>();
        // The peer does not answer right away. It hands back a DelayedResponse kept in the list,
        // to be completed by the test later.
        peerHandler.setExecutor(Services.PlayerRequestChunkService.class, (target, request) -> {
            DelayedResponse<ServerSendChunkSectionPacket> answer = new DelayedResponse<>();
            answers.add(answer);
            return answer;
        });
        List<ServerSendChunkSectionPacket> subscribed = new ArrayList<>();
        // Called on the client with the value and a valid flag when a response to this service
        // arrives. It must fire once, with the same object the call returns.
        client.handler().setAutoSubscription(Services.PlayerRequestChunkService.class, (value, valid) -> {
            assertTrue(valid);
            subscribed.add(value);
        });

        DelayedResponse<ServerSendChunkSectionPacket> response =
                client.execute(Services.PlayerRequestChunkService.class, new ClientRequestChunkSectionPacket(-2, 3, 5));
        // Pumps until the request has reached the peer's executor.
        pumpUntil(() -> answers.size() == 1);
        pumpUntil(() -> true);
        // The peer has not completed its answer, so the caller's response is still open.
        assertFalse(response.isDone());

        // Completing it with null blocks and true sends the answer at the peer's next flush.
        answers.get(0).complete(new ServerSendChunkSectionPacket(-2, 3, 5, null, true));
        pumpUntil(response::isDone);
        assertEquals(-2, response.getValue().cx);
        assertEquals(5, response.getValue().sy);
        assertEquals(List.of(response.getValue()), subscribed);
    }

    @Test
    void aCallWithoutAnswerLeavesNothingWaiting() throws Exception {
        List<ClientMovePacket> moves = new ArrayList<>();
        peerHandler.setExecutor(Services.PlayerMoveService.class, (target, move) -> {
            moves.add(move);
            return null;
        });
        UUID id = UUID.randomUUID();
        // A service answering Void gives a response that is done at once, before any pumping.
        DelayedResponse<Void> response = client.execute(Services.PlayerMoveService.class,
                new ClientMovePacket(id, 1, 2, 3, 4, 5, 6, 7, 8));
        assertTrue(response.isDone());
        // The move still has to reach the peer, with its fields intact; velZ is the last argument,
        // 8.
        pumpUntil(() -> moves.size() == 1);
        assertEquals(id, moves.get(0).id);
        assertEquals(8, moves.get(0).velZ);
    }
}
