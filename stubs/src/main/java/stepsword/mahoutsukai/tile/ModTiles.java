// Stand-in for Mahou Tsukai: ModTiles (block entity types), written for the stand-in's blocks.
package stepsword.mahoutsukai.tile;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import stepsword.mahoutsukai.block.ModBlocks;

public class ModTiles {
    public static final DeferredRegister<BlockEntityType<?>> TILES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "mahoutsukai");

    public static final RegistryObject<BlockEntityType<MahoujinTileEntity>> MAHOUJIN = TILES.register("mahoujin",
            () -> BlockEntityType.Builder.m_155273_(MahoujinTileEntity::new, new Block[]{
                    ModBlocks.mahoujin.get(), ModBlocks.catalystExchangeMahoujin.get(),
                    ModBlocks.boundaryRaiseEnclosure.get(), ModBlocks.boundaryDisplacement.get(),
                    ModBlocks.boundaryAlarm.get()}).m_58966_(null));
    public static final RegistryObject<BlockEntityType<ScrollMahoujinTileEntity>> SCROLL_MAHOUJIN =
            TILES.register("mahoujin_scroll", () -> BlockEntityType.Builder.m_155273_(ScrollMahoujinTileEntity::new,
                    new Block[]{ModBlocks.faySightMahoujin.get()}).m_58966_(null));

    public static void register(IEventBus bus) {
        TILES.register(bus);
    }
}
