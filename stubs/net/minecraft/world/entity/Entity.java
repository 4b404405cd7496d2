// Stand-in for Minecraft 1.20.1's Entity: id, level, removal, messages and sounds.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.Level;

public abstract class Entity {
    private final UUID uuid;
    private final Level level;
    private boolean removed;

    protected Entity(UUID uuid, Level level) {
        this.uuid = uuid;
        this.level = level;
    }

    /** getUUID */
    public UUID m_20148_() { return uuid; }

    /** getServer */
    public MinecraftServer m_20194_() { return null; }

    /** sendSystemMessage */
    public void m_213846_(Component message) {}

    /** playSound: sounds do nothing here */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {}

    /** isRemoved */
    public boolean m_213877_() { return removed; }

    public void setRemoved() { removed = true; }

    /** level() */
    public Level m_9236_() { return level; }
}
