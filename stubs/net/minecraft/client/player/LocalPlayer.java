// Stand-in for Minecraft 1.20.1's LocalPlayer: the client's player; keeps the chat lines it was shown.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class LocalPlayer extends Player {
    /**
     * Keeps the messages as strings instead of showing them in the chat window.
     */
    public final List<String> chat = new ArrayList<>();

    public LocalPlayer(GameProfile profile) { super(profile, new Level(true)); }

    @Override
    public void m_213846_(Component message) { chat.add(message.getString()); }
}
