// Stand-in for Minecraft 1.20.1's AbstractTexture: a loaded texture (a blank placeholder here).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {}
