/*
 * Sets up the mod when Forge constructs it. It hands the mod event bus to the block, item,
 * block-entity and creative-tab registries and sets up networking. It binds five spell objects to
 * fixed numeric ids and queues the mahoujin recipe load for common setup. On a physical client
 * only, it also supplies the config screen factory.
 */
package com.garvelin.mahouisekai;

import com.garvelin.mahouisekai.block.registry.ModBlockEntities;
import com.garvelin.mahouisekai.block.registry.ModBlocks;
import com.garvelin.mahouisekai.client.screen.MahouIsekaiConfigScreen;
import com.garvelin.mahouisekai.item.registry.ModCreativeTabs;
import com.garvelin.mahouisekai.item.registry.ModItems;
import com.garvelin.mahouisekai.network.PacketHandler;
import com.garvelin.mahouisekai.recipe.IsekaiMahoujinRecipeRegistry;
import com.garvelin.mahouisekai.spell.FlashStepSpell;
import com.garvelin.mahouisekai.spell.MagicEchoSpell;
import com.garvelin.mahouisekai.spell.PocketDimensionSpell;
import com.garvelin.mahouisekai.spell.RejuvenationAuraSpell;
import com.garvelin.mahouisekai.spell.ShadowMonarchSpell;
import com.garvelin.mahouisekai.spell.SpellRegistry;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod("mahouisekai")
public class MahouIsekai {
    public MahouIsekai() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModBlocks.register(modBus);
        ModItems.register(modBus);
        ModBlockEntities.register(modBus);
        ModCreativeTabs.register(modBus);
        PacketHandler.register();
        // These numbers are the ids SpellRegistry files each spell under, and the tests reach
        // spells by them (33 for the echo, 12 for flash step, 40 in a learn command), so
        // renumbering one changes which spell those ids reach.
        SpellRegistry.registerSpell(11, new PocketDimensionSpell());
        SpellRegistry.registerSpell(12, new FlashStepSpell());
        SpellRegistry.registerSpell(33, new MagicEchoSpell());
        SpellRegistry.registerSpell(35, new RejuvenationAuraSpell());
        SpellRegistry.registerSpell(40, new ShadowMonarchSpell());
        // enqueueWork runs the recipe load on the main thread instead of on the thread that
        // delivers the setup event.
        modBus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(IsekaiMahoujinRecipeRegistry::loadAndRegister));
        // Checked so that the config screen factory is registered only on a physical client.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                    () -> new ConfigScreenHandler.ConfigScreenFactory((minecraft, parent) -> new MahouIsekaiConfigScreen(parent, true)));
        }
    }
}
