// Stand-in for Forge 47: ForgeRegistries, written from the mod's calls.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The registries the mod and its host name; vanilla objects come from the holder classes given. */
public class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = make("block", Block.class,
            "net.minecraft.world.level.block.Blocks");
    public static final IForgeRegistry<Item> ITEMS = make("item", Item.class,
            "net.minecraft.world.item.Items");
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = make("mob_effect", MobEffect.class,
            "net.minecraft.world.effect.MobEffects");
    public static final IForgeRegistry<Enchantment> ENCHANTMENTS = make("enchantment", Enchantment.class,
            "net.minecraft.world.item.enchantment.Enchantments");
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = make("sound_event", SoundEvent.class,
            "net.minecraft.sounds.SoundEvents");
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = make("entity_type", EntityType.class,
            "net.minecraft.world.entity.EntityType");
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = make("block_entity_type",
            BlockEntityType.class, "net.minecraft.world.level.block.entity.BlockEntityType");

    /**
     * Vanilla values are named from the holder classes' static fields, not from vanilla's own
     * registration, so such a value's name here is its field name in lower case unless the holder
     * registers it itself.
     */
    private static <V> IForgeRegistry<V> make(String name, Class<?> type, String... holders) {
        ResourceKey<Registry<V>> key = ResourceKey.ofRegistry(new ResourceLocation(name));
        return RegistryManager.ACTIVE.add(new ForgeRegistry<>(key, type, holders));
    }

    /** Makes sure the registries above exist before any lookup by key. */
    static void init() {
    }
}
