// Stand-in for Forge 47's NetworkEvent: the context a packet handler gets on its receiving side.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    /**
     * Holds only the sender and work queue; Forge's Context also carries the connection and the
     * packet's direction.
     */
    public static class Context {
        private final ServerPlayer sender;
        private final Executor workQueue;

        /** sender is the sending player on the server side, null on the client side. */
        public Context(ServerPlayer sender, Executor workQueue) {
            this.sender = sender;
            this.workQueue = workQueue;
        }

        /** Runs the work on the receiving side's main thread. */
        public CompletableFuture<Void> enqueueWork(Runnable work) { return CompletableFuture.runAsync(work, workQueue); }

        public ServerPlayer getSender() { return sender; }

        /** Packets are always handled here; the flag is not needed. */
        public void setPacketHandled(boolean handled) {}
    }
}
