// Stand-in for Forge 47: RegistryManager, written from the mod's calls.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Every registry by name, in creation order; a registry named only by its key is made on first use. */
public class RegistryManager {
    public static final RegistryManager ACTIVE = new RegistryManager();
    private final Map<ResourceLocation, ForgeRegistry<?>> registries = new LinkedHashMap<>();

    synchronized <V> ForgeRegistry<V> add(ForgeRegistry<V> registry) {
        registries.put(registry.getRegistryName(), registry);
        return registry;
    }

    @SuppressWarnings("unchecked")
    public synchronized <V> ForgeRegistry<V> getRegistry(ResourceKey<? extends Registry<V>> key) {
        ForgeRegistries.init();
        return (ForgeRegistry<V>) registries.computeIfAbsent(key.m_135782_(),
                name -> new ForgeRegistry<>((ResourceKey<Registry<V>>) key, Object.class));
    }

    public synchronized List<ForgeRegistry<?>> getRegistries() {
        ForgeRegistries.init();
        return new ArrayList<>(registries.values());
    }
}
