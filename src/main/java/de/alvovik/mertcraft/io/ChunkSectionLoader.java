package de.alvovik.mertcraft.io;

import de.alvovik.mertcraft.game.GameSession;
import de.alvovik.mertcraft.shared.net.packet.Services;
import de.alvovik.mertcraft.shared.net.packet.client.ClientRequestChunkSectionPacket;
import de.alvovik.mertcraft.shared.net.packet.server.ServerSendChunkSectionPacket;
import de.alvovik.mertcraft.shared.net.rpc.DelayedResponse;

import java.util.ArrayDeque;

import lombok.AllArgsConstructor;
import lombok.ToString;

/**
 * Requests go out one at a time. The head of the queue is the section currently being requested,
 * and it is removed only after its response has completed.
 */
public class ChunkSectionLoader {

    @AllArgsConstructor
    @ToString
    private static final class Identifier {
        int cx;
        int cz;
        int sy;

        /**
         * equals is overridden so that the contains() check in load() treats equal coordinates as
         * duplicates. ArrayDeque compares with equals only.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) return false;
            if (obj == this) return true;
            if (!(obj instanceof Identifier other)) return false;
            return this.cx == other.cx && this.cz == other.cz && this.sy == other.sy;
        }
    }

    private final ArrayDeque<Identifier> toLoad = new ArrayDeque<>();
    private DelayedResponse<ServerSendChunkSectionPacket> lastTask = null;
    private final GameSession session;

    public ChunkSectionLoader(GameSession session) {
        this.session = session;
    }

    public void update() {
        if (lastTask != null && !lastTask.isDone()) return;      //when there was a request and it is not done yet
        if (lastTask != null) {         //when there was a request, but it is already finished
            lastTask = null;
            // This drops the head, which is the section whose request just finished.
            toLoad.remove();        //remove the request from the queue
            if (toLoad.isEmpty()) return;   //return when there are no other requests
        }

        Identifier next = toLoad.peek();    //if no request was ever made or the last one was popped, make a new
        if (next != null) lastTask = this.session.execute(Services.PlayerRequestChunkService.class,
                new ClientRequestChunkSectionPacket(next.cx, next.cz, next.sy));
    }

    public boolean load(int cx, int sy, int cz) {
        Identifier identifier = new Identifier(cx, cz, sy);
        // This is a linear scan of the queue. A section already queued or in flight is not added
        // again.
        if (toLoad.contains(identifier)) return false;
        toLoad.add(identifier);
        return true;
    }

    public boolean isFinished() {
        return toLoad.isEmpty();
    }
}
