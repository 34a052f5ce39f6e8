/*
 * Registers the scroll circle block with Forge under mahouisekai:mahoujin_isekai_scroll. The block
 * entity type in ModBlockEntities looks it up by this same RegistryObject.
 */
package com.garvelin.mahouisekai.block.registry;

import com.garvelin.mahouisekai.block.IsekaiScrollMahoujin;

import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlocks
{
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "mahouisekai");

    /**
     * The constructor reference defers construction until Forge fires the block registry event.
     */
    public static final RegistryObject<IsekaiScrollMahoujin> ISEKAI_SCROLL_MAHOUJIN =
            BLOCKS.register("mahoujin_isekai_scroll", IsekaiScrollMahoujin::new);

    private ModBlocks()
    {}

    /**
     * Must be attached to the mod event bus before registration runs. If it is not,
     * ISEKAI_SCROLL_MAHOUJIN stays empty.
     */
    public static void register(IEventBus eventBus)
    {
        BLOCKS.register(eventBus);
    }
}
