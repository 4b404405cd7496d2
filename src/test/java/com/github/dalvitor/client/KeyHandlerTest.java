/*
 * Checks that KeyHandler, once its key mappings are registered, cancels a press of V on a research
 * table screen and then cancels the character typed right after it. A character typed with no key
 * pressed before it is left for the screen.
 */
package com.github.dalvitor.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import tc4revival.client.ResearchTableScreen;
import tc4revival.content.ResearchTableBlockEntity;
import tc4revival.content.ResearchTableMenu;

/** Job 12: the solve key at the research table is taken by the mod, and so is the character it types. */
class KeyHandlerTest {

    @Test
    void solveKeySwallowsItsCharacter() {
        new Minecraft();
        KeyHandler.onRegisterKeyMappings(new RegisterKeyMappingsEvent());
        ResearchTableScreen table = new ResearchTableScreen(new ResearchTableMenu(new ResearchTableBlockEntity()));

        // This comes before any key press, so the later cancel can only come from the V press that
        // precedes it.
        ScreenEvent.CharacterTyped.Pre before = new ScreenEvent.CharacterTyped.Pre(table);
        KeyHandler.onCharTyped(before);
        assertFalse(before.isCanceled(), "a character with no key before it reaches the screen");

        ScreenEvent.KeyPressed.Pre v = new ScreenEvent.KeyPressed.Pre(table, 'V', 0);
        KeyHandler.onKeyPressed(v);
        assertTrue(v.isCanceled());
        ScreenEvent.CharacterTyped.Pre typed = new ScreenEvent.CharacterTyped.Pre(table);
        KeyHandler.onCharTyped(typed);
        assertTrue(typed.isCanceled());
    }
}
