// Stand-in for Minecraft 1.20.1: Registries, written from the mod's calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.Level;

/** Keys of the registries the mod names. */
public final class Registries {
    /** Dimensions: the mod builds ResourceKey<Level> from it. */
    public static final ResourceKey<Registry<Level>> f_256858_ = ResourceKey.ofRegistry(new ResourceLocation("dimension"));
    /** Creative mode tabs: the mod's DeferredRegister of tabs. */
    public static final ResourceKey<Registry<CreativeModeTab>> f_279569_ = ResourceKey.ofRegistry(new ResourceLocation("creative_mode_tab"));

    private Registries() {
    }
}
