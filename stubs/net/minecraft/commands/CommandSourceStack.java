// Stand-in for Minecraft 1.20.1's CommandSourceStack: who runs a command (a player or the console) and their permission.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permission;

    /** A player's source carries the player's OP level; the console (player null) has level 4. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        this.permission = player == null ? 4 : player.opLevel();
    }

    /** getPlayer, null for the console */
    public ServerPlayer m_230896_() { return player; }

    /** sendSystemMessage */
    public void m_243053_(Component message) {
        if (player != null) player.m_213846_(message);
        else System.out.println("[server] " + message.getString());
    }

    /** sendFailure */
    public void m_81352_(Component message) { m_243053_(message); }

    /** getServer */
    public MinecraftServer m_81377_() { return server; }

    /** hasPermission */
    public boolean m_6761_(int level) { return permission >= level; }
}
