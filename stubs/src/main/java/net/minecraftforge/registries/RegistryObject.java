// Stand-in for Forge 47: RegistryObject, written from the mod's calls.
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A name in a registry; get() answers the value registered under it, once registration ran. */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<? extends Registry<?>> registryKey;

    private RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<?>> registryKey) {
        this.name = name;
        this.registryKey = registryKey;
    }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, IForgeRegistry<T> registry) {
        return new RegistryObject<>(name, registry.getRegistryKey());
    }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name,
            ResourceKey<? extends Registry<T>> registryKey, String modid) {
        return new RegistryObject<>(name, registryKey);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private T lookup() {
        // Each call looks the name up again, so a value shows as soon as it is registered; Forge's
        // RegistryObject holds a value bound when the registries update.
        ForgeRegistry registry = RegistryManager.ACTIVE.getRegistry((ResourceKey) registryKey);
        return (T) registry.getValue(name);
    }

    @Override
    public T get() {
        T value = lookup();
        return Objects.requireNonNull(value, () -> "Registry Object not present: " + name);
    }

    public ResourceLocation getId() {
        return name;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public ResourceKey<T> getKey() {
        return ResourceKey.m_135785_((ResourceKey) registryKey, name);
    }

    public boolean isPresent() {
        return lookup() != null;
    }

    public Optional<T> getOptional() {
        return Optional.ofNullable(lookup());
    }

    public T orElse(T other) {
        T value = lookup();
        return value != null ? value : other;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RegistryObject<?> that && that.name.equals(name)
                && that.registryKey.equals(registryKey);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + registryKey.hashCode();
    }

    @Override
    public String toString() {
        return "RegistryObject[" + name + "]";
    }
}
