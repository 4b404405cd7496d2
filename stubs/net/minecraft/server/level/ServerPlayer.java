// Stand-in for Minecraft 1.20.1's ServerPlayer: a connected player on the server; its messages go to the client of the same player.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    /** server */
    public final MinecraftServer f_8924_;
    private final int opLevel;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, GameProfile profile, int opLevel) {
        super(profile, new Level(false));
        this.f_8924_ = server;
        this.opLevel = opLevel;
    }

    public int opLevel() { return opLevel; }

    @Override
    public MinecraftServer m_20194_() { return f_8924_; }

    /** hasDisconnected */
    public boolean m_9232_() { return disconnected; }

    public void disconnect() {
        disconnected = true;
        setRemoved();
    }

    @Override
    public void m_213846_(Component message) {
        Minecraft client = Minecraft.m_91087_();
        // Delivers straight to the local client player with the same UUID, not as a network
        // packet, and drops the message otherwise.
        if (!disconnected && client != null && client.f_91074_ != null && client.f_91074_.m_20148_().equals(m_20148_())) {
            client.f_91074_.m_213846_(message);
        }
    }

    /** Closes the open container, as the client's close packet does. */
    public void closeContainer() { f_36096_ = inventoryMenu; }
}
