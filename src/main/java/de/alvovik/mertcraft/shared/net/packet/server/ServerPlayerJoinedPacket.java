/*
 * Wraps one Player and hands sizing, writing and reading to the shared Player.Serializer.instance.
 * The wrapper adds no bytes of its own.
 */
package de.alvovik.mertcraft.shared.net.packet.server;

import de.alvovik.mertcraft.shared.entity.Player;
import de.alvovik.mertcraft.shared.serialize.ISerializer;

import java.nio.ByteBuffer;

import lombok.AllArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@ToString
public class ServerPlayerJoinedPacket {
    public Player player;

    public static final class Serializer implements ISerializer<ServerPlayerJoinedPacket> {
        @Override
        public int getNecessarySize(ServerPlayerJoinedPacket element) {
            // The size is exactly the Player encoding's size, with no header.
            return Player.Serializer.instance.getNecessarySize(element.player);
        }

        @Override
        public void serialize(ByteBuffer buffer, ServerPlayerJoinedPacket element) {
            Player.Serializer.instance.serialize(buffer, element.player);
        }

        @Override
        public ServerPlayerJoinedPacket deserialize(ByteBuffer buffer) {
            // The packet's wire form is the Player encoding alone, so any change to
            // Player.Serializer changes this packet's format as well.
            return new ServerPlayerJoinedPacket(
                    Player.Serializer.instance.deserialize(buffer)
            );
        }
    }
}
