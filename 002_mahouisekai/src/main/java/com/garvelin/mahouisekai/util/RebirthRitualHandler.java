/*
 * Runs a two-stage ascension flow around mahoujin circle blocks. Players first craft a seal tied
 * to their rank, either by dropping catalysts on a circle or by right-clicking it with spell
 * cloth. They then arm that seal on a second circle and sneak-click an empty-handed center circle
 * to start a timed ritual. Player ticks poll for dropped ingredients every ten ticks, while the
 * right-click handler covers the held-cloth path, seal arming and ritual start. Started rituals
 * live in a static map keyed by player UUID; the server tick counts each one down, cancels it if
 * the player or either circle goes away, and completes the rank-up at zero, while logout and
 * server stop remove entries.
 */
package com.garvelin.mahouisekai.util;

import com.garvelin.mahouisekai.item.SealOfRebirthItem;
import com.garvelin.mahouisekai.item.registry.ModItems;
import com.garvelin.mahouisekai.network.PacketHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import stepsword.mahoutsukai.block.ModBlocks;
import stepsword.mahoutsukai.tile.MahoujinTileEntity;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public final class RebirthRitualHandler {
    /**
     * Raw mana charged when a ritual starts; crafting a seal charges no mana.
     */
    public static final int RITUAL_MANA_COST = 10_000;
    /**
     * Ritual length in server ticks, also used as the divisor for the displayed percentage and the
     * pitch ramp.
     */
    private static final int RITUAL_DURATION = 200;
    /**
     * Persistent-data key on a seal item entity holding the UUID of the player who armed it; only
     * that player's ritual search accepts the seal.
     */
    private static final String ARMED_BY_TAG = "IsekaiRebirthSealArmedBy";
    /**
     * Rituals in progress by player UUID, so each player has at most one entry, and its presence
     * blocks both seal crafting and a second start.
     */
    private static final Map<UUID, ActiveRitual> ACTIVE_RITUALS = new HashMap<>();
    private RebirthRitualHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs at most once every 10 ticks of the player's own tick counter, server side only, and
        // skips players already mid-ritual.
        if (event.phase == TickEvent.Phase.END
                && event.player instanceof ServerPlayer player
                && player.f_19797_ % 10 == 0
                && !ACTIVE_RITUALS.containsKey(player.m_20148_()))
            tryCraftSeal(player);
    }

    /**
     * Dropped-ingredient path: all four inputs, cloth included, must lie as item entities near the
     * closest circle within 4 blocks horizontally and 2 vertically. Nothing happens when any is
     * absent, and no message is sent since this runs on a poll.
     */
    private static void tryCraftSeal(ServerPlayer player) {
        if (!player.getPersistentData().m_128471_("IsekaiAwakened")
                || TitleProgression.isMaximumRank(player))
            return;

        ServerLevel level = player.m_284548_();
        BlockPos circlePos = findNearbyBaseCircle(level, player.m_20183_(), 4);
        if (circlePos == null) return;

        // The ingredients must lie on or right around the nearest circle.
        AABB inputArea = new AABB(circlePos).m_82377_(1.15D, 0.8D, 1.15D).m_82386_(0.0D, 0.35D, 0.0D);
        // The input box spans the circle block grown by 1.15 horizontally and 0.8 vertically, then
        // lifted 0.35; for a circle at y=64 it covers y 63.55 to 66.15 and x from x-1.15 to
        // x+2.15. The cloth comes from another mod's registry, and a missing entry yields null or
        // the empty item, which skips crafting.
        Item spellCloth = ForgeRegistries.ITEMS.getValue(
                new ResourceLocation("mahoutsukai", "spell_cloth"));
        if (spellCloth == null || spellCloth == Items.f_41852_) return;
        // Each ingredient is the first matching live item entity in the box, and one entity
        // supplies one item even when its stack holds more.
        ItemEntity star = findItem(level, inputArea, Items.f_42686_);
        ItemEntity diamond = findItem(level, inputArea, Items.f_42616_);
        ItemEntity goldBlock = findItem(level, inputArea, Items.f_42417_);
        ItemEntity dropCloth = findItem(level, inputArea, spellCloth);
        if (star == null || diamond == null || goldBlock == null || dropCloth == null)
            return;
        craftSeal(player, circlePos, star, diamond, goldBlock, dropCloth, null);
    }

    /**
     * Shared by both crafting paths, with exactly one of droppedCloth and heldCloth non-null.
     * Awakening, rank and active ritual are re-checked because the click path arrives without
     * them. Any failed check returns false before anything is consumed; true means the seal was
     * spawned.
     */
    private static boolean craftSeal(ServerPlayer player, BlockPos circlePos, ItemEntity star,
                                     ItemEntity diamond, ItemEntity goldBlock, ItemEntity droppedCloth,
                                     ItemStack heldCloth) {
        ServerLevel level = player.m_284548_();
        if (!player.getPersistentData().m_128471_("IsekaiAwakened")
                || TitleProgression.isMaximumRank(player)
                || ACTIVE_RITUALS.containsKey(player.m_20148_()))
            return false;

        // Creative players skip the level check. When a player lacks levels, the warning goes out
        // at most once per 60 game ticks, tracked by a game time stored on the player, so the
        // 10-tick poll does not flood chat: warned at 1000, polls at 1010 to 1050 stay silent,
        // 1060 warns again.
        int requiredLevel = TitleProgression.requiredSealCraftLevel(player);
        if (!player.m_7500_() && player.f_36078_ < requiredLevel) {
            long gameTime = level.m_46467_();
            long lastWarning = player.getPersistentData().m_128454_("IsekaiSealCraftWarningAt");
            if (!player.getPersistentData().m_128441_("IsekaiSealCraftWarningAt")
                    || gameTime - lastWarning >= 60L) {
                player.getPersistentData().m_128356_("IsekaiSealCraftWarningAt", gameTime);
                MagicUtil.sendMsg(player, Component.m_237110_(
                        "message.mahouisekai.rebirth_craft_level", requiredLevel));
            }
            return false;
        }
        // Takes one of each dropped catalyst. Held cloth is spared in creative, but dropped items
        // are consumed in every mode.
        consumeOne(star);
        consumeOne(diamond);
        consumeOne(goldBlock);
        if (droppedCloth != null) consumeOne(droppedCloth);
        else if (heldCloth != null && !player.m_7500_()) heldCloth.m_41774_(1);
        // The seal is built for this player and spawned glowing at the circle's horizontal center,
        // 0.45 above its base.
        ItemStack seal = SealOfRebirthItem.createFor(player, ModItems.SEAL_OF_REBIRTH.get());
        ItemEntity sealEntity = new ItemEntity(level, circlePos.m_123341_() + 0.5D,
                circlePos.m_123342_() + 0.45D, circlePos.m_123343_() + 0.5D, seal);
        sealEntity.m_32060_();
        sealEntity.m_146915_(true);
        level.m_7967_(sealEntity);
        spawnVisualLightning(level, Vec3.m_82512_(circlePos));
        level.m_8767_(ParticleTypes.f_123809_, circlePos.m_123341_() + 0.5D,
                circlePos.m_123342_() + 0.35D, circlePos.m_123343_() + 0.5D, 90, 1.2D, 0.35D, 1.2D, 0.18D);
        level.m_8767_(ParticleTypes.f_123745_, circlePos.m_123341_() + 0.5D,
                circlePos.m_123342_() + 0.25D, circlePos.m_123343_() + 0.5D, 36, 0.8D, 0.25D, 0.8D, 0.04D);
        level.m_5594_(null, circlePos, SoundEvents.f_11860_,
                SoundSource.BLOCKS, 1.4F, 1.25F);
        MagicUtil.sendMsg(player, Component.m_237110_(
                "message.mahouisekai.rebirth_seal_created",
                Component.m_237115_(TitleProgression.titleForRank(TitleProgression.getRank(player) + 1)),
                requiredLevel + 10));
        return true;
    }

    /**
     * Handles spell-cloth crafting on a circle, and sneak-clicking a circle with an empty hand
     * to arm a seal or to start the ascension ritual.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onCircleActivated(PlayerInteractEvent.RightClickBlock event) {
        // Only main-hand clicks by server players count, so each click is handled once rather than
        // once per hand.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getHand() != InteractionHand.MAIN_HAND) return;

        ServerLevel level = player.m_284548_();
        BlockPos circlePos = event.getPos();
        // Clicks on any other block pass through untouched.
        if (!isBaseCircle(level, circlePos)) return;

        ItemStack held = player.m_21205_();
        Item spellCloth = ForgeRegistries.ITEMS.getValue(
                new ResourceLocation("mahoutsukai", "spell_cloth"));
        // Holding spell cloth takes priority over every sneak action. The click is cancelled and
        // reported as a success whether or not crafting then succeeds, so the circle's own use
        // does not run; it uses the same input box as the dropped path.
        if (spellCloth != null && held.m_150930_(spellCloth)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            AABB inputArea = new AABB(circlePos).m_82377_(1.15D, 0.8D, 1.15D)
                    .m_82386_(0.0D, 0.35D, 0.0D);
            ItemEntity star = findItem(level, inputArea, Items.f_42686_);
            ItemEntity diamond = findItem(level, inputArea, Items.f_42616_);
            ItemEntity goldBlock = findItem(level, inputArea, Items.f_42417_);
            if (star == null || diamond == null || goldBlock == null) {
                MagicUtil.sendMsg(player,
                        Component.m_237115_("message.mahouisekai.rebirth_missing_catalysts"),
                        true);
                return;
            }
            craftSeal(player, circlePos, star, diamond, goldBlock, null, held);
            return;
        }

        // Past cloth crafting, only a sneaking player with an empty main hand continues; other
        // clicks keep their normal behaviour.
        if (!player.m_6047_() || !held.m_41619_()) return;

        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        // A seal lying on the clicked circle turns this click into arming: the seal records the
        // clicker's UUID, replacing any earlier one, and no ritual starts from this circle.
        ItemEntity sealedEntity = findSealInCircle(level, circlePos);
        if (sealedEntity != null) {
            sealedEntity.getPersistentData().m_128362_(ARMED_BY_TAG, player.m_20148_());
            level.m_8767_(ParticleTypes.f_123809_, circlePos.m_123341_() + 0.5D,
                    circlePos.m_123342_() + 0.35D, circlePos.m_123343_() + 0.5D, 36,
                    0.65D, 0.15D, 0.65D, 0.08D);
            level.m_5594_(null, circlePos, SoundEvents.f_12376_,
                    SoundSource.BLOCKS, 1.0F, 0.8F);
            MagicUtil.sendMsg(player,
                    Component.m_237115_("message.mahouisekai.rebirth_seal_circle_armed"),
                    true);
            return;
        }

        // The stand check compares a squared distance, so 1.8 allows about 1.34 blocks from a
        // point 0.1 above the block's center.
        Vec3 circleCenter = new Vec3(circlePos.m_123341_() + 0.5D, circlePos.m_123342_() + 0.1D,
                circlePos.m_123343_() + 0.5D);
        if (player.m_20182_().m_82557_(circleCenter) > 1.8D) {
            MagicUtil.sendMsg(player,
                    Component.m_237115_("message.mahouisekai.rebirth_stand_in_center"), true);
            return;
        }

        // The ritual needs another circle within 8 blocks horizontally and 2 vertically, at least
        // 2 blocks away horizontally, holding a seal armed by this player. When none qualifies,
        // two looser searches pick the hint: dropping the separation rule finds an armed seal that
        // is too close, and dropping both rules finds a seal not armed by this player. If neither
        // search finds one, the second circle is missing.
        SealCircle sealCircle = findSealCircle(level, circlePos, 8, true, player.m_20148_());
        if (sealCircle == null) {
            if (findSealCircle(level, circlePos, 8, false, player.m_20148_()) != null)
                MagicUtil.sendMsg(player,
                        Component.m_237115_("message.mahouisekai.rebirth_circles_too_close"),
                        true);
            else if (findSealCircle(level, circlePos, 8, false, null) != null)
                MagicUtil.sendMsg(player,
                        Component.m_237115_("message.mahouisekai.rebirth_arm_seal_circle"),
                        true);
            else
                MagicUtil.sendMsg(player,
                        Component.m_237115_("message.mahouisekai.rebirth_second_circle"),
                        true);
            return;
        }
        // Rank checks come after the circle checks, so a layout problem is reported first.
        if (!player.getPersistentData().m_128471_("IsekaiAwakened")) {
            MagicUtil.sendMsg(player,
                    Component.m_237115_("message.mahouisekai.rebirth_not_awakened"), true);
            return;
        }
        if (TitleProgression.isMaximumRank(player)) {
            MagicUtil.sendMsg(player,
                    Component.m_237115_("message.mahouisekai.rebirth_max_rank"), true);
            return;
        }
        // A click while this player's ritual is already counting down is ignored without a
        // message.
        if (ACTIVE_RITUALS.containsKey(player.m_20148_())) return;

        ItemEntity sealEntity = sealCircle.sealEntity;
        ItemStack seal = sealEntity.m_32055_();
        int currentRank = TitleProgression.getRank(player);
        int targetRank = currentRank + 1;
        // A seal without a tag counts as matching the current rank and adds no level requirement,
        // while a tag lacking a key reads as 0. Example: at rank 2 only a seal stored as 2 to 3
        // passes, so one made at rank 1 is refused.
        int sealedFrom = seal.m_41782_() ? seal.m_41783_().m_128451_("IsekaiSealFromRank") : currentRank;
        int sealedTarget = seal.m_41782_() ? seal.m_41783_().m_128451_("IsekaiSealToRank") : targetRank;
        int sealedRequirement = seal.m_41782_() ? seal.m_41783_().m_128451_("IsekaiSealXpRequirement") : 0;
        if (sealedFrom != currentRank || sealedTarget != targetRank) {
            MagicUtil.sendMsg(player,
                    Component.m_237115_("message.mahouisekai.rebirth_wrong_seal"), true);
            return;
        }
        // The higher of the current craft level and the level stored on the seal applies, so a
        // seal keeps a higher requirement it was made with.
        int requiredLevel = Math.max(TitleProgression.requiredSealCraftLevel(player), sealedRequirement);
        if (!player.m_7500_() && player.f_36078_ < requiredLevel) {
            MagicUtil.sendMsg(player, Component.m_237110_(
                    "message.mahouisekai.rebirth_ritual_level", requiredLevel), true);
            return;
        }

        // Consume mana only once every input and circle requirement has been proven valid.
        if (!MagicUtil.consumeRawMana(player, RITUAL_MANA_COST)) return;

        // The seal is crushed before the ritual is stored, so the same seal cannot start a second
        // ritual.
        breakSeal(sealEntity);
        // The ritual keeps both circles as immutable positions, the target rank and the full
        // duration.
        ACTIVE_RITUALS.put(player.m_20148_(),
                new ActiveRitual(level, circlePos.m_7949_(), sealCircle.circlePos,
                        targetRank, RITUAL_DURATION));
        // A persistent flag marks the player as mid-ritual until completion, cancellation or
        // logout removes it.
        player.getPersistentData().m_128379_("IsekaiAscensionRitual", true);
        player.m_8127_();
        player.m_6858_(false);
        spawnVisualLightning(level, circleCenter);
        level.m_5594_(null, circlePos, SoundEvents.f_215772_, SoundSource.PLAYERS, 2.0F, 0.55F);
        MagicUtil.sendMsg(player, Component.m_237110_(
                "message.mahouisekai.ascension_started",
                Component.m_237115_(TitleProgression.titleForRank(targetRank))));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work happens at the end of each server tick and only while rituals exist.
        if (event.phase != TickEvent.Phase.END || ACTIVE_RITUALS.isEmpty()) return;
        // Entries are removed through the iterator, which allows dropping them while walking the
        // map.
        Iterator<Map.Entry<UUID, ActiveRitual>> it = ACTIVE_RITUALS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, ActiveRitual> entry = it.next();
            ActiveRitual ritual = entry.getValue();
            ServerLevel level = ritual.level;
            // The player is looked up by UUID each tick. The ritual ends at once if the player is
            // offline or dead, has changed dimension, or either circle block is gone; an online
            // player gets the interrupted message.
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(entry.getKey());
            if (player == null || !player.m_6084_() || !player.m_9236_().m_46472_().equals(ritual.dimension)
                    || !isBaseCircle(level, ritual.circlePos) || !isBaseCircle(level, ritual.sealCirclePos)) {
                if (player != null) cancelRitual(player);
                it.remove();
                continue;
            }
            Vec3 circleCenter = new Vec3(ritual.circlePos.m_123341_() + 0.5D,
                    ritual.circlePos.m_123342_() + 0.1D, ritual.circlePos.m_123343_() + 0.5D);
            // Squared distance again: 2.6 allows about 1.61 blocks from the center, looser than
            // the 1.8 start limit, so small drift does not cancel.
            if (player.m_20182_().m_82557_(circleCenter) > 2.6D) {
                cancelRitual(player);
                it.remove();
                continue;
            }

            // Damp the player's motion while the ritual runs.
            player.m_6858_(false);
            // Each tick keeps 8% of horizontal and 15% of vertical velocity, and fall distance is
            // reset so the hovering builds no fall damage.
            player.m_20256_(player.m_20184_().m_82542_(0.08D, 0.15D, 0.08D));
            player.f_19789_ = 0.0F;
            // Percentage of time left, rounded up: 200 ticks shows 100, 150 shows 75, 1 shows 1.
            // It is sent every tick to the player and everyone tracking them.
            int displayedTimer = Math.max(0,
              (int) Math.ceil(ritual.ticksLeft * 100.0D / RITUAL_DURATION));
            PacketHandler.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new PacketHandler.SyncAwakeningVisualPacket(player.m_19879_(), displayedTimer,
                    TitleProgression.startLevelForRank(ritual.targetRank), false));
            // Particles appear on every 4th tick.
            if (ritual.ticksLeft % 4 == 0) {
                level.m_8767_(ParticleTypes.f_123745_, circleCenter.f_82479_, circleCenter.f_82480_ + 0.1D,
                        circleCenter.f_82481_, 8, 1.25D, 0.1D, 1.25D, 0.025D);
                level.m_8767_(ParticleTypes.f_123789_, circleCenter.f_82479_,
                        circleCenter.f_82480_ + 0.2D, circleCenter.f_82481_, 6, 0.75D, 0.4D, 0.75D, 0.035D);
            }
            // A sound plays every 20 ticks, 10 times per ritual, with pitch rising: 200 ticks left
            // gives 0.45, 100 gives 0.725, 20 gives 0.945.
            if (ritual.ticksLeft % 20 == 0) {
                float pitch = 0.45F + ((RITUAL_DURATION - ritual.ticksLeft) / (float) RITUAL_DURATION) * 0.55F;
                level.m_5594_(null, ritual.circlePos, SoundEvents.f_215762_,
                        SoundSource.PLAYERS, 2.3F, pitch);
            }
            // The count drops after the effects, so the first tick uses the full 200, and
            // completion comes on the 200th processed tick.
            ritual.ticksLeft--;
            if (ritual.ticksLeft <= 0) {
                // Completion clears the flag, sends a final packet with its last argument true,
                // then hands the rank change to completeAscension before the closing effects.
                player.getPersistentData().m_128473_("IsekaiAscensionRitual");
                PacketHandler.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                    new PacketHandler.SyncAwakeningVisualPacket(player.m_19879_(), 0,
                        TitleProgression.startLevelForRank(ritual.targetRank), true));
                AwakeningManager.completeAscension(level, player, ritual.targetRank);
                spawnVisualLightning(level, player.m_20182_());
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_12090_,
                        SoundSource.PLAYERS, 2.4F, 0.65F);
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_12563_,
                        SoundSource.PLAYERS, 1.3F, 1.2F);
                it.remove();
            }
        }
    }

    /**
     * Only clears the flag and tells the player; the caller removes the map entry.
     */
    private static void cancelRitual(ServerPlayer player) {
        player.getPersistentData().m_128473_("IsekaiAscensionRitual");
        // The seal was already broken when the ritual started; the rank stays unchanged.
        MagicUtil.sendMsg(player, Component.m_237115_(
                "message.mahouisekai.ascension_interrupted"));
    }

    /**
     * Scans a cube around the given position and returns the circle closest by squared distance,
     * or null when there is none; ties keep the first one found. The iterated positions are one
     * reused mutable object, so the winner is copied to an immutable position before being kept.
     */
    private static BlockPos findNearbyBaseCircle(ServerLevel level, BlockPos around, int radius) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.m_121940_(around.m_7918_(-radius, -2, -radius),
                around.m_7918_(radius, 2, radius))) {
            if (!isBaseCircle(level, pos)) continue;
            double distance = pos.m_123331_(around);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = pos.m_7949_();
            }
        }
        return best;
    }

    /**
     * A position counts only when both the block and its block entity match.
     */
    private static boolean isBaseCircle(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60713_(ModBlocks.mahoujin.get())
                && level.m_7702_(pos) instanceof MahoujinTileEntity;
    }

    /**
     * Returns the first live matching entity or null; the list order decides when several qualify.
     */
    private static ItemEntity findItem(ServerLevel level, AABB area, Item item) {
        List<ItemEntity> items = level.m_6443_(ItemEntity.class, area,
                entity -> entity.m_6084_() && entity.m_32055_().m_150930_(item));
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * The radius bounds both the scan cube and a horizontal circle: dx 8, dz 1 gives 8.06 and is
     * skipped although inside the cube. The clicked circle itself is skipped. With armedBy null
     * any seal qualifies, otherwise the seal must carry exactly that UUID, and the closest by
     * squared 3D distance wins.
     */
    private static SealCircle findSealCircle(ServerLevel level, BlockPos centerCircle, int radius,
                                             boolean visuallySeparated, UUID armedBy) {
        SealCircle nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.m_121940_(centerCircle.m_7918_(-radius, -2, -radius),
                centerCircle.m_7918_(radius, 2, radius))) {
            if (pos.equals(centerCircle) || !isBaseCircle(level, pos)) continue;
            int dx = pos.m_123341_() - centerCircle.m_123341_();
            int dz = pos.m_123343_() - centerCircle.m_123343_();
            double horizontalDistance = Math.sqrt((double) dx * dx + (double) dz * dz);
            if (horizontalDistance > radius || (visuallySeparated && horizontalDistance < 2.0D))
                continue;
            ItemEntity seal = findSealInCircle(level, pos);
            if (seal == null) continue;
            if (armedBy != null && (!seal.getPersistentData().m_128403_(ARMED_BY_TAG)
                    || !seal.getPersistentData().m_128342_(ARMED_BY_TAG).equals(armedBy)))
                continue;
            double distance = pos.m_123331_(centerCircle);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = new SealCircle(pos.m_7949_(), seal);
            }
        }
        return nearest;
    }

    /**
     * The box reaches 0.4 past each side of the block horizontally, far tighter than the 1.15
     * ingredient box, yet a seal spawned at the circle's center lies inside it.
     */
    private static ItemEntity findSealInCircle(ServerLevel level, BlockPos circlePos) {
        // Only a seal lying on the circle block itself counts.
        AABB placedSealArea = new AABB(circlePos).m_82377_(0.4D, 0.8D, 0.4D)
                .m_82386_(0.0D, 0.35D, 0.0D);
        List<ItemEntity> seals = level.m_6443_(ItemEntity.class,
                placedSealArea,
                item -> item.m_6084_()
                        && item.m_32055_().m_150930_(ModItems.SEAL_OF_REBIRTH.get()));
        return seals.isEmpty() ? null : seals.get(0);
    }

    /**
     * Shrinks the stack by one, then discards the entity when it is empty or writes the stack back
     * onto it.
     */
    private static void consumeOne(ItemEntity entity) {
        ItemStack stack = entity.m_32055_();
        stack.m_41774_(1);
        if (stack.m_41619_()) entity.m_146870_();
        else entity.m_32045_(stack);
    }

    /**
     * Turns the seal entity in place into a crushed crystal and drops its glow, leaving an item on
     * the circle rather than removing the entity.
     */
    private static void breakSeal(ItemEntity sealEntity) {
        ItemStack crushed = new ItemStack(ModItems.CRUSHED_REBIRTH_CRYSTAL.get());
        sealEntity.m_32045_(crushed);
        sealEntity.m_146915_(false);
        sealEntity.m_32060_();
    }

    /** A vanilla bolt gives bright timed visuals without imposing block/fire damage. */
    private static void spawnVisualLightning(ServerLevel level, Vec3 position) {
        // If the entity type yields no instance, the effect is skipped.
        LightningBolt lightning = EntityType.f_20465_.m_20615_(level);
        if (lightning == null) return;
        lightning.m_20219_(position);
        lightning.m_20874_(true);
        level.m_7967_(lightning);
    }

    /**
     * Logout drops the ritual without the interrupted message and clears the flag, so a returning
     * player starts over with the seal already crushed.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        ACTIVE_RITUALS.remove(event.getEntity().m_20148_());
        event.getEntity().getPersistentData().m_128473_("IsekaiAscensionRitual");
    }

    /**
     * The map is static and outlives a server within the same process, so it is cleared when a
     * server stops.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) { ACTIVE_RITUALS.clear(); }

    /**
     * Per-ritual state in which only ticksLeft changes; it keeps the level for lookups and its
     * dimension key for comparing against the player's current dimension.
     */
    private static final class ActiveRitual {
        private final ResourceKey<Level> dimension;
        private final ServerLevel level;
        private final BlockPos circlePos;
        private final BlockPos sealCirclePos;
        private final int targetRank;
        private int ticksLeft;
        private ActiveRitual(ServerLevel level, BlockPos circlePos, BlockPos sealCirclePos,
                             int targetRank, int ticksLeft) {
            this.dimension = level.m_46472_();
            this.level = level;
            this.circlePos = circlePos;
            this.sealCirclePos = sealCirclePos;
            this.targetRank = targetRank;
            this.ticksLeft = ticksLeft;
        }
    }

    /**
     * Search result pairing a seal circle's position with the seal entity lying on it.
     */
    private record SealCircle(BlockPos circlePos, ItemEntity sealEntity) {}
}
