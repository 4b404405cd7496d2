// Stand-in for blaze3d's PoseStack: a stack of 2D translate/scale transforms.
package com.mojang.blaze3d.vertex;

import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<AffineTransform> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new AffineTransform()); }

    /** pushPose */
    public void m_85836_() { stack.push(new AffineTransform(stack.peek())); }

    /** popPose */
    public void m_85849_() { stack.pop(); }

    /** translate(float, float, float); z is depth and has no effect on the picture */
    public void m_252880_(float x, float y, float z) { stack.peek().translate(x, y); }

    /**
     * Drops z, which PoseStack scales in its 4x4 pose matrix; only a 2D affine transform is kept,
     * and last returns it instead of a Pose entry.
     */
    public void scale(float x, float y, float z) { stack.peek().scale(x, y); }

    public AffineTransform last() { return stack.peek(); }
}
