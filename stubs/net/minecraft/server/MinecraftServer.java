// Stand-in for Minecraft 1.20.1's MinecraftServer: players, commands, ticks and the work scheduled on its thread.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer implements Executor {
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** getPlayerList */
    public PlayerList m_6846_() { return playerList; }

    public CommandDispatcher<CommandSourceStack> getCommands() { return commands; }

    /** Work handed to the server thread runs after the current tick. */
    @Override
    public void execute(Runnable task) { tasks.add(task); }

    /** One tick: the tick events, then the work scheduled on the server. */
    public void tickServer() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        runPendingTasks();
    }

    public void runPendingTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }

    /** Runs a typed command line; a line no permitted command matches is reported to the source. */
    public int performCommand(CommandSourceStack source, String line) {
        try {
            return commands.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        }
    }
}
