// Stand-in for Forge 47: ForgeRegistry, written from the mod's calls.
package net.minecraftforge.registries;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A name <-> value map. Vanilla objects live in static fields of holder classes (Items, Blocks,
 * ...): before the first read the holders are initialized; a holder may register its objects under
 * their real names with register(...); any static field value still unregistered afterwards is
 * registered as minecraft:<field name in lower case>.
 */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final Class<?> valueType;
    private final List<String> holders;
    private final Map<ResourceLocation, V> byName = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();
    private boolean holdersLoaded;
    private boolean loadingHolders;
    private final Set<ResourceLocation> fieldNamed = new java.util.HashSet<>();

    public ForgeRegistry(ResourceKey<Registry<V>> key, Class<?> valueType, String... holders) {
        this.key = key;
        this.valueType = valueType;
        this.holders = List.of(holders);
        this.holdersLoaded = holders.length == 0;
    }

    /**
     * A holder still being initialized (this lookup came from its own static init) shows null
     * fields; the scan is then repeated on a later read.
     */
    private void loadHolders() {
        synchronized (this) {
            if (holdersLoaded || loadingHolders) {
                return;
            }
            loadingHolders = true;
        }
        boolean complete = true;
        try {
            for (String holder : holders) {
                Class<?> type;
                try {
                    type = Class.forName(holder, true, ForgeRegistry.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    continue;
                }
                for (Field field : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) || !valueType.isAssignableFrom(field.getType())) {
                        continue;
                    }
                    Object value;
                    try {
                        field.setAccessible(true);
                        value = field.get(null);
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        continue; // a field that cannot be read stays unnamed
                    }
                    if (value == null) {
                        complete = false;
                    } else if (!containsRegistered(value)) {
                        @SuppressWarnings("unchecked")
                        V typed = (V) value;
                        ResourceLocation name = new ResourceLocation("minecraft", field.getName().toLowerCase(Locale.ROOT));
                        put(name, typed);
                        synchronized (this) {
                            fieldNamed.add(name);
                        }
                    }
                }
            }
        } finally {
            synchronized (this) {
                loadingHolders = false;
                holdersLoaded = complete;
            }
        }
    }

    private synchronized boolean containsRegistered(Object value) {
        return byValue.containsKey(value);
    }

    private synchronized void put(ResourceLocation name, V value) {
        if (name == null || value == null) {
            throw new IllegalArgumentException("Can't register null (" + name + " -> " + value + ") in " + key.m_135782_());
        }
        V old = byName.get(name);
        if (old != null && old != value) {
            throw new IllegalStateException("Duplicate registration " + name + " in " + key.m_135782_());
        }
        ResourceLocation oldName = byValue.get(value);
        if (oldName != null && !oldName.equals(name) && fieldNamed.remove(oldName)) {
            byName.remove(oldName); // a real name replaces the field-name fallback
        }
        byName.put(name, value);
        byValue.put(value, name);
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return key.m_135782_();
    }

    @Override
    public void register(String name, V value) {
        // A name without a namespace becomes minecraft:<name> here; Forge prefixes the id of the
        // mod being loaded instead.
        register(new ResourceLocation(name), value);
    }

    @Override
    public void register(ResourceLocation name, V value) {
        // Registration is accepted at any time here; Forge throws once a registry is locked after
        // loading.
        put(name, value);
    }

    @Override
    public boolean containsKey(ResourceLocation name) {
        loadHolders();
        synchronized (this) {
            return byName.containsKey(name);
        }
    }

    @Override
    public boolean containsValue(V value) {
        loadHolders();
        synchronized (this) {
            return byValue.containsKey(value);
        }
    }

    @Override
    public boolean isEmpty() {
        loadHolders();
        synchronized (this) {
            return byName.isEmpty();
        }
    }

    @Override
    public V getValue(ResourceLocation name) {
        // An unknown name gives null in every registry here; in Forge a registry with a default,
        // such as blocks or items, gives its default value (air) instead.
        loadHolders();
        synchronized (this) {
            return byName.get(name);
        }
    }

    @Override
    public ResourceLocation getKey(V value) {
        // Likewise an unregistered value gives null, where Forge's registries with a default give
        // the default key.
        loadHolders();
        synchronized (this) {
            return byValue.get(value);
        }
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        loadHolders();
        synchronized (this) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(byName.keySet()));
        }
    }

    @Override
    public Collection<V> getValues() {
        loadHolders();
        synchronized (this) {
            return Collections.unmodifiableList(new ArrayList<>(byName.values()));
        }
    }

    @Override
    public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        loadHolders();
        Set<Map.Entry<ResourceKey<V>, V>> entries = new LinkedHashSet<>();
        synchronized (this) {
            for (Map.Entry<ResourceLocation, V> entry : byName.entrySet()) {
                entries.add(Map.entry(ResourceKey.m_135785_(key, entry.getKey()), entry.getValue()));
            }
        }
        return Collections.unmodifiableSet(entries);
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + key.m_135782_() + "]";
    }
}
