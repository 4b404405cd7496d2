// Stand-in for Minecraft 1.20.1's CreativeModeTab: a titled tab with an icon; its items come from the contents event.
package net.minecraft.world.item;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    private final Component title;
    private final Supplier<ItemStack> icon;

    private CreativeModeTab(Component title, Supplier<ItemStack> icon) {
        this.title = title;
        this.icon = icon;
    }

    /** Forge's no-argument builder() */
    public static Builder builder() { return new Builder(); }

    public Component getDisplayName() { return title; }

    public ItemStack getIconItem() { return icon == null ? ItemStack.f_41583_ : icon.get(); }

    public static class Builder {
        private Component title = Component.m_237119_();
        private Supplier<ItemStack> icon;

        /** title */
        public Builder m_257941_(Component title) {
            this.title = title;
            return this;
        }

        /** icon */
        public Builder m_257737_(Supplier<ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        /** build */
        public CreativeModeTab m_257652_() { return new CreativeModeTab(title, icon); }
    }
}
