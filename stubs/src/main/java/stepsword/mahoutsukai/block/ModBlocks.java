// Stand-in for Mahou Tsukai: ModBlocks, written from the mod's calls.
package stepsword.mahoutsukai.block;

import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import stepsword.mahoutsukai.block.spells.CircleMahoujin;
import stepsword.mahoutsukai.block.spells.Mahoujin;
import stepsword.mahoutsukai.block.spells.MahoujinRecipeRegistrar;
import stepsword.mahoutsukai.block.spells.ScrollMahoujin;
import stepsword.mahoutsukai.item.ModItems;

/**
 * Registers six circle blocks under the mahoutsukai namespace, far fewer than the mod itself
 * registers, and registerRecipes adds a single circle recipe.
 */
public class ModBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "mahoutsukai");

    public static final RegistryObject<Mahoujin> mahoujin = BLOCKS.register("mahoujin", Mahoujin::new);
    public static final RegistryObject<CircleMahoujin> catalystExchangeMahoujin =
            BLOCKS.register("mahoujin_catalyst_exchange", () -> new CircleMahoujin("mahoujin_catalyst_exchange"));
    public static final RegistryObject<CircleMahoujin> boundaryRaiseEnclosure =
            BLOCKS.register("mahoujin_boundary_raise_enclosure", () -> new CircleMahoujin("mahoujin_boundary_raise_enclosure"));
    public static final RegistryObject<CircleMahoujin> boundaryDisplacement =
            BLOCKS.register("mahoujin_boundary_displacement", () -> new CircleMahoujin("mahoujin_boundary_displacement"));
    public static final RegistryObject<CircleMahoujin> boundaryAlarm =
            BLOCKS.register("mahoujin_boundary_alarm", () -> new CircleMahoujin("mahoujin_boundary_alarm"));
    public static final RegistryObject<ScrollMahoujin> faySightMahoujin = BLOCKS.register("mahoujin_fay_sight",
            () -> new ScrollMahoujin("mahoujin_fay_sight", ModItems.scroll_fay_sight));

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
    }

    /** MT's own circle recipes; run once the blocks are registered. */
    public static void registerRecipes() {
        MahoujinRecipeRegistrar.register(MahoujinRecipeRegistrar.makeRecipe(MahoujinRecipeRegistrar.POWDERED_EYE,
                        MahoujinRecipeRegistrar.POWDERED_EYE, MahoujinRecipeRegistrar.POWDERED_EYE),
                faySightMahoujin.get(), true, "mahoutsukai_mystic_eyes");
    }
}
