// Stand-in for Forge 47: RegisterKeyMappingsEvent, written from the mod's calls.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraftforge.eventbus.api.Event;

/** Mod-bus event; each registered key is added to the game options' key list. */
public class RegisterKeyMappingsEvent extends Event {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    public void register(KeyMapping key) {
        if (!options.keyMappings.contains(key)) options.keyMappings.add(key);
    }
}
