// Stand-in for Minecraft 1.20.1's KeyMapping (with Forge's constructor): a named key binding.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.settings.KeyConflictContext;

public class KeyMapping {
    private final String name;
    private final InputConstants.Key key;

    /**
     * Drops the conflict context and category, which Forge's KeyMapping keeps.
     */
    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = new InputConstants.Key(type, keyCode);
    }

    public String getName() { return name; }

    public InputConstants.Key getKey() { return key; }
}
