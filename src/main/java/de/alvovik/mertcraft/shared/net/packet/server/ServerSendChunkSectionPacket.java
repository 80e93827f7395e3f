/*
 * Sends one chunk section: a 13-byte header of three int coordinates and an all-air flag byte.
 * Unless the flag is set, every block follows as a short; when it is set, no block data is written
 * at all.
 */
package de.alvovik.mertcraft.shared.net.packet.server;

import de.alvovik.mertcraft.shared.serialize.ISerializer;
import de.alvovik.mertcraft.shared.world.ChunkSection;

import java.nio.ByteBuffer;

import lombok.AllArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@ToString
public class ServerSendChunkSectionPacket {
    public int cx, cz, sy;
    public short[] blocks;
    public boolean isAllAir;

    public static final class Serializer implements ISerializer<ServerSendChunkSectionPacket> {
        @Override
        public int getNecessarySize(ServerSendChunkSectionPacket element) {
            // The header is 4 * 3 + 1 = 13 bytes, and each block adds 2. For example, an 8-entry
            // blocks array gives 13 + 16 = 29; an all-air element stays at 13 whatever blocks
            // holds.
            int size = 4*3 + 1;
            if (!element.isAllAir) size += element.blocks.length * 2;
            return size;
        }

        @Override
        public void serialize(ByteBuffer buffer, ServerSendChunkSectionPacket element) {
            buffer.putInt(element.cx);
            buffer.putInt(element.cz);
            buffer.putInt(element.sy);
            // The flag is written as 1 or 0 so that deserialize can test get() == 1.
            buffer.put((byte) (element.isAllAir ? 1 : 0));

            if (!element.isAllAir) for (short s : element.blocks) {
                buffer.putShort(s);
            }
        }

        @Override
        public ServerSendChunkSectionPacket deserialize(ByteBuffer buffer) {
            int cx = buffer.getInt();
            int cz = buffer.getInt();
            int sy = buffer.getInt();
            boolean allAir = buffer.get() == 1;
            short[] blocks;
            // An all-air section comes back with null blocks, so readers must check isAllAir
            // before indexing blocks.
            if (allAir) blocks = null;
            else {
                // The read count is fixed at SIZE cubed rather than taken from the stream. A
                // sender's blocks array must therefore hold exactly that many entries to keep
                // later reads aligned.
                blocks = new short[ChunkSection.SIZE * ChunkSection.SIZE * ChunkSection.SIZE];
                for (int i = 0; i < blocks.length; i++)
                    blocks[i] = buffer.getShort();
            }
            return new ServerSendChunkSectionPacket(
                    cx, cz, sy, blocks, allAir
            );
        }
    }
}
