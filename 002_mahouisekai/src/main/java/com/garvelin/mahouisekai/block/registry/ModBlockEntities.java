/*
 * Declares the mod's block-entity types through a Forge DeferredRegister in the mahouisekai
 * namespace. The scroll circle type is built lazily from IsekaiScrollMahoujinBlockEntity::new and
 * the block held in ModBlocks.
 */
package com.garvelin.mahouisekai.block.registry;

import com.garvelin.mahouisekai.block.entity.IsekaiScrollMahoujinBlockEntity;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlockEntities
{
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "mahouisekai");

    /**
     * The supplier reads ModBlocks.ISEKAI_SCROLL_MAHOUJIN.get() only when Forge runs registration,
     * after blocks are registered. This is why ModBlocks.register must also be hooked to the same
     * bus.
     */
    public static final RegistryObject<BlockEntityType<IsekaiScrollMahoujinBlockEntity>> ISEKAI_SCROLL_MAHOUJIN =
            BLOCK_ENTITIES.register("mahoujin_isekai_scroll", () -> BlockEntityType.Builder
                    .m_155273_(IsekaiScrollMahoujinBlockEntity::new, new Block[]{ModBlocks.ISEKAI_SCROLL_MAHOUJIN.get()})
                    .m_58966_(null));

    private ModBlockEntities()
    {}

    /**
     * Call this once during mod setup, with the mod event bus. Until then the RegistryObject is
     * empty.
     */
    public static void register(IEventBus eventBus)
    {
        BLOCK_ENTITIES.register(eventBus);
    }
}
