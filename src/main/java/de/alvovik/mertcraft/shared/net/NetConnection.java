package de.alvovik.mertcraft.shared.net;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ConcurrentLinkedQueue;

import lombok.Getter;

/**
 * One non-blocking TCP connection. Each packet travels as a 4-byte length followed by its bytes:
 * send frames it into the write buffer on the main thread, flush writes it out on the network
 * thread, and readData splits what arrives into whole packets for pollPacket.
 */
public class NetConnection {

    @Getter
    private final SocketChannel channel;
    private final ByteBuffer writeBuffer;
    private final ByteBuffer readBuffer;
    /**
     * readData fills this on the network thread and pollPacket drains it elsewhere, hence a
     * concurrent queue.
     */
    private final ConcurrentLinkedQueue<ByteBuffer> received = new ConcurrentLinkedQueue<>();
    /**
     * This is volatile because send reads it on the main thread. It is null until attachKey.
     */
    private volatile SelectionKey key;

    public NetConnection(SocketChannel channel, int writeBufferSize, int readBufferSize) throws IOException {
        this.channel = channel;
        // The channel must be non-blocking before it can be registered with a selector.
        channel.configureBlocking(false);
        writeBuffer = ByteBuffer.allocate(writeBufferSize);
        readBuffer = ByteBuffer.allocate(readBufferSize);
    }

    public void attachKey(SelectionKey key) {
        this.key = key;
        key.attach(this);
    }

    public boolean isConnected() {
        return channel.isOpen() && channel.isConnected();
    }

    /** Frames one packet, from its position to its limit, and asks the selector to write it. */
    public void send(ByteBuffer payload) {
        // The lock stops a send from interleaving with a concurrent flush's flip and compact.
        synchronized (writeBuffer) {
            // The check includes the 4-byte prefix, so a 100-byte payload needs 104 free bytes.
            if (writeBuffer.remaining() < 4 + payload.remaining())
                throw new NetException("Write buffer full: " + payload.remaining() + " bytes don't fit");
            writeBuffer.putInt(payload.remaining());
            writeBuffer.put(payload);
        }
        // The field is read once, so the check and the use see the same key.
        SelectionKey key = this.key;
        if (key != null && key.isValid()) {
            key.interestOpsOr(SelectionKey.OP_WRITE);
            // The wakeup makes a selector that is blocked in select notice the new interest at
            // once.
            key.selector().wakeup();
        }
    }

    /** Writes out what the write buffer holds; stops asking for OP_WRITE once it is empty. */
    public void flush() throws IOException {
        synchronized (writeBuffer) {
            // After flip, write and compact, a partial write leaves the unsent bytes at the front,
            // and later sends append after them.
            writeBuffer.flip();
            channel.write(writeBuffer);
            writeBuffer.compact();
            // A position of 0 after compact means every byte went out.
            if (writeBuffer.position() == 0 && key.isValid())
                key.interestOpsAnd(~SelectionKey.OP_WRITE);
        }
    }

    /** Reads what the socket holds and queues every complete packet; the peer's close throws. */
    public void readData() throws IOException {
        // New bytes append to any partial packet left over from the previous call.
        if (channel.read(readBuffer) < 0) throw new EOFException("Connection closed by the peer");
        readBuffer.flip();
        while (readBuffer.remaining() >= 4) {
            // An absolute get peeks at the length without consuming it, so an incomplete packet
            // stays whole in the buffer.
            int length = readBuffer.getInt(readBuffer.position());
            // A packet larger than the read buffer could never arrive whole, so it is rejected
            // instead of waited for.
            if (length < 0 || length + 4 > readBuffer.capacity())
                throw new NetException("Bad packet length " + length);
            if (readBuffer.remaining() < 4 + length) break;
            readBuffer.getInt();
            ByteBuffer packet = ByteBuffer.allocate(length);
            // The packet is copied out because compact overwrites the read buffer.
            packet.put(readBuffer.slice(readBuffer.position(), length)).flip();
            readBuffer.position(readBuffer.position() + length);
            received.add(packet);
        }
        // This moves the bytes of any partial packet to the front, ready for the next read.
        readBuffer.compact();
    }

    public ByteBuffer pollPacket() {
        return received.poll();
    }

    /** Serves the key that the selector reported for this connection. */
    public void update() throws IOException {
        // isReadable and isWritable throw on a cancelled key, so validity is checked before each.
        if (key.isValid() && key.isReadable()) readData();
        if (key.isValid() && key.isWritable()) flush();
    }

    public void close() throws IOException {
        // The key is null if attachKey never ran.
        if (key != null) key.cancel();
        channel.close();
    }
}
