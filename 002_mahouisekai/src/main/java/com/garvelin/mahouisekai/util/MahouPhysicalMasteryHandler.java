/*
 * Credits spell practice through SpellPracticeManager for mahoutsukai spells cast from scrolls or
 * from items held in use. recordScrollCast maps the scroll item's registry path to a spell id.
 * onUseStopped covers three held items and records a cast only when the use met a condition on the
 * mod's per-player staff storage or on the use length.
 */
package com.garvelin.mahouisekai.util;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import stepsword.mahoutsukai.item.spells.mystic.MysticStaff.MysticStaff;
import stepsword.mahoutsukai.item.spells.mystic.SpatialDisorientation.SpatialDisorientationStaff;
import stepsword.mahoutsukai.item.spells.projection.TreasuryProjection.TreasuryProjectionGauntlet;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public final class MahouPhysicalMasteryHandler {
    /**
     * Keys are item paths in the mahoutsukai namespace. A scroll without an entry earns no
     * practice.
     */
    private static final Map<String, Integer> SCROLL_IDS = Map.ofEntries(
            Map.entry("scroll_fay_sight", 0),
            Map.entry("scroll_gandr", 1),
            Map.entry("scroll_rho_aias", 2),
            Map.entry("scroll_boundary_raise_enclosure", 3),
            Map.entry("scroll_possess_entity", 4),
            Map.entry("scroll_prediction", 6),
            Map.entry("scroll_black_flame", 8),
            Map.entry("scroll_fallen_down", 9),
            Map.entry("scroll_reality_marble", 10),
            Map.entry("scroll_projection", 47),
            Map.entry("scroll_damage_replication", 48),
            Map.entry("scroll_borrowed_authority", 49),
            Map.entry("scroll_mystic_eyes", 50),
            Map.entry("scroll_boundary_displacement", 51),
            Map.entry("scroll_boundary_alarm", 52),
            Map.entry("scroll_projectile_displacement", 54),
            Map.entry("scroll_insight", 55),
            Map.entry("scroll_strengthening", 56),
            Map.entry("scroll_reversion_eyes", 57),
            Map.entry("scroll_retribution", 59)
    );

    private MahouPhysicalMasteryHandler() {
    }

    public static void recordScrollCast(ServerPlayer player, Item scroll) {
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(scroll);
        // Items from other namespaces are ignored, even when their path matches a key.
        if (key == null || !key.m_135827_().equals("mahoutsukai")) return;
        Integer spellId = SCROLL_IDS.get(key.m_135815_());
        if (spellId != null) {
            SpellPracticeManager.recordSuccessfulScrollCast(player, spellId);
        }
    }

    @SubscribeEvent
    public static void onUseStopped(LivingEntityUseItemEvent.Stop event) {
        // Only server players count, and every branch returns, so at most one cast is recorded per
        // stopped use.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack stack = event.getItem();
        if (stack.m_41720_() instanceof SpatialDisorientationStaff) {
            SpatialDisorientationStaff.SpatialDisorientationStorage storage = SpatialDisorientationStaff.staffs.get(player.m_20148_());
            // The staff's stored circle must spin at rotation speed 8 or more at the moment use
            // stops.
            if (storage == null || storage.mahoujin == null || storage.mahoujin.getRotationSpeed() < 8.0f) return;
            SpellPracticeManager.recordSuccessfulScrollCast(player, 5);
            return;
        }
        if (stack.m_41720_() instanceof MysticStaff) {
            MysticStaff.MysticStaffUserStorage storage = MysticStaff.staffs.get(player.m_20148_());
            // Credit requires the player's staff storage entry to have growthStopped set.
            if (storage != null && storage.growthStopped) {
                SpellPracticeManager.recordSuccessfulScrollCast(player, 7);
            }
            return;
        }
        if (stack.m_41720_() instanceof TreasuryProjectionGauntlet gauntlet) {
            // Elapsed ticks are the stack's m_41779_ value minus the event's remaining duration,
            // floored at 0. For example, 72000 minus 71990 gives 10, which passes the 5-tick
            // minimum if something is projectable.
            int elapsed = Math.max(0, stack.m_41779_() - event.getDuration());
            if (elapsed >= 5 && !gauntlet.getProjectables(player).isEmpty()) {
                SpellPracticeManager.recordSuccessfulScrollCast(player, 46);
            }
        }
    }
}
