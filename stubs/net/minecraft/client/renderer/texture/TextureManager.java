// Stand-in for Minecraft 1.20.1's TextureManager: every texture is a blank placeholder.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private static final AbstractTexture BLANK = new AbstractTexture() {};

    /** getTexture */
    public AbstractTexture m_118506_(ResourceLocation id) { return BLANK; }
}
