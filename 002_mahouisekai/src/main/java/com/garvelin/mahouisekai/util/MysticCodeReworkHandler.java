/*
 * Makes the two mahoutsukai mystic code items passive: right-click uses are cancelled, and holding
 * one in either hand keeps status effects applied. codeTier is the shared rule, returning 1 for
 * the plain code and 2 for the first sorcery code, and MagicUtil uses it to shorten cooldowns.
 */
package com.garvelin.mahouisekai.util;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public final class MysticCodeReworkHandler {
    private MysticCodeReworkHandler() {
    }

    /**
     * Highest priority runs this ahead of normal-priority listeners and reports SUCCESS for the
     * cancelled click.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        cancelCodeUse(event, event.getItemStack());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        cancelCodeUse(event, event.getItemStack());
    }

    private static void cancelCodeUse(PlayerInteractEvent event, ItemStack stack) {
        int tier = codeTier(stack);
        if (tier == 0) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getEntity() instanceof ServerPlayer player) {
            long now = player.m_9236_().m_46467_();
            long last = player.getPersistentData().m_128454_("IsekaiMysticCodeNoticeAt");
            // The notice goes out at most once per 40 game ticks per player, with the last send
            // time kept in persistent data.
            if (now - last >= 40L) {
                player.getPersistentData().m_128356_("IsekaiMysticCodeNoticeAt", now);
                MagicUtil.sendMsg(player,
                        Component.m_237115_(tier == 2 ? "message.mahouisekai.mystic_code_first_passive"
                                : "message.mahouisekai.mystic_code_passive"), true);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs only in the END phase, when m_5776_ is false, and on every tenth tick count. The
        // 24-tick effects therefore outlast the 10-tick gap and are renewed before they end.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_() || event.player.f_19797_ % 10 != 0) return;
        // A tier 2 code in either hand takes precedence over a tier 1 code in the other.
        int tier = Math.max(codeTier(event.player.m_21205_()), codeTier(event.player.m_21206_()));
        if (tier == 0) return;
        Player player = event.player;
        // Amplifier 0, ambient, particles hidden, icon shown.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 24, 0, true, false, true));
        if (tier == 1) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19598_, 24, 0, true, false, true));
        } else {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 24, 0, true, false, true));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 24, 0, true, false, true));
        }
    }

    public static int codeTier(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Only the mahoutsukai namespace counts. Anything else, including an item with no registry
        // key, is tier 0.
        if (id == null || !id.m_135827_().equals("mahoutsukai")) return 0;
        if (id.m_135815_().equals("mystic_code_first_sorcery")) return 2;
        return id.m_135815_().equals("mystic_code") ? 1 : 0;
    }
}
