// Stand-in for Minecraft 1.20.1's SoundEvents: the sounds the mod plays (sounds do nothing here).
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public final class SoundEvents {
    private SoundEvents() {}

    private static final SoundEvent PLING = new SoundEvent();

    /** NOTE_BLOCK_PLING */
    public static final Holder<SoundEvent> f_12216_ = () -> PLING;
    /** BELL_BLOCK */
    public static final SoundEvent f_11699_ = new SoundEvent();
    /** EXPERIENCE_ORB_PICKUP */
    public static final SoundEvent f_11871_ = new SoundEvent();
    /** PLAYER_LEVELUP */
    public static final SoundEvent f_12275_ = new SoundEvent();
    /** GLASS_BREAK */
    public static final SoundEvent f_11983_ = new SoundEvent();
}
