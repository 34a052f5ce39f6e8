/*
 * Lets a player cast spells from the mahoutsukai mod through key presses instead of holding the
 * item. castVirtualMahou is called with isPressed true on press and false on release, and resolves
 * the item by name. It caches one ItemStack per player and spell id in PLAYER_MAHOU_ITEMS, so mode
 * and storage data carried on that stack persists between casts. For chargeable spells, a press
 * stores an ActiveCharge in ACTIVE_CHARGES. onPlayerTick then drives the item's per-tick logic,
 * and the release call resolves the cast. When an echo was pending at press, extra mirrored
 * circles, extra projectiles or doubled motion are added, with refunds when the echo produced
 * nothing.
 */
package com.garvelin.mahouisekai.util;

import com.garvelin.mahouisekai.spell.MagicEchoSpell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import stepsword.mahoutsukai.advancements.ModTriggers;
import stepsword.mahoutsukai.block.BlockBase;
import stepsword.mahoutsukai.capability.mahou.IMahou;
import stepsword.mahoutsukai.capability.mahou.PlayerManaManager;
import stepsword.mahoutsukai.capability.scrollmahou.IScrollMahou;
import stepsword.mahoutsukai.capability.scrollmahou.ScrollMahouProvider;
import stepsword.mahoutsukai.config.MTConfig;
import stepsword.mahoutsukai.entity.mahoujin.FallenDownBeamEntity;
import stepsword.mahoutsukai.entity.mahoujin.FallenDownEntity;
import stepsword.mahoutsukai.entity.mahoujin.GandrEntity;
import stepsword.mahoutsukai.entity.mahoujin.MysticStaffMahoujinEntity;
import stepsword.mahoutsukai.entity.mahoujin.SpatialDisorientationMahoujinEntity;
import stepsword.mahoutsukai.item.spells.SpellScroll;
import stepsword.mahoutsukai.item.spells.boundary.BoundarySpellScroll;
import stepsword.mahoutsukai.item.spells.mystic.MysticStaff.Bakuretsu;
import stepsword.mahoutsukai.item.spells.mystic.MysticStaff.MysticStaff;
import stepsword.mahoutsukai.item.spells.mystic.SpatialDisorientation.SpatialDisorientationStaff;
import stepsword.mahoutsukai.item.spells.projection.TreasuryProjection.TreasuryProjectionGauntlet;
import stepsword.mahoutsukai.item.spells.secret.FallenDownSpellScroll;
import stepsword.mahoutsukai.item.spells.secret.GandrSpellScroll;
import stepsword.mahoutsukai.networking.BakuretsuPacket;
import stepsword.mahoutsukai.networking.PacketHandler;
import stepsword.mahoutsukai.potion.ModEffects;
import stepsword.mahoutsukai.tile.MahoujinTileEntity;
import stepsword.mahoutsukai.util.EffectUtil;
import stepsword.mahoutsukai.util.Utils;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class VirtualMahouBridge {
    /**
     * Outer key is the player UUID and inner key the spell id. A stack is built once per pair and
     * then reused, so the caster stamp, spell storage and staff or gauntlet modes written onto it
     * survive from one cast to the next. The cache is keyed only by spell id, so the first item
     * created for an id is the one kept.
     */
    private static final Map<UUID, Map<Integer, ItemStack>> PLAYER_MAHOU_ITEMS = new HashMap<>();
    /**
     * The four ECHO_ values form one RGBA colour. Every echo circle gets it both in its
     * constructor and through setColor, and each sync pass sets it again.
     */
    private static final float ECHO_RED = 0.45137F;
    private static final float ECHO_GREEN = 0.20173F;
    private static final float ECHO_BLUE = 0.99861F;
    private static final float ECHO_ALPHA = 0.94731F;

    /**
     * Holds the state of one held chargeable cast. It lives in ACTIVE_CHARGES from the press until
     * the release, the player's death, or a new press that replaces it.
     */
    private static class ActiveCharge {
        public int spellId;
        public ItemStack stack;
        /**
         * Raised by one on each END-phase player tick. Remaining charge is derived from it as the
         * item's m_8105_ value minus ticksUsed, and the spatial echo push only runs when it is a
         * multiple of 4.
         */
        public int ticksUsed;
        /**
         * Set on tick 1 of a charge: a GandrEntity for spell 1, or a Fallen Down entity for spell
         * 9. The release and discard paths remove or reuse it.
         */
        public Entity chargingEntity = null;
        /**
         * Every entity in this list is removed when the charge is dropped without a release.
         */
        public List<Entity> mahoujins = new ArrayList<>();
        public Vec3 staffTarget = null;
        /**
         * True when a pending echo marker existed at press. It gates the echo sync in the tick
         * handlers.
         */
        public boolean echo;
        /**
         * Set when the echo actually pushed entities (spell 5) or fired a volley (spell 46). A
         * Treasury release with an echo but without this flag refunds the echo.
         */
        public boolean echoEffectTriggered;
        public SpatialDisorientationMahoujinEntity echoSpatialCircle;
        /**
         * Keyed by the UUID of the native mystic circle each echo mirrors, so every source circle
         * has at most one echo.
         */
        public final Map<UUID, MysticStaffMahoujinEntity> echoMysticCircles = new HashMap<>();

        public ActiveCharge(int spellId, ItemStack stack) {
            this.spellId = spellId;
            this.stack = stack;
            this.ticksUsed = 0;
        }
    }

    /**
     * Holds at most one charge per player UUID. A new press replaces the entry, and the replaced
     * charge's entities are discarded.
     */
    private static final Map<UUID, ActiveCharge> ACTIVE_CHARGES = new HashMap<>();

    /**
     * Returns the stack the player is virtually holding, or ItemStack.f_41583_ when the
     * IsekaiVirtualHold flag is off or the name resolves to nothing usable. On a ServerPlayer it
     * returns the same cached stack that castVirtualMahou uses, so both see the same data. On
     * other player types it builds a new stack on every call.
     */
    public static ItemStack getVirtualMahouItem(Player player) {
        if (!player.getPersistentData().m_128471_("IsekaiVirtualHold")) return ItemStack.f_41583_;
        
        int spellId = player.getPersistentData().m_128451_("IsekaiVirtualSpellId");
        String itemName = player.getPersistentData().m_128461_("IsekaiVirtualItemName");
        Item mahouItem = ForgeRegistries.ITEMS.getValue(new ResourceLocation("mahoutsukai", itemName));
        
        if (mahouItem != null && mahouItem != Items.f_41852_) {
            if (!(player instanceof ServerPlayer)) {
                return new ItemStack(mahouItem);
            }
            return PLAYER_MAHOU_ITEMS.computeIfAbsent(player.m_20148_(), k -> new HashMap<>())
                    .computeIfAbsent(spellId, k -> new ItemStack(mahouItem));
        }
        return ItemStack.f_41583_;
    }

    /**
     * Only these five ids follow the press, hold and release flow. Every other id acts on the
     * press alone.
     */
    private static boolean isChargeable(int spellId) {
        return spellId == 1 || spellId == 5 || spellId == 7 || spellId == 9 || spellId == 46;
    }

    /**
     * Returns true when a cast or a charge start went ahead. It returns false for an unknown item,
     * a sneak mode switch, missing mana, a failed placement or spell, and a release with no active
     * charge.
     */
    public static boolean castVirtualMahou(ServerPlayer player, String itemName, boolean isPressed, int spellId, int manaCost) {
        Item mahouItem = ForgeRegistries.ITEMS.getValue(new ResourceLocation("mahoutsukai", itemName));
        
        if (mahouItem == null || mahouItem == Items.f_41852_) return false;

        ItemStack stack = PLAYER_MAHOU_ITEMS.computeIfAbsent(player.m_20148_(), k -> new HashMap<>())
                .computeIfAbsent(spellId, k -> new ItemStack(mahouItem));

        // The capability can be absent. In that case mahou is null, the caster is not stamped, the
        // spell-47 clear is skipped, and the generic SpellScroll path cannot run.
        net.minecraftforge.common.util.LazyOptional<IScrollMahou> lazy = stack.getCapability(ScrollMahouProvider.MAHOU);
        IScrollMahou mahou = lazy.orElse(null);

        IMahou playerMahou = Utils.getPlayerMahou(player);

        // The caster is stamped on every call, so the cached stack always names whoever cast it
        // last.
        if (mahou != null) {
            mahou.setCasterUUID(player.m_20148_());
            mahou.setCasterName(player.m_36316_().getName());
        }

        // --- Sneak interactions (Mode Switching / Memory Clearing) ---
        if (isPressed && player.m_6047_()) {
            if (spellId == 7 && mahouItem instanceof MysticStaff mysticStaff) {
                // Cycles through three modes. For example, mode 2 gives (2 + 1) % 3 = 0, which
                // shows the normal-mode name.
                int next = (mysticStaff.getAOEMode(stack) + 1) % 3;
                mysticStaff.setAOEMode(stack, next);
                Component modeName = Component.m_237115_(next == 0 ? "mode.mahouisekai.staff.normal" : next == 1 ? "mode.mahouisekai.staff.aoe" : "mode.mahouisekai.staff.beam");
                player.m_213846_(Component.m_237110_("message.mahouisekai.staff_mode_changed", new Object[]{modeName}));
                return false;
            } else if (spellId == 46 && mahouItem instanceof TreasuryProjectionGauntlet treasury) {
                int next = (treasury.getMode(stack) + 1) % 3;
                treasury.setMode(stack, next);
                Component modeName = Component.m_237115_(next == 0 ? "mode.mahouisekai.treasury.targeted" : next == 1 ? "mode.mahouisekai.treasury.chains" : "mode.mahouisekai.treasury.volley");
                player.m_213846_(Component.m_237110_("message.mahouisekai.treasury_mode_changed", new Object[]{modeName}));
                return false;
            } else if (spellId == 9 && mahouItem instanceof FallenDownSpellScroll fallenDown) {
                // Only two modes here: 0 is burial and 1 is beam. Tick 1 of a spell-9 charge reads
                // this value to choose which entity to spawn.
                int next = (fallenDown.getBeamMode(stack) + 1) % 2;
                fallenDown.setBeamMode(stack, next);
                player.m_213846_(Component.m_237115_(next == 0 ? "message.mahouisekai.fallen_down_mode.burial" : "message.mahouisekai.fallen_down_mode.beam"));
                return false;
            } else if (spellId == 47) {
                if (mahou != null) mahou.setSpellStorage(new CompoundTag());
                player.m_213846_(Component.m_237115_("message.mahouisekai.scroll_memory_cleared"));
                return false;
            }
        }

        // --- Chargeable Spells Logic ---
        if (isChargeable(spellId)) {
            if (isPressed) {
                // Start Charging
                ActiveCharge charge = new ActiveCharge(spellId, stack.m_41777_());
                // A second press without a release would otherwise leave the earlier Gandr orb or
                // Fallen Down entity in the world. The old charge's entities are removed here.
                ActiveCharge previous = ACTIVE_CHARGES.put(player.m_20148_(), charge);
                if (previous != null) discardChargeEntities(previous);
                // IsekaiIsCasting stays raised for the whole hold and is lowered at the start of
                // the release.
                player.getPersistentData().m_128379_("IsekaiIsCasting", true);

                // Fresh per-player storage is put into the staff's static map before the first
                // tick, so onPlayerTick's per-tick call starts from cleared state.
                if (spellId == 5 && mahouItem instanceof SpatialDisorientationStaff) {
                    initializeSpatialDisorientation(player, (SpatialDisorientationStaff) mahouItem);
                } else if (spellId == 7 && mahouItem instanceof MysticStaff) {
                    initializeMysticStaff(player, (MysticStaff) mahouItem);
                }

                // Moves the pending echo onto a per-spell key such as IsekaiEchoActive_7, which
                // the release reads and clears. At the same time the charge is marked so tick
                // handlers run the echo sync.
                if (player.getPersistentData().m_128441_("IsekaiPendingEchoSpell")) {
                    player.getPersistentData().m_128473_("IsekaiPendingEchoSpell");
                    player.getPersistentData().m_128379_("IsekaiEchoActive_" + spellId, true);
                    charge.echo = true;
                    MagicEchoSpell.triggerEchoVisuals(player);
                }

                // A press always succeeds at this point. Gandr's mana is charged only at the
                // release.
                return true;
            } else {
                // Release Charging
                ActiveCharge charge = ACTIVE_CHARGES.remove(player.m_20148_());
                player.getPersistentData().m_128379_("IsekaiIsCasting", false);
                boolean isEcho = player.getPersistentData().m_128471_("IsekaiEchoActive_" + spellId);
                player.getPersistentData().m_128473_("IsekaiEchoActive_" + spellId);
                // With no charge, such as a release without a press or after death removed it, the
                // call returns false. The echo key has already been cleared above.
                if (charge != null) {
                    if (spellId == 1) { // Gandr
                        // Cost is floor(factor × max mana) when scaling is on and the player has
                        // mahou data, otherwise floor(factor × 1). For example, factor 0.1 and max
                        // mana 500 give 50.
                        int finalCost = (int) java.lang.Math.floor(MTConfig.GANDR_MANA_COST_FACTOR * (MTConfig.GANDR_MANA_SCALES && playerMahou != null ? playerMahou.getMaxMana() : 1));
                        // When mana is short, the orb spawned on tick 1 is removed and an echo is
                        // handed back through restoreFailedChargeEcho.
                        if (!MagicUtil.consumeMana(player, finalCost)) {
                            if (charge.chargingEntity != null) charge.chargingEntity.m_146870_();
                            restoreFailedChargeEcho(player, spellId, manaCost, isEcho);
                            return false;
                        }

                        // Reuses the orb spawned on tick 1 while it is still alive, and otherwise
                        // creates a new projectile from the charge's stack.
                        GandrEntity gandr = charge.chargingEntity instanceof GandrEntity existing && existing.m_6084_()
                                ? existing
                                : createGandrProjectile(player, charge.stack);
                        if (gandr != null) {
                            // This reapplies the owner tag, damage and effects at release time,
                            // even for a projectile that createGandrProjectile just configured.
                            configureGandr(player, gandr, charge.stack);
                            prepareAndFireGandr(player, gandr, player.m_20154_().m_82490_(MTConfig.GANDR_SPEED));
                            // The orb spawned on tick 1 is already in the world, so it is only
                            // added when it is a new projectile.
                            if (!gandr.isAddedToWorld()) player.m_9236_().m_7967_(gandr);
                            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                                SoundEvents.f_12049_, SoundSource.PLAYERS, 1.0f, 1.2f);
                        }

                        // The echo adds one extra projectile for each spread value, -3.5 and 3.5.
                        // Each uses the same starting velocity as the main shot, and the spread is
                        // handed to scheduleGandrSpread together with 5.
                        if (isEcho) {
                            for (float spread : new float[]{-3.5f, 3.5f}) {
                                GandrEntity extra = createGandrProjectile(player, charge.stack);
                                if (extra != null) {
                                    configureGandr(player, extra, charge.stack);
                                    // The halving has to come after configureGandr, because
                                    // configureGandr sets damage from the scroll and would
                                    // overwrite it.
                                    extra.damage *= 0.5f;
                                    prepareAndFireGandr(player, extra, player.m_20154_().m_82490_(MTConfig.GANDR_SPEED));
                                    EchoProjectileVisuals.markEcho(extra);
                                    player.m_9236_().m_7967_(extra);
                                    EchoProjectileVisuals.scheduleGandrSpread(extra, spread, 5);
                                }
                            }
                        }
                    }

                    if (spellId == 5 && charge.stack.m_41720_() instanceof SpatialDisorientationStaff staff) {
                        // The target and circle state are read before the item's release call, so
                        // the echo decision uses what the charge left behind.
                        SpatialDisorientationStaff.SpatialDisorientationStorage storage =
                                SpatialDisorientationStaff.staffs.get(player.m_20148_());
                        Entity echoTargetEntity = storage == null ? null : storage.target;
                        boolean echoReady = storage != null && storage.mahoujin != null;
                        // Remaining is clamped at 0 here, while the per-tick calls clamp it at 1.
                        int remaining = Math.max(0, staff.m_8105_(charge.stack) - charge.ticksUsed);
                        staff.m_5551_(charge.stack, player.m_9236_(), player, remaining);
                        // The echo needs a native circle to have formed. With a target it doubles
                        // that entity's current velocity and bursts 32 particles at its
                        // mid-height. If an echo was active but no circle formed, the echo is
                        // refunded instead.
                        if (isEcho && echoReady) {
                            if (echoTargetEntity != null) {
                                echoTargetEntity.m_20256_(echoTargetEntity.m_20184_().m_82490_(2.0D));
                                echoTargetEntity.f_19812_ = true;
                                ((ServerLevel) player.m_9236_()).m_8767_(
                                        ParticleTypes.f_123789_,
                                        echoTargetEntity.m_20185_(), echoTargetEntity.m_20186_() + echoTargetEntity.m_20206_() * 0.5D,
                                        echoTargetEntity.m_20189_(), 32, 0.45D, 0.45D, 0.45D, 0.08D);
                            }
                        } else if (isEcho) restoreFailedChargeEcho(player, spellId, manaCost, true);
                        // The echo circle is removed on every spatial release, whether or not an
                        // echo was active.
                        discardEchoVisuals(charge);
                    }

                    if (spellId == 7 && charge.stack.m_41720_() instanceof MysticStaff staff) {
                        MysticStaff.MysticStaffUserStorage storage = MysticStaff.staffs.get(player.m_20148_());
                        int aoeMode = staff.getAOEMode(charge.stack);
                        Vec3 echoTarget = storage == null ? null : storage.target;
                        boolean nativeAnimationStarted = storage != null && storage.mahoujins != null && !storage.mahoujins.isEmpty();
                        // The native cost is the big cost plus the scaling factor times max mana,
                        // truncated. For example, 100 + (int)(0.05 × 400) = 120.
                        int nativeManaCost = MTConfig.MYSTIC_STAFF_BIG_MANA_COST;
                        if (playerMahou != null) {
                            nativeManaCost += (int) (MTConfig.MYSTIC_STAFF_SCALING_MANA * playerMahou.getMaxMana());
                        }
                        // The amplified explosion replaces the normal release only in mode 0, once
                        // growth has stopped and a target point exists.
                        boolean willLaunchExplosion = aoeMode == 0 && storage != null
                                && storage.growthStopped && echoTarget != null;
                        int remaining = Math.max(0, staff.m_8105_(charge.stack) - charge.ticksUsed);
                        if (isEcho && willLaunchExplosion) {
                            // The echo explosion requires the full effective cost to be drained.
                            // If any smaller amount comes back, the staff's own release runs
                            // instead and the echo is refunded.
                            int finalNativeCost = MagicUtil.getEffectiveManaCost(player, nativeManaCost);
                            int drained = PlayerManaManager.drainMana(player, finalNativeCost, false, false);
                            if (drained == finalNativeCost) {
                                // The native circles are removed and the storage gets an empty
                                // list, because in this branch the staff's own release never runs
                                // to clean them up.
                                discardMysticCircles(storage.mahoujins);
                                storage.mahoujins = new ArrayList<>();
                                discardEchoVisuals(charge);
                                castAmplifiedMysticExplosion(player, echoTarget, playerMahou);
                                ModTriggers.BAKURETSU.trigger(player);
                            } else {
                                staff.m_5551_(charge.stack, player.m_9236_(), player, remaining);
                                restoreFailedChargeEcho(player, spellId, manaCost, true);
                                discardEchoVisuals(charge);
                            }
                        } else {
                            staff.m_5551_(charge.stack, player.m_9236_(), player, remaining);
                            // With an echo in mode 0 and no native circles formed, the echo is
                            // refunded. In modes 1 and 2 the echo visuals are dropped without a
                            // refund.
                            if (isEcho && aoeMode == 0 && !nativeAnimationStarted) {
                                restoreFailedChargeEcho(player, spellId, manaCost, true);
                            }
                            if (isEcho) discardEchoVisuals(charge);
                        }
                    }

                    // A Treasury echo that never fired during the hold is refunded.
                    if (spellId == 46 && isEcho && !charge.echoEffectTriggered) {
                        restoreFailedChargeEcho(player, spellId, manaCost, true);
                    }
                    
                    // Fallen Down's entity exists only while the key is held and is removed on
                    // release.
                    if (spellId == 9 && charge.chargingEntity != null) {
                        charge.chargingEntity.m_146870_();
                    }
                    // Any release with a charge returns true, except a Gandr release that lacks
                    // mana.
                    return true;
                }
                return false;
            }
        } else {
            // Non-Chargeable Spells Logic
            if (isPressed) {
                // Mana is taken up front, and each failure path below refunds it. Spell 59 skips
                // this consumption.
                if (spellId != 59 && !MagicUtil.consumeMana(player, manaCost)) {
                    return false;
                }
                
                if (mahouItem instanceof BoundarySpellScroll boundaryScroll) {
                    // Place the boundary block at the player's look target
                    HitResult lookingAt = player.m_19907_(MTConfig.GLOBAL_LOOK_RANGE, 0.0f, false);
                    if (lookingAt.m_6662_() == HitResult.Type.BLOCK
                            && lookingAt instanceof BlockHitResult blockHit) {
                        // The block goes on the face that was hit. For example, hitting the top of
                        // a block at y 64 targets y 65, and placement only happens when m_46859_
                        // holds there.
                        BlockPos targetPos = blockHit.m_82425_().m_121945_(blockHit.m_82434_());
                        if (player.m_9236_().m_46859_(targetPos)) {
                            BlockBase boundaryBlock = boundaryScroll.getBoundaryBlock();
                            player.m_9236_().m_46597_(targetPos, boundaryBlock.m_49966_());
                            // Set the caster on the placed tile entity
                            BlockEntity te = player.m_9236_().m_7702_(targetPos);
                            if (te instanceof MahoujinTileEntity mahTe) {
                                // The tile entity gets the caster so the placed boundary records
                                // who cast it.
                                mahTe.setCaster(player);
                            }
                            return true;
                        }
                    }
                    // Refund if we couldn't place
                    MagicUtil.refundManaCost(player, manaCost);
                    return false;
                }
                
                // Special Cases
                if (spellId == 0) { // Fay Sight Vision
                    // Spell 0 uses no item logic. It sets the fae spawn flag when mahou data
                    // exists and applies the eyes effect for the configured time.
                    if (playerMahou != null) playerMahou.setFaeSpawn(true);
                    EffectUtil.buff(player, ModEffects.FAY_SIGHT_EYES.get(), true, MTConfig.FAY_SIGHT_TIME, false);
                    return true;
                } else if (mahouItem instanceof SpellScroll && mahou != null) {
                    // A scroll that reports failure has its mana refunded, except for spell 59,
                    // which was never charged.
                    boolean success = ((SpellScroll) mahouItem).doSpell(player, mahou);
                    if (!success && spellId != 59) MagicUtil.refundManaCost(player, manaCost);
                    return success;
                }
                // No handler matched, so the mana taken above is returned.
                MagicUtil.refundManaCost(player, manaCost);
            }
            return false;
        }
    }

    private static GandrEntity createGandrProjectile(ServerPlayer player, ItemStack stack) {
        // The seven constructor values of 1 are passed unchanged, and configureGandr then sets the
        // fields this file relies on.
        GandrEntity gandr = new GandrEntity(player.m_9236_(), player, 1, 1, 1, 1, 1, 1, 1);
        configureGandr(player, gandr, stack);
        return gandr;
    }

    /**
     * Tags the projectile with its owner's UUID. Damage is set from the scroll only when the stack
     * is a GandrSpellScroll and the player has mahou data; otherwise the constructed damage stays.
     * Effects become a new list built from the player's m_21220_ collection.
     */
    private static void configureGandr(ServerPlayer player,
            GandrEntity gandr, ItemStack stack) {
        gandr.getPersistentData().m_128362_("IsekaiSpellOwner", player.m_20148_());
        if (stack.m_41720_() instanceof GandrSpellScroll gandrScroll) {
            IMahou mahou = Utils.getPlayerMahou(player);
            if (mahou != null) {
                gandr.damage = (float) gandrScroll.getDamage(mahou);
            }
        }
        gandr.effects = new ArrayList<>(player.m_21220_());
    }

    /**
     * Sets the look position, marks the projectile as fired, applies the velocity and raises
     * f_19812_, in that order. Both the main shot and each echo shot go through here.
     */
    private static void prepareAndFireGandr(ServerPlayer player,
            GandrEntity gandr, Vec3 velocity) {
        gandr.setLookPos(false, player, gandr);
        gandr.setFired(true);
        gandr.m_20256_(velocity);
        gandr.f_19812_ = true;
    }

    /**
     * Builds fresh storage for a spatial charge. It first picks a living entity or primed TNT near
     * the cursor, other than the player. Failing that, it picks a point: above a hit block, or 10
     * blocks along the look direction.
     */
    private static void initializeSpatialDisorientation(ServerPlayer player, SpatialDisorientationStaff staff) {
        SpatialDisorientationStaff.SpatialDisorientationStorage storage = staff.new SpatialDisorientationStorage();
        Entity e = Utils.selectEntityNearCursor(player, 
                MTConfig.GLOBAL_LOOK_RANGE, player.m_9236_(),
                (entity) -> (entity != player) && (entity instanceof LivingEntity || entity instanceof PrimedTnt), 
                Utils.nearAllowed(Utils.MAHOU_SELECTION.WEAPON_NO_NEAR));

        // This instanceof test also rejects a null result, which sends the cast to the location
        // fallback.
        if (e instanceof LivingEntity || e instanceof PrimedTnt) {
            storage.target = e;
            storage.location = null;
        } else {
            storage.target = null;
            HitResult lookingAt = player.m_19907_(MTConfig.GLOBAL_LOOK_RANGE, 0.0f, false);
            if (lookingAt instanceof BlockHitResult bhr) {
                BlockPos pos = bhr.m_82425_();
                // Centres on the hit block and rises 5. For example, block (10, 64, -3) gives
                // (10.5, 69, -2.5).
                storage.location = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 5.0, pos.m_123343_() + 0.5);
            } else {
                // Fallback for when looking at nothing (open air) - place target 10 blocks away
                Vec3 look = player.m_20252_(1.0f).m_82541_();
                storage.location = player.m_20299_(1.0f).m_82549_(look.m_82490_(10.0));
            }
        }
        // These are reset so nothing from an earlier cast's storage carries into this one.
        storage.firstBounce = true;
        storage.mahoujin = null;
        SpatialDisorientationStaff.staffs.put(player.m_20148_(), storage);
    }

    /**
     * Replaces any previous storage with one that has growth running, no circles, no target and
     * the AoE spawn index at 0.
     */
    private static void initializeMysticStaff(ServerPlayer player, MysticStaff staff) {
        MysticStaff.MysticStaffUserStorage storage = staff.new MysticStaffUserStorage();
        storage.growthStopped = false;
        storage.mahoujins = null;
        storage.target = null;
        storage.aoeTargets = null;
        storage.aoeSpawnIndex = 0;
        MysticStaff.staffs.put(player.m_20148_(), storage);
    }

    private static void castAmplifiedMysticExplosion(ServerPlayer player,
            Vec3 originalTarget, IMahou caster) {
        int size = MTConfig.MYSTIC_STAFF_BIG_SIZE;
        double x = originalTarget.f_82479_;
        // The centre sits half the size plus 2 above the target. For example, size 10 and target y
        // 64 give y 71.
        double y = originalTarget.f_82480_ + size / 2d + 2d;
        double z = originalTarget.f_82481_;

        // Damage is twice the staff's explosion damage computed with false and the caster's mahou
        // data.
        float damage = MysticStaff.getExplosionDamage(false, caster) * 2f;
        Bakuretsu explosion = new Bakuretsu(size, (float) x, (float) y, (float) z, damage);
        explosion.explosionA(player.m_9236_(), player);

        // Every living entity alive in a cube of half-width size around the centre that is moving,
        // with squared speed above 1e-8, has its velocity doubled. Still entities are skipped.
        AABB area = new AABB(x - size, y - size, z - size, x + size, y + size, z + size);
        for (LivingEntity target : player.m_9236_().m_6443_(LivingEntity.class, area, Entity::m_6084_)) {
            Vec3 motion = target.m_20184_();
            if (motion.m_82556_() > 1.0E-8D) {
                target.m_20256_(motion.m_82490_(2.0D));
                target.f_19812_ = true;
            }
        }

        ServerLevel serverLevel = (ServerLevel) player.m_9236_();
        serverLevel.m_8767_(ParticleTypes.f_123747_, x, y, z, 2, 0, 0, 0, 0);
        serverLevel.m_8767_(ParticleTypes.f_123812_, x, y, z, 1, 0, 0, 0, 0);
        // Draws 64 particles on a ring of radius 0.82 × size, one every 2π/64 radians, at the
        // centre's height.
        for (int ring = 0; ring < 64; ring++) {
            double angle = Math.PI * 2D * ring / 64D;
            double radius = size * 0.82D;
            serverLevel.m_8767_(ParticleTypes.f_123745_,
                    x + Math.cos(angle) * radius, y, z + Math.sin(angle) * radius, 1, 0, 0.08D, 0, 0);
        }
        player.m_9236_().m_6263_(null, x, y, z, SoundEvents.f_215771_,
                SoundSource.PLAYERS, 1.6f, 0.72f);

        // Only server players within 128 blocks get the packet, tested as squared distance below
        // 16384.
        for (Player nearbyPlayer : player.m_9236_().m_6907_()) {
            if (nearbyPlayer instanceof ServerPlayer serverPlayer
                    && nearbyPlayer.m_20275_(x, y, z) < 128d * 128d) {
                // Every packet carries the receiving player's own knockback from this explosion,
                // doubled. When that player has no entry, all three components are sent as 0.
                Vec3 knockback = explosion.knockback.get(nearbyPlayer);
                if (knockback != null) {
                    knockback = knockback.m_82490_(2D);
                }
                PacketHandler.sendTo(serverPlayer,
                        new BakuretsuPacket(x, y, z, size,
                                knockback == null ? 0 : (float) knockback.f_82479_,
                                knockback == null ? 0 : (float) knockback.f_82480_,
                                knockback == null ? 0 : (float) knockback.f_82481_));
            }
        }
    }

    /**
     * Iterates over a new list, so changes to the original list while circles are removed cannot
     * break the loop. Null entries and dead circles are skipped.
     */
    private static void discardMysticCircles(List<MysticStaffMahoujinEntity> mahoujins) {
        if (mahoujins == null) return;
        for (MysticStaffMahoujinEntity mahoujin : new ArrayList<>(mahoujins)) {
            if (mahoujin == null) continue;
            if (mahoujin.m_6084_()) mahoujin.m_146870_();
        }
    }

    /** Removes what a charge that ends without a release left in the world. */
    private static void discardChargeEntities(ActiveCharge charge) {
        // Only spells 1 and 9 spawn a chargingEntity. Callers are the press that replaces a charge
        // and the death check in onPlayerTick.
        if ((charge.spellId == 1 || charge.spellId == 9) && charge.chargingEntity != null) {
            charge.chargingEntity.m_146870_();
        }
        for (Entity m : charge.mahoujins) m.m_146870_();
        discardEchoVisuals(charge);
    }

    /**
     * Safe to call repeatedly. Both echo fields end up empty, so the next sync spawns new circles
     * when needed.
     */
    private static void discardEchoVisuals(ActiveCharge charge) {
        if (charge.echoSpatialCircle != null && charge.echoSpatialCircle.m_6084_()) {
            charge.echoSpatialCircle.m_146870_();
        }
        charge.echoSpatialCircle = null;
        for (MysticStaffMahoujinEntity mahoujin : charge.echoMysticCircles.values()) {
            if (mahoujin == null) continue;
            if (mahoujin.m_6084_()) mahoujin.m_146870_();
        }
        charge.echoMysticCircles.clear();
    }

    /**
     * Reflects the source through the target horizontally and keeps the same height gap, but
     * always above the target. For example, source (0, 70, 0) and target (5, 64, 5) give (10, 70,
     * 10), and a source at y 60 gives y 68. A null target returns the source unchanged.
     */
    private static Vec3 oppositeAcrossTarget(
            Vec3 source, Vec3 target) {
        if (target == null) return source;
        double verticalFromTarget = Math.abs(source.f_82480_ - target.f_82480_);
        return new Vec3(
                target.f_82479_ * 2d - source.f_82479_,
                target.f_82480_ + verticalFromTarget,
                target.f_82481_ * 2d - source.f_82481_);
    }

    /**
     * Runs each server tick for spell-5 echo charges. The echo circle copies the native circle's
     * position and settings, with a size 1.5% larger and a spin always negative. It is removed as
     * soon as the native circle is gone.
     */
    private static void syncSpatialEchoCircle(
            ServerPlayer player, ActiveCharge charge) {
        SpatialDisorientationStaff.SpatialDisorientationStorage storage =
                SpatialDisorientationStaff.staffs.get(player.m_20148_());
        SpatialDisorientationMahoujinEntity source = storage == null ? null : storage.mahoujin;
        if (source == null || !source.m_6084_()) {
            if (charge.echoSpatialCircle != null) charge.echoSpatialCircle.m_146870_();
            charge.echoSpatialCircle = null;
            return;
        }

        SpatialDisorientationMahoujinEntity echo = charge.echoSpatialCircle;
        if (echo == null || !echo.m_6084_()) {
            echo = new SpatialDisorientationMahoujinEntity(player.m_9236_(), player,
                    ECHO_RED, ECHO_GREEN, ECHO_BLUE, ECHO_ALPHA);
            echo.setColor(ECHO_RED, ECHO_GREEN, ECHO_BLUE, ECHO_ALPHA);
            player.m_9236_().m_7967_(echo);
            charge.echoSpatialCircle = echo;
        }

        Vec3 position = source.m_20182_();
        echo.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        echo.setColor(ECHO_RED, ECHO_GREEN, ECHO_BLUE, ECHO_ALPHA);
        echo.setRotationYaw(source.getRotationYaw());
        echo.setRotationPitch(source.getRotationPitch());
        echo.setRotationRoll(source.getRotationRoll());
        echo.setRotationSpeed(-Math.abs(source.getRotationSpeed()));
        echo.setCircleSize(source.getCircleSize() * 1.015f);
        echo.setLife(source.getLife());
        echo.setBeamSize(source.getBeamSize());
        echo.setShootingTicks(source.getShootingTicks());
        echo.setDistance(source.getDistance());

        // The echo push only runs when the spell aimed at a point rather than an entity, the
        // native circle spins at a magnitude of at least 8, and ticksUsed is a multiple of 4. It
        // doubles the velocity of moving entities, other than the player, within the configured
        // radius, and marks the echo as triggered.
        if (storage.target == null && storage.location != null
                && Math.abs(source.getRotationSpeed()) >= 8f && charge.ticksUsed % 4 == 0) {
            double radius = MTConfig.SPATIAL_DISORIENTATION_AOE_RADIUS;
            AABB area = new AABB(storage.location, storage.location).m_82400_(radius);
            for (Entity nearby : player.m_9236_().m_6249_(player, area, Entity::m_6084_)) {
                Vec3 motion = nearby.m_20184_();
                if (motion.m_82556_() > 1.0E-8D) {
                    nearby.m_20256_(motion.m_82490_(2.0D));
                    nearby.f_19812_ = true;
                    charge.echoEffectTriggered = true;
                }
            }
        }
    }

    /**
     * Keeps one echo per live native circle, keyed by the source's UUID and placed mirrored across
     * the staff target. Its yaw is negated, its roll is turned 180 degrees and its spin is forced
     * negative. Echoes whose source died are then removed. Any mode other than 0 drops all echoes.
     */
    private static void syncMysticEchoCircles(ServerPlayer player,
            ActiveCharge charge, MysticStaff staff) {
        if (staff.getAOEMode(charge.stack) != 0) {
            discardEchoVisuals(charge);
            return;
        }
        MysticStaff.MysticStaffUserStorage storage = MysticStaff.staffs.get(player.m_20148_());
        if (storage == null || storage.mahoujins == null) return;

        Set<UUID> liveIds = new HashSet<>();
        for (MysticStaffMahoujinEntity source : new ArrayList<>(storage.mahoujins)) {
            if (source == null || !source.m_6084_()) continue;
            UUID sourceId = source.m_20148_();
            liveIds.add(sourceId);
            MysticStaffMahoujinEntity echo = charge.echoMysticCircles.get(sourceId);
            if (echo == null || !echo.m_6084_()) {
                echo = new MysticStaffMahoujinEntity(player.m_9236_(), player, source.hasBeam(),
                        ECHO_RED, ECHO_GREEN, ECHO_BLUE, ECHO_ALPHA);
                echo.setColor(ECHO_RED, ECHO_GREEN, ECHO_BLUE, ECHO_ALPHA);
                if (storage.target != null) echo.startShoot(storage.target);
                player.m_9236_().m_7967_(echo);
                charge.echoMysticCircles.put(sourceId, echo);
            }
            Vec3 mirrored = oppositeAcrossTarget(source.m_20182_(), storage.target);
            echo.m_6034_(mirrored.f_82479_, mirrored.f_82480_, mirrored.f_82481_);
            echo.setColor(ECHO_RED, ECHO_GREEN, ECHO_BLUE, ECHO_ALPHA);
            echo.setRotationYaw(-source.getRotationYaw());
            echo.setRotationPitch(source.getRotationPitch());
            echo.setRotationRoll(source.getRotationRoll() + 180f);
            echo.setRotationSpeed(-Math.abs(source.getRotationSpeed()));
            echo.setCircleSize(source.getCircleSize());
            echo.setLife(source.getLife());
            echo.setHasBeam(source.hasBeam());
            echo.setBeamSize(source.getBeamSize());
            echo.setBeamLength(source.getBeamLength());
            echo.setBeamOffset(source.getBeamOffset());
            echo.setDistance(source.getDistance());
            // Shooting starts on the echo when the source has begun shooting (ticks 0 or more) and
            // the echo has not (below 0). This happens before the tick count is copied, so the two
            // stay in step.
            if (storage.target != null && source.getShootingTicks() >= 0 && echo.getShootingTicks() < 0) {
                echo.startShoot(storage.target);
            }
            echo.setShootingTicks(source.getShootingTicks());
        }

        Iterator<Map.Entry<UUID, MysticStaffMahoujinEntity>> iterator =
                charge.echoMysticCircles.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, MysticStaffMahoujinEntity> entry = iterator.next();
            if (!liveIds.contains(entry.getKey())) {
                if (entry.getValue() != null) entry.getValue().m_146870_();
                iterator.remove();
            }
        }
    }

    /**
     * Adds an echo shot half a cooldown after each native shot, firing when remaining % cooldown
     * equals cooldown / 2. For example, a cooldown of 10 fires at remaining 25, 15 and 5. Mana is
     * checked against the amount held before the native tick, and nothing is drained here.
     */
    private static void tickTreasuryEcho(ServerPlayer player,
            ActiveCharge charge, TreasuryProjectionGauntlet gauntlet, int remaining,
            int manaBeforeNativeTick) {
        ArrayList<ItemStack> stored = gauntlet.getProjectables(player);
        if (stored.isEmpty()) return;
        int storedSwordCount = TreasuryProjectionGauntlet.countNonProjected(stored);
        // Speed drops by a fixed step per stored non-projected sword, floored at the configured
        // minimum.
        float speed = (float) java.lang.Math.max(MTConfig.TREASURY_PROJECTION_SPEED_MIN,
                MTConfig.TREASURY_PROJECTION_SPEED
                        - MTConfig.TREASURY_PROJECTION_SPEED_INCREASE_PER_SWORD * storedSwordCount);
        int mode = gauntlet.getMode(charge.stack);
        boolean echoedThisTick = false;

        if (mode == 0) {
            // The cooldown is clamped to at least 1 so the modulo below never divides by zero.
            int cooldown = Math.max(1, (int) java.lang.Math.max(MTConfig.TREASURY_PROJECTION_COOLDOWN_MIN,
                    MTConfig.TREASURY_PROJECTION_COOLDOWN
                            - MTConfig.TREASURY_PROJECTION_COOLDOWN_INCREASE_PER_SWORD * storedSwordCount));
            if (remaining % cooldown == cooldown / 2
                    && manaBeforeNativeTick >= MTConfig.TREASURY_PROJECTION_GAUNTLET_MANA_COST) {
                ItemStack sword = stored.get(player.m_217043_().m_188503_(stored.size())).m_41777_();
                Vec3 spot = gauntlet.findSpotToCast(player.m_9236_(), player);
                EchoProjectileVisuals.runAsEcho(() ->
                        TreasuryProjectionGauntlet.shootWeaponAt(sword, player.m_9236_(), spot,
                                player, player.m_217043_(), speed));
                echoedThisTick = true;
            }
        } else if (mode == 1) {
            int cooldown = Math.max(1, MTConfig.TREASURY_PROJECTION_CHAINS_COOLDOWN);
            // Skips the moment when remaining still equals the full value. As written, the second
            // burst test is (remaining % 19) × cooldown == 0, which is zero only when remaining is
            // a multiple of 19.
            if (remaining % cooldown == cooldown / 2 && remaining < gauntlet.m_8105_(charge.stack)) {
                int elapsed = gauntlet.m_8105_(charge.stack) - remaining;
                boolean fullBurst = elapsed <= cooldown || remaining % 19 * cooldown == 0;
                int amount = fullBurst ? Math.max(1, MTConfig.TREASURY_PROJECTION_CHAINS_COUNT) : 1;
                // The chain cost scales with the count. For example, 3 chains at 20 each need 60
                // mana on hand.
                int manaCost = MTConfig.TREASURY_PROJECTION_CHAINS_MANA_COST * amount;
                if (manaBeforeNativeTick >= manaCost) {
                    EchoProjectileVisuals.runAsEcho(() ->
                            gauntlet.chains(player, fullBurst, amount, 0));
                    echoedThisTick = true;
                }
            }
        } else if (mode == 2) {
            int cooldown = Math.max(1, (int) java.lang.Math.max(MTConfig.TREASURY_PROJECTION_COOLDOWN_MIN,
                    MTConfig.TREASURY_PROJECTION_AOE_COOLDOWN
                            - MTConfig.TREASURY_PROJECTION_COOLDOWN_INCREASE_PER_SWORD * storedSwordCount));
            if (remaining % cooldown == cooldown / 2
                    && manaBeforeNativeTick >= MTConfig.TREASURY_PROJECTION_AOE_MANA_COST) {
                // The spawn count is stored swords divided by swords-per-spawn, capped at the
                // maximum and at least 1. For example, 12 swords at 4 per spawn with a maximum of
                // 5 give 3.
                int spawnCount = Math.max(1, (int) java.lang.Math.min(MTConfig.TREASURY_PROJECTION_AOE_MAX_SPAWNS,
                        storedSwordCount / java.lang.Math.max(1d, MTConfig.TREASURY_PROJECTION_AOE_SWORDS_PER_SPAWN)));
                for (int spawn = 0; spawn < spawnCount; spawn++) {
                    ItemStack sword = stored.get(player.m_217043_().m_188503_(stored.size())).m_41777_();
                    EchoProjectileVisuals.runAsEcho(() ->
                            TreasuryProjectionGauntlet.behindShoot(sword, player.m_9236_(), player,
                                    player.m_217043_(), speed));
                }
                echoedThisTick = true;
            }
        }
        // Any echo volley marks the charge as triggered, which prevents the release-time refund,
        // and bursts particles around the player.
        if (echoedThisTick) {
            charge.echoEffectTriggered = true;
            ((ServerLevel) player.m_9236_()).m_8767_(
                    ParticleTypes.f_123745_,
                    player.m_20185_(), player.m_20188_(), player.m_20189_(), 18, 0.65D, 0.45D, 0.65D, 0.035D);
        }
    }

    /**
     * Acts only when an echo was active. It refunds manaCost, raises IsekaiMagicEchoActive again
     * and clears the per-spell echo key.
     */
    private static void restoreFailedChargeEcho(ServerPlayer player,
            int spellId, int manaCost, boolean wasEcho) {
        if (!wasEcho) return;
        MagicUtil.refundManaCost(player, manaCost);
        player.getPersistentData().m_128379_("IsekaiMagicEchoActive", true);
        player.getPersistentData().m_128473_("IsekaiEchoActive_" + spellId);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on server players drives charges.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            ActiveCharge charge = ACTIVE_CHARGES.get(player.m_20148_());
            if (charge != null) {
                charge.ticksUsed++;

                // Handle entity creation for Gandr if it's the first tick
                if (charge.spellId == 1) {
                    // The Gandr orb appears on the first tick rather than at the press. Each later
                    // tick re-aims it while it is still a GandrEntity.
                    if (charge.ticksUsed == 1) {
                        GandrEntity entity = new GandrEntity(player.m_9236_(), player, 1, 1, 1, 1, 1, 1, 1);
                        entity.setLookPos(player.m_9236_().m_5776_(), player, entity);
                        player.m_9236_().m_7967_(entity);
                        charge.chargingEntity = entity;
                    } else if (charge.chargingEntity instanceof GandrEntity ge) {
                        ge.setLookPos(player.m_9236_().m_5776_(), player, ge);
                    }
                }

                // Tick Spatial Disorientation
                if (charge.spellId == 5 && charge.stack.m_41720_() instanceof SpatialDisorientationStaff staff) {
                    // Remaining is clamped at 1 while ticking, unlike the clamp at 0 used on
                    // release.
                    int remaining = Math.max(1, staff.m_8105_(charge.stack) - charge.ticksUsed);
                    staff.m_5929_(player.m_9236_(), player, charge.stack, remaining);
                }

                // Tick Mystic Staff
                if (charge.spellId == 7 && charge.stack.m_41720_() instanceof MysticStaff staff) {
                    int remaining = Math.max(1, staff.m_8105_(charge.stack) - charge.ticksUsed);
                    staff.m_5929_(player.m_9236_(), player, charge.stack, remaining);
                    if (charge.echo) syncMysticEchoCircles(player, charge, staff);
                }

                // Tick Fallen Down (Spawns the projectile/beam on the first tick)
                if (charge.spellId == 9) {
                    if (charge.ticksUsed == 1) {
                        if (charge.stack.m_41720_() instanceof FallenDownSpellScroll fs) {
                            // The mode stored on the stack picks the entity: 0 spawns a
                            // FallenDownEntity, anything else a FallenDownBeamEntity. Either one
                            // is tagged with its owner.
                            Entity e = fs.getBeamMode(charge.stack) == 0 ? new FallenDownEntity(player.m_9236_(), player) : new FallenDownBeamEntity(player.m_9236_(), player);
                            e.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
                            e.getPersistentData().m_128362_("IsekaiSpellOwner", player.m_20148_());
                            player.m_9236_().m_7967_(e);
                            charge.chargingEntity = e;
                        }
                    }
                }

                // Tick Treasury
                if (charge.spellId == 46 && charge.stack.m_41720_() instanceof TreasuryProjectionGauntlet gauntlet) {
                    int remaining = Math.max(1, gauntlet.m_8105_(charge.stack) - charge.ticksUsed);
                    // Mana is sampled before the native tick, so the echo's checks see the same
                    // amount the native shot saw, whatever that shot spent.
                    int manaBeforeNativeTick = PlayerManaManager.countMana(player);
                    gauntlet.m_5929_(player.m_9236_(), player, charge.stack, remaining);
                    if (charge.echo) {
                        tickTreasuryEcho(player, charge, gauntlet, remaining, manaBeforeNativeTick);
                    }
                }

                // Handle player death
                if (!player.m_6084_()) {
                    discardChargeEntities(charge);
                    ACTIVE_CHARGES.remove(player.m_20148_());
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Skips the loop when no charges exist. Only spell-5 charges with an echo are synced, and
        // only for players who can be found by UUID and are alive.
        if (event.phase != TickEvent.Phase.END || ACTIVE_CHARGES.isEmpty()) return;
        for (Map.Entry<UUID, ActiveCharge> entry : ACTIVE_CHARGES.entrySet()) {
            ActiveCharge charge = entry.getValue();
            if (!charge.echo || charge.spellId != 5) continue;
            ServerPlayer player =
                    event.getServer().m_6846_().m_11259_(entry.getKey());
            if (player != null && player.m_6084_()) syncSpatialEchoCircle(player, charge);
        }
    }
}
