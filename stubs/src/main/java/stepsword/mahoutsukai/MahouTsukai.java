// Stand-in for Mahou Tsukai: the mod class (registers MT's blocks, items, effects, tab and packets).
package stepsword.mahoutsukai;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import stepsword.mahoutsukai.block.ModBlocks;
import stepsword.mahoutsukai.capability.mahou.IMahou;
import stepsword.mahoutsukai.capability.mahou.PlayerManaManager;
import stepsword.mahoutsukai.config.MTConfig;
import stepsword.mahoutsukai.creativetabs.ModTabs;
import stepsword.mahoutsukai.item.ModItems;
import stepsword.mahoutsukai.networking.PacketHandler;
import stepsword.mahoutsukai.potion.ModEffects;
import stepsword.mahoutsukai.render.overlay.RenderLeyLines;
import stepsword.mahoutsukai.tile.ModTiles;
import stepsword.mahoutsukai.util.Utils;

@Mod("mahoutsukai")
public class MahouTsukai {
    public MahouTsukai() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        ModBlocks.register(bus);
        ModItems.register(bus);
        ModTiles.register(bus);
        ModEffects.register(bus);
        ModTabs.register(bus);
        bus.addListener(this::setup);
        bus.addListener(this::registerOverlays);
        PacketHandler.register();
        MTConfig.bakeConfigServer();
        MinecraftForge.EVENT_BUS.register(Events.class);
    }

    private void setup(FMLCommonSetupEvent event) {
        ModBlocks.registerRecipes();
    }

    /** The ley-line overlay: a line of text while RenderLeyLines says the lines show. */
    private void registerOverlays(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("ley_lines", (gui, graphics, partialTick, width, height) -> {
            Minecraft minecraft = Minecraft.m_91087_();
            if (RenderLeyLines.leyRender(minecraft.f_91074_)) {
                graphics.m_280056_(minecraft.f_91062_, "Ley lines", 4, 4, 0x55FFFF, false);
            }
        });
    }

    public static class Events {
        /** The new player after death or return from the End keeps the old one's mahou. */
        @SubscribeEvent
        public static void onClone(PlayerEvent.Clone event) {
            IMahou from = Utils.getPlayerMahou(event.getOriginal());
            IMahou to = Utils.getPlayerMahou(event.getEntity());
            to.setMaxMana(from.getMaxMana());
            to.setStoredMana(from.getStoredMana());
            to.setPlayerSavedSpawn(from.getPlayerSavedSpawn());
            to.setPlayerOldDimension(from.getPlayerOldDimension());
            to.setFaeSpawn(from.getFaeSpawn());
        }

        @SubscribeEvent
        public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) {
                PlayerManaManager.updateClientMahou(player, Utils.getPlayerMahou(player));
            }
        }
    }
}
