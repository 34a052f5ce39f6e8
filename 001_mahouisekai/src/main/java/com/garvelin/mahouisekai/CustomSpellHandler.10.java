/*
 * Runs several timed spell effects, each kept as a record in a static list or map that a matching
 * tick method walks with an iterator and prunes. Shadow records pair a summoned mob with its
 * owner's UUID; each pass keeps the mob off its owner and the owner's shadows, hands it a target,
 * buffs it while the owner's IsekaiShadowOverload value is positive, and on death strikes its type
 * from the owner's comma-joined IsekaiShadowInventory. The leyline, self-sacrifice and
 * damage-deferral casts only add a record, and their tick methods play them out over later ticks,
 * dropping each when its counter runs out or the owner is missing or dead. Harvest aura and
 * gravity tax act at once and return whether anything happened. All records live in static
 * collections shared by every player and level, with no locking.
 */
package com.garvelin.mahouisekai;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Unit;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class CustomSpellHandler {

    /**
     * Live shadows; an entry leaves this list only in tickShadows, once its mob no longer passes
     * m_6084_.
     */
    private static final List<ActiveShadow> ACTIVE_SHADOWS = new ArrayList<>();
    private static class ActiveShadow {
        /**
         * shadowType is the token struck from the owner's IsekaiShadowInventory string when this
         * mob dies without the IsekaiRecalled flag.
         */
        Mob entity; UUID ownerId; int slotCost; String shadowType;
        ActiveShadow(Mob e, UUID o, int cost, String type) { entity = e; ownerId = o; slotCost = cost; shadowType = type; }
    }

    /**
     * One pass over every shadow, doing the level-bound upkeep first and the death check last, so
     * a mob that died this tick still gets removed in the same pass.
     */
    private static void tickShadows() {
        Iterator<ActiveShadow> it = ACTIVE_SHADOWS.iterator();
        while (it.hasNext()) {
            ActiveShadow ss = it.next();
            if (ss.entity.m_9236_() instanceof ServerLevel level) {
                // The memory is given a 1200-tick expiry but renewed every 20 game ticks, so on a
                // Warden shadow it never lapses while the shadow is tracked.
                if (level.m_46467_() % 20 == 0 && ss.entity instanceof Warden warden) {
                    warden.m_6274_().m_21882_(MemoryModuleType.f_217770_, Unit.INSTANCE, 1200L);
                }
                if (ss.entity instanceof WitherBoss wither) {
                    // Clear any wither head that is aiming at the owner or at one of the owner's shadows
                    try {
                        // A Wither has three heads, indexed 0 to 2; an id of 0 or less means that
                        // head has no target.
                        for (int i = 0; i < 3; i++) {
                            int altId = wither.m_31512_(i);
                            if (altId > 0) {
                                Entity altTarget = level.m_6815_(altId);
                                // Matches either the owner's own UUID or any entity whose
                                // IsekaiShadowOwner tag holds the owner's UUID, so a Wither shadow
                                // never aims a head at its owner or at the owner's other shadows.
                                if (altTarget != null && (altTarget.m_20148_().equals(ss.ownerId) || (altTarget.getPersistentData().m_128441_("IsekaiShadowOwner") && altTarget.getPersistentData().m_128342_("IsekaiShadowOwner").equals(ss.ownerId)))) {
                                    // Writing 0 into the head slot clears that head's target.
                                    wither.m_31454_(i, 0);
                                }
                            }
                        }
                    } catch (Exception e) {}
                }
                // Ambient particles every third game tick, centred at mid-height and spread by the
                // mob's width and half its height so they cover its body.
                if (level.m_46467_() % 3 == 0) {
                    level.m_8767_(ParticleTypes.f_123771_, ss.entity.m_20185_(), ss.entity.m_20186_() + ss.entity.m_20206_() / 2.0F, ss.entity.m_20189_(), 2, ss.entity.m_20205_(), ss.entity.m_20206_() / 2.0F, ss.entity.m_20205_(), 0.01D);
                    level.m_8767_(ParticleTypes.f_235900_, ss.entity.m_20185_(), ss.entity.m_20186_() + ss.entity.m_20206_() / 2.0F, ss.entity.m_20189_(), 1, ss.entity.m_20205_(), ss.entity.m_20206_() / 2.0F, ss.entity.m_20205_(), 0.01D);
                }
                // Dropped every tick rather than on the 20-tick search below, so a target pointing
                // at the owner never lasts past one tick.
                if (ss.entity.m_5448_() != null && ss.entity.m_5448_().m_20148_().equals(ss.ownerId)) ss.entity.m_6710_(null);
                // Null when the owner is not in this shadow's level, which also turns off the
                // overload buffs below.
                ServerPlayer owner = (ServerPlayer) level.m_46003_(ss.ownerId);
                boolean isOverloaded = owner != null && owner.getPersistentData().m_128451_("IsekaiShadowOverload") > 0;
                if (isOverloaded) {
                    // The three effects last only 10 ticks and are reapplied on every pass, so
                    // they wear off about 10 ticks after the owner's overload value drops to 0;
                    // amplifiers 2, 2 and 1 mean levels III, III and II.
                    ss.entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 10, 2, false, false, false));
                    ss.entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 10, 2, false, false, false));
                    ss.entity.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 10, 1, false, false, false));
                    if (level.m_46467_() % 5 == 0) {
                        level.m_8767_(ParticleTypes.f_123746_, ss.entity.m_20185_(), ss.entity.m_20186_() + 1.0D, ss.entity.m_20189_(), 2, 0.3D, 0.5D, 0.3D, 0.05D);
                    }
                }
                // Idle shadows pick the first nearby mob that is not itself a shadow
                if (level.m_46467_() % 20 == 0 && ss.entity.m_5448_() == null) {
                    // Search box is the mob's bounding box grown by 12 blocks on each side.
                    AABB search = ss.entity.m_20191_().m_82400_(12.0D);
                    for (Mob mob : level.m_45976_(Mob.class, search)) {
                        // Any mob carrying IsekaiShadowOwner is skipped, so shadows never pick a
                        // shadow of any owner; the first remaining mob in list order is taken and
                        // the loop stops.
                        if (mob != ss.entity && !mob.getPersistentData().m_128441_("IsekaiShadowOwner")) { ss.entity.m_6710_(mob); break; }
                    }
                }
            }
            // Dead or removed mob: the record is dropped below whatever else happens.
            if (!ss.entity.m_6084_()) {
                // A set IsekaiRecalled flag skips the inventory penalty, the message and the
                // effects, but the record is still removed.
                if (!ss.entity.getPersistentData().m_128471_("IsekaiRecalled") && ss.entity.m_9236_() instanceof ServerLevel level) {
                    ServerPlayer owner = (ServerPlayer) level.m_46003_(ss.ownerId);
                    if (owner != null) {
                        String inv = owner.getPersistentData().m_128461_("IsekaiShadowInventory");
                        if (inv != null && !inv.isEmpty()) {
                            // list.remove(Object) takes out only the first match, so
                            // "wolf,zombie,wolf" losing "wolf" becomes "zombie,wolf"; a type not
                            // in the list leaves the string unchanged yet the message is still
                            // sent.
                            List<String> list = new ArrayList<>(Arrays.asList(inv.split(",")));
                            list.remove(ss.shadowType);
                            owner.getPersistentData().m_128359_("IsekaiShadowInventory", String.join(",", list));
                            owner.m_213846_(Component.m_237115_("message.mahouisekai.shadow_destroyed"));
                        }
                    }
                    level.m_8767_(ParticleTypes.f_123755_, ss.entity.m_20185_(), ss.entity.m_20186_() + 1.0D, ss.entity.m_20189_(), 30, 0.5D, 0.5D, 0.5D, 0.05D);
                    level.m_8767_(ParticleTypes.f_123765_, ss.entity.m_20185_(), ss.entity.m_20186_() + 1.0D, ss.entity.m_20189_(), 20, 0.5D, 0.5D, 0.5D, 0.02D);
                    level.m_5594_(null, ss.entity.m_20183_(), SoundEvents.f_12556_, SoundSource.PLAYERS, 0.5F, 1.5F);
                }
                // Removal sits outside the level and owner checks, so a dead shadow never stays in
                // the list even when its owner is offline.
                it.remove();
            }
        }
    }

    /**
     * Active leyline guides, each lasting a fixed number of ticks after casting.
     */
    private static final List<ActiveLeyline> ACTIVE_LEYLINES = new ArrayList<>();
    private static class ActiveLeyline {
        ServerLevel level; UUID ownerId; List<BlockPos> targets; int ticksLeft;
        /**
         * A 200-tick budget; tickLeylines decrements before acting, so effects run while it counts
         * 199 down to 1.
         */
        ActiveLeyline(ServerLevel l, UUID o, List<BlockPos> t) { level = l; ownerId = o; targets = t; ticksLeft = 200; }
    }

    /**
     * Scans a 7 by 7 square of chunks around the caster for spawner block entities and stores
     * their positions for tickLeylines to draw lines to.
     */
    private static boolean castLeylineNavigation(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.m_9236_();
        List<BlockPos> foundTargets = new ArrayList<>();
        BlockPos playerPos = player.m_20183_();
        // Shifting right by 4 turns a block coordinate into a chunk coordinate, flooring
        // negatives: x = 35 gives 2, x = -1 gives -1.
        int cx = playerPos.m_123341_() >> 4;
        int cz = playerPos.m_123343_() >> 4;
        for (int x = cx - 3; x <= cx + 3; x++) {
            for (int z = cz - 3; z <= cz + 3; z++) {
                // Only chunks for which m_7232_ returns true are read, so chunks it rejects add no
                // targets.
                if (level.m_7232_(x, z)) {
                    LevelChunk chunk = level.m_6325_(x, z);
                    for (BlockPos pos : chunk.m_5928_()) {
                        if (level.m_7702_(pos) instanceof SpawnerBlockEntity) {
                            foundTargets.add(pos);
                            // This break leaves only the current chunk's loop; the check after the
                            // z loop is what stops further chunk columns once three or more
                            // targets are held.
                            if (foundTargets.size() >= 3) break;
                        }
                    }
                }
            }
            if (foundTargets.size() >= 3) break;
        }
        // The record is added even when no spawner was found, so the sound still plays for the
        // full duration with no lines drawn.
        ACTIVE_LEYLINES.add(new ActiveLeyline(level, player.m_20148_(), foundTargets));
        level.m_5594_(null, playerPos, SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0F, 1.2F);
        sendMsg(player, Component.m_237115_("message.mahouisekai.compass_resonates"));
        return true;
    }

    /**
     * Breaks and replants ripe crops and nether wart in a 31 by 5 by 31 box around the caster,
     * then gathers item drops to the caster; returns false and does nothing more when nothing was
     * ripe.
     */
    private static boolean castHarvestAura(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.m_9236_();
        BlockPos center = player.m_20183_();
        int radius = 15;
        int harvested = 0;
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-radius, -2, -radius), center.m_7918_(radius, 2, radius))) {
            BlockState state = level.m_8055_(pos);
            // The positions handed out by the box iterator are reused between steps, so an
            // immutable copy is taken before passing the position on.
            BlockPos immutablePos = pos.m_7949_();
            if (state.m_60734_() instanceof CropBlock crop) {
                // Only states that crop.m_52307_ accepts are harvested; drops use the caster's
                // main-hand item, then the crop is set back to age 0.
                if (crop.m_52307_(state)) {
                    Block.m_49881_(state, level, immutablePos, null, player, player.m_21205_());
                    level.m_46597_(immutablePos, crop.m_52289_(0));
                    harvested++;
                }
            } else if (state.m_60734_() instanceof NetherWartBlock && state.m_61143_(NetherWartBlock.f_54967_) >= 3) {
                Block.m_49881_(state, level, immutablePos, null, player, player.m_21205_());
                level.m_46597_(immutablePos, Blocks.f_50200_.m_49966_());
                harvested++;
            }
        }
        if (harvested > 0) {
            // Pull the dropped items to the caster
            List<ItemEntity> items = level.m_45976_(ItemEntity.class, player.m_20191_().m_82400_((double) radius));
            for (ItemEntity item : items) {
                item.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
                item.m_32061_();
            }
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11838_, SoundSource.PLAYERS, 1.0F, 1.2F);
            level.m_8767_(ParticleTypes.f_123748_, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 30, 0.5D, 0.5D, 0.5D, 0.1D);
            return true;
        }
        return false;
    }

    /**
     * Needs at least 100 mana; on success drains all of it into a 60-tick charge that
     * tickExplosions then detonates.
     */
    private static boolean castSelfSacrifice(ServerPlayer player) {
        int currentMana = getMahouMana(player);
        if (currentMana < 100) {
            player.m_213846_(Component.m_237115_("message.mahouisekai.sacrifice_no_mana"));
            return false;
        }
        // The whole pool is taken, not a fixed cost: a caster with 400 mana stores 400 and is left
        // with none.
        consumeMana(player, currentMana);
        CHARGING_EXPLOSIONS.add(new ChargingExplosion((ServerLevel) player.m_9236_(), player.m_20148_(), 60, currentMana));
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_215772_, SoundSource.PLAYERS, 2.0F, 0.5F);
        sendMsg(player, Component.m_237115_("message.mahouisekai.sacrifice_start"));
        return true;
    }

    private static final List<ChargingExplosion> CHARGING_EXPLOSIONS = new ArrayList<>();
    private static class ChargingExplosion {
        ServerLevel level; UUID ownerId; int ticksLeft; int storedMana;
        ChargingExplosion(ServerLevel l, UUID o, int t, int m) { level = l; ownerId = o; ticksLeft = t; storedMana = m; }
    }

    /**
     * Counts each charge down, pinning and marking the caster every tick, and explodes it at 0.
     */
    private static void tickExplosions() {
        Iterator<ChargingExplosion> it = CHARGING_EXPLOSIONS.iterator();
        while (it.hasNext()) {
            ChargingExplosion exp = it.next();
            ServerPlayer player = (ServerPlayer) exp.level.m_46003_(exp.ownerId);
            // A caster who logs out or dies mid-charge loses the record with no explosion, and the
            // drained mana is not given back.
            if (player == null || !player.m_6084_()) { it.remove(); continue; }
            exp.ticksLeft--;
            // Hold the caster in place while charging
            player.m_20334_(0, 0, 0); player.f_19864_ = true;
            double radius = 5.0D;
            for (int i = 0; i < 10; i++) {
                double angle = exp.level.f_46441_.m_188500_() * Math.PI * 2;
                // Distance is uniform in 0 to 5 rather than area-weighted, so the 10 particles per
                // tick bunch toward the caster.
                double dist = exp.level.f_46441_.m_188500_() * radius;
                double x = player.m_20185_() + Math.cos(angle) * dist;
                double z = player.m_20189_() + Math.sin(angle) * dist;
                exp.level.m_8767_(ParticleTypes.f_123799_, x, player.m_20186_() + 0.1D, z, 1, 0D, 0D, 0D, 0.05D);
            }
            if (exp.ticksLeft <= 0) {
                float damage = (float) (Math.sqrt(exp.storedMana) * 1.5);
                // Radius grows with the square root of stored mana: 100 gives 1.0, 400 gives 2.0,
                // 10000 gives 10.0.
                float explodeRadius = (float) (Math.sqrt(exp.storedMana) * 0.1);
                exp.level.m_5594_(null, player.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 4.0F, 0.5F);
                exp.level.m_5594_(null, player.m_20183_(), SoundEvents.f_11891_, SoundSource.PLAYERS, 2.0F, 0.5F);
                exp.level.m_254849_(player, player.m_20185_(), player.m_20186_(), player.m_20189_(), explodeRadius, Level.ExplosionInteraction.BLOCK);
                // Both after-effects last 200 ticks, applied to the caster once the explosion is
                // done.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 4));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 200, -5));
                player.m_213846_(Component.m_237115_("message.mahouisekai.magic_exhaustion"));
                it.remove();
            }
        }
    }

    /**
     * Keyed by caster UUID, so recasting replaces any running deferral and resets its stored
     * damage and phase to 0.
     */
    private static final Map<UUID, DamageDeferral> DAMAGE_DEFERRALS = new HashMap<>();
    private static class DamageDeferral {
        /**
         * Phase 0 lasts 100 ticks; phase 1 is a 40-tick window at whose end any storedDamage still
         * above 0 is dealt as one hit.
         */
        ServerLevel level; UUID ownerId; float storedDamage; int phase; int ticksLeft;
        DamageDeferral(ServerLevel l, UUID o) { level = l; ownerId = o; storedDamage = 0; phase = 0; ticksLeft = 100; }
    }

    private static boolean castDamageDeferral(ServerPlayer player) {
        DAMAGE_DEFERRALS.put(player.m_20148_(), new DamageDeferral((ServerLevel) player.m_9236_(), player.m_20148_()));
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12053_, SoundSource.PLAYERS, 1.0F, 1.5F);
        sendMsg(player, Component.m_237115_("message.mahouisekai.deferral_start"));
        return true;
    }

    /**
     * Moves each deferral through its two phases and removes it once phase 1 ends or the caster is
     * gone or dead.
     */
    private static void tickDamageDeferrals() {
        Iterator<Map.Entry<UUID, DamageDeferral>> it = DAMAGE_DEFERRALS.entrySet().iterator();
        while(it.hasNext()) {
            DamageDeferral def = it.next().getValue();
            ServerPlayer player = (ServerPlayer) def.level.m_46003_(def.ownerId);
            if (player == null || !player.m_6084_()) { it.remove(); continue; }
            def.ticksLeft--;
            if (def.phase == 0) {
                 // Every fifth value of the player's f_19797_ counter, so the cue plays four times
                 // a second rather than every tick.
                 if (player.f_19797_ % 5 == 0) {
                     def.level.m_8767_(ParticleTypes.f_123771_, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 5, 0.5D, 0.5D, 0.5D, 0.0D);
                     def.level.m_5594_(null, player.m_20183_(), SoundEvents.f_11796_, SoundSource.PLAYERS, 0.5F, 2.0F);
                 }
                 if (def.ticksLeft <= 0) {
                     // Entering phase 1 restarts the counter at 40 and tells the caster the amount
                     // held so far.
                     def.phase = 1; def.ticksLeft = 40;
                     sendMsg(player, Component.m_237110_("message.mahouisekai.deferral_hit_now", def.storedDamage));
                 }
            } else if (def.phase == 1) {
                 def.level.m_8767_(ParticleTypes.f_123797_, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 10, 0.3D, 0.3D, 0.3D, 0.1D);
                 if (def.ticksLeft <= 0) {
                     // A deferral whose storedDamage is 0 at the end is removed silently, with no
                     // hit, sound or message.
                     if (def.storedDamage > 0) {
                         player.m_6469_(def.level.m_269111_().m_269425_(), def.storedDamage);
                         def.level.m_5594_(null, player.m_20183_(), SoundEvents.f_12323_, SoundSource.PLAYERS, 1.0F, 0.8F);
                         player.m_213846_(Component.m_237115_("message.mahouisekai.deferral_failed"));
                     }
                     it.remove();
                 }
            }
        }
    }

    private static void tickLeylines() {
        Iterator<ActiveLeyline> it = ACTIVE_LEYLINES.iterator();
        while (it.hasNext()) {
            ActiveLeyline line = it.next();
            line.ticksLeft--;
            // Expiry is checked before the owner lookup, so a finished line is dropped even if its
            // owner is still online.
            if (line.ticksLeft <= 0) { it.remove(); continue; }
            ServerPlayer player = (ServerPlayer) line.level.m_46003_(line.ownerId);
            if (player == null || !player.m_6084_()) { it.remove(); continue; }
            // A soft chime every 5 ticks while the guide lasts.
            if (line.ticksLeft % 5 == 0) line.level.m_5594_(null, player.m_20183_(), SoundEvents.f_11737_, SoundSource.PLAYERS, 0.2F, 2.0F);
            for (BlockPos target : line.targets) {
                Vec3 start = player.m_20182_().m_82520_(0, 0.1D, 0);
                Vec3 end = Vec3.m_82512_(target);
                // The int cast applies before doubling: a distance of 10.7 becomes 10, giving 20
                // steps.
                int steps = (int) start.m_82554_(end) * 2;
                // Particle line from the caster to the target, shown only to the caster
                if (line.ticksLeft % 10 == 0) {
                    // Stepping i by 2 yields about one particle per block: with 20 steps, i = 0,
                    // 2, up to 20 places 11 particles at fractions 0, 0.1 up to 1.0 along the
                    // line.
                    for (int i = 0; i <= steps; i+=2) {
                        Vec3 p = start.m_82549_(end.m_82546_(start).m_82490_(i / (double)steps));
                        line.level.m_8624_(player, ParticleTypes.f_123810_, true, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
                    }
                }
            }
        }
    }

    /**
     * Weighs everything on a target within 20 blocks and converts that weight into damage and
     * slowness; returns false with no message when the target carries nothing.
     */
    private static boolean castGravityTax(ServerPlayer player) {
        LivingEntity target = getRaytraceTarget(player, 20.0D);
        if (target == null) { player.m_213846_(Component.m_237115_("message.mahouisekai.no_target")); return false; }
        float weightStacks = 0.0F;
        Iterable<ItemStack> allItems = target.m_20158_();
        for (ItemStack item : allItems) {
            if (item.m_41619_()) continue;
            String name = ForgeRegistries.ITEMS.getKey(item.m_41720_()).toString();
            // Matching is by substring of the full registry id, checked before the armor test, so
            // an iron chestplate counts 2 rather than 5.
            if (name.contains("netherite") || name.contains("iron") || name.contains("gold") || name.contains("stone") || name.contains("ore")) {
                weightStacks += 2.0F;
            } else if (item.m_41720_() instanceof ArmorItem) {
                weightStacks += 5.0F;
            } else {
                weightStacks += 0.5F;
            }
        }
        if (weightStacks > 0.0F) {
            // Damage is 1.5 times the weight: a diamond chestplate (5), an iron sword (2) and
            // bread (0.5) weigh 7.5 and deal 11.25.
            target.m_6469_(player.m_9236_().m_269111_().m_269425_(), weightStacks * 1.5F);
            // Amplifier is weight over 10, clamped to 2 through 4: 7.5 gives 0, raised to 2;
            // amplifier 3 needs a weight of 30 or more.
            int slowAmp = Math.min(4, Math.max(2, (int)(weightStacks / 10.0F)));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 120, slowAmp));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 120, -5));
            ServerLevel level = (ServerLevel) player.m_9236_();
            level.m_8767_(ParticleTypes.f_123765_, target.m_20185_(), target.m_20186_() + 2.5D, target.m_20189_(), 30, 0.5D, 0.5D, 0.5D, 0.1D);
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 1.5F, 0.5F);
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_11993_, SoundSource.PLAYERS, 1.0F, 0.5F);
            sendMsg(player, Component.m_237110_("message.mahouisekai.gravity_tax_applied", weightStacks));
            return true;
        }
        return false;
    }
}
