/*
 * Tests NetConnection's packet framing over a loopback socket pair. Bytes are written by hand on
 * the raw client channel, as a 4-byte big-endian length and then the payload, and the
 * NetConnection on the accepted side reads and splits them. The last test instead sends through a
 * NetConnection wrapped around the raw channel and reads back on the other side. BeforeEach gives
 * each test new sockets, and AfterEach closes them.
 */
package de.alvovik.mertcraft.shared.net;

import static org.junit.jupiter.api.Assertions.*;

import de.alvovik.mertcraft.shared.net.packet.server.ServerSendChunkSectionPacket;
import de.alvovik.mertcraft.shared.serialize.BinarySerializer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NetConnectionTest {

    private ServerSocketChannel server;
    private SocketChannel raw;
    private NetConnection connection;

    @BeforeEach
    void connect() throws IOException {
        // Binding to port 0 lets the system pick a free port.
        server = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        raw = SocketChannel.open(server.getLocalAddress());
        // The raw connect has already completed, so this accept returns the matching server-side
        // channel.
        connection = new NetConnection(server.accept(), 16384, 16384);
    }

    @AfterEach
    void close() throws IOException {
        connection.close();
        raw.close();
        server.close();
    }

    /**
     * Reads and polls up to 200 times, 10 ms apart (about 2 s). Returns null if no complete packet
     * arrived.
     */
    private ByteBuffer poll() throws IOException, InterruptedException {
        for (int i = 0; i < 200; i++) {
            connection.readData();
            ByteBuffer packet = connection.pollPacket();
            if (packet != null) return packet;
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    void severalPacketsInOneReadAreSplit() throws Exception {
        // Two frames, of 3 and 2 bytes, sent in a single write.
        raw.write(ByteBuffer.wrap(new byte[]{0, 0, 0, 3, 'a', 'b', 'c', 0, 0, 0, 2, 'd', 'e'}));
        assertEquals(ByteBuffer.wrap(new byte[]{'a', 'b', 'c'}), poll());
        // The second frame is already in the buffer, so it is polled without another read.
        assertEquals(ByteBuffer.wrap(new byte[]{'d', 'e'}), connection.pollPacket());
        assertNull(connection.pollPacket());
    }

    @Test
    void aPacketSplitOverTwoReadsComesOutWhole() throws Exception {
        // The header announces 5 bytes but only 2 follow, so no packet may come out yet.
        raw.write(ByteBuffer.wrap(new byte[]{0, 0, 0, 5, 1, 2}));
        assertNull(poll());
        raw.write(ByteBuffer.wrap(new byte[]{3, 4, 5}));
        assertEquals(ByteBuffer.wrap(new byte[]{1, 2, 3, 4, 5}), poll());
    }

    @Test
    void aChunkSectionFitsTheGameBuffers() throws Exception {
        NetConnection sender = new NetConnection(raw, 16384, 16384);
        try (Selector selector = Selector.open()) {
            // The key is attached so that send can switch on write interest for this channel.
            sender.attachKey(raw.register(selector, SelectionKey.OP_READ));
            // A full section of 4096 shorts, 8192 bytes plus the packet's other fields, must pass
            // through buffers of 16384.
            short[] blocks = new short[16 * 16 * 16];
            blocks[4095] = 0x0100;
            sender.send(BinarySerializer.serialize(new ServerSendChunkSectionPacket(1, 2, 3, blocks, false)));
            SelectionKey key = raw.keyFor(selector);
            // send only queues the data and turns on OP_WRITE. flush writes it out and clears that
            // interest again.
            assertTrue((key.interestOps() & SelectionKey.OP_WRITE) != 0);
            sender.flush();
            assertEquals(0, key.interestOps() & SelectionKey.OP_WRITE);

            // The receiving side reads the frame, and deserializing it must give back the last
            // block and the section's y.
            var back = (ServerSendChunkSectionPacket) BinarySerializer.deserialize(poll());
            assertEquals(0x0100, back.blocks[4095]);
            assertEquals(3, back.sy);
        }
    }
}
