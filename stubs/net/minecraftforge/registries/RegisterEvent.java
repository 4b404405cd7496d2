// Stand-in for Forge 47's RegisterEvent: posted on the mod bus, it lets each DeferredRegister fill its registry.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

/**
 * Carries no registry key, unlike Forge's RegisterEvent.
 */
public class RegisterEvent extends Event {}
