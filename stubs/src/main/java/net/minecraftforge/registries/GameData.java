// Stand-in for Forge 47: GameData (the host's registry loading step), written from the mod's calls.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.IEventBus;

public class GameData {
    /** Posts one RegisterEvent per registry on the MOD bus: blocks, then items, then the others. */
    public static void postRegisterEvents(IEventBus modBus) {
        List<ForgeRegistry<?>> order = new ArrayList<>(RegistryManager.ACTIVE.getRegistries());
        order.sort((a, b) -> Integer.compare(rank(a), rank(b)));
        for (ForgeRegistry<?> registry : order) {
            modBus.post(new RegisterEvent(registry.getRegistryKey(), registry));
        }
    }

    private static int rank(ForgeRegistry<?> registry) {
        String name = registry.getRegistryName().toString();
        return name.equals("minecraft:block") ? 0 : name.equals("minecraft:item") ? 1 : 2;
    }
}
