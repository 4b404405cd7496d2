/*
 * Plays short interface sounds through the local player at fixed pitch and volume; nothing plays
 * while there is no player.
 */
package com.github.dalvitor.client;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public final class SoundFx {
    private SoundFx() {
    }

    /**
     * Arguments arrive as pitch then volume but are passed on as volume then pitch.
     */
    private static void play(SoundEvent sound, float pitch, float volume) {
        if (sound == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) mc.f_91074_.m_5496_(sound, volume, pitch);
    }

    public static void click() {
        // This sound is a holder, so its event is taken out before playing.
        play(SoundEvents.f_12216_.m_203334_(), 1.4f, 0.5f);
    }

    public static void modeSwitch() {
        play(SoundEvents.f_11699_, 0.9f, 0.6f);
    }

    public static void dragEnd() {
        play(SoundEvents.f_11871_, 1.2f, 0.4f);
    }

    public static void solveDone() {
        play(SoundEvents.f_12275_, 1.0f, 0.7f);
    }

    public static void solveFail() {
        play(SoundEvents.f_11983_, 0.8f, 0.6f);
    }
}
