// Stand-in for Forge 47's ScreenEvent family: key, character, mouse and render events of the open screen.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Event;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) { this.screen = screen; }

    public Screen getScreen() { return screen; }

    public abstract static class KeyInput extends ScreenEvent {
        /**
         * No scan code is kept, unlike Forge's key events, which also carry one.
         */
        private final int keyCode;
        private final int modifiers;

        protected KeyInput(Screen screen, int keyCode, int modifiers) {
            super(screen);
            this.keyCode = keyCode;
            this.modifiers = modifiers;
        }

        public int getKeyCode() { return keyCode; }

        public int getModifiers() { return modifiers; }
    }

    public abstract static class KeyPressed extends KeyInput {
        protected KeyPressed(Screen screen, int keyCode, int modifiers) { super(screen, keyCode, modifiers); }

        public static class Pre extends KeyPressed {
            public Pre(Screen screen, int keyCode, int modifiers) { super(screen, keyCode, modifiers); }
        }
    }

    public abstract static class CharacterTyped extends ScreenEvent {
        /**
         * Carries no typed character or modifiers, which Forge's event provides.
         */
        protected CharacterTyped(Screen screen) { super(screen); }

        public static class Pre extends CharacterTyped {
            public Pre(Screen screen) { super(screen); }
        }
    }

    public abstract static class MouseInput extends ScreenEvent {
        private final double mouseX;
        private final double mouseY;

        protected MouseInput(Screen screen, double mouseX, double mouseY) {
            super(screen);
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        public double getMouseX() { return mouseX; }

        public double getMouseY() { return mouseY; }
    }

    public abstract static class MouseButtonPressed extends MouseInput {
        private final int button;

        protected MouseButtonPressed(Screen screen, double x, double y, int button) {
            super(screen, x, y);
            this.button = button;
        }

        public int getButton() { return button; }

        public static class Pre extends MouseButtonPressed {
            public Pre(Screen screen, double x, double y, int button) { super(screen, x, y, button); }
        }
    }

    public abstract static class MouseButtonReleased extends MouseInput {
        private final int button;

        protected MouseButtonReleased(Screen screen, double x, double y, int button) {
            super(screen, x, y);
            this.button = button;
        }

        public int getButton() { return button; }

        public static class Pre extends MouseButtonReleased {
            public Pre(Screen screen, double x, double y, int button) { super(screen, x, y, button); }
        }
    }

    public abstract static class MouseDragged extends MouseInput {
        /**
         * Lacks the button and drag distances that Forge's drag event carries.
         */
        protected MouseDragged(Screen screen, double x, double y) { super(screen, x, y); }

        public static class Pre extends MouseDragged {
            public Pre(Screen screen, double x, double y) { super(screen, x, y); }
        }
    }

    public abstract static class Render extends ScreenEvent {
        /**
         * No partial tick is kept, unlike Forge's render events.
         */
        private final GuiGraphics graphics;
        private final int mouseX;
        private final int mouseY;

        protected Render(Screen screen, GuiGraphics graphics, int mouseX, int mouseY) {
            super(screen);
            this.graphics = graphics;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        public GuiGraphics getGuiGraphics() { return graphics; }

        public int getMouseX() { return mouseX; }

        public int getMouseY() { return mouseY; }

        public static class Post extends Render {
            public Post(Screen screen, GuiGraphics graphics, int mouseX, int mouseY) { super(screen, graphics, mouseX, mouseY); }
        }
    }
}
