package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.util.MagicUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class DesyncSlashSpell implements ISpell {
    private static class DesyncPhantom { ServerLevel level; LivingEntity entity; UUID targetId; float damageTaken; int ticksLeft; UUID ownerId; DesyncPhantom(ServerLevel l, LivingEntity e, UUID t, UUID o) { level=l; entity=e; targetId=t; ownerId=o; damageTaken=0; ticksLeft=100; } }
    private static final List<DesyncPhantom> DESYNC_PHANTOMS = new ArrayList<>();
    private static final List<DesyncPhantom> PENDING_PHANTOMS = new ArrayList<>(); private static boolean tickingPhantoms = false;
    // phantoms added while the list is being ticked are queued to avoid concurrent modification
    private static void addPhantom(DesyncPhantom phantom) { if (tickingPhantoms) PENDING_PHANTOMS.add(phantom); else DESYNC_PHANTOMS.add(phantom); }
    private static boolean isTracked(LivingEntity e) {
        for (DesyncPhantom dp : DESYNC_PHANTOMS) if (dp.entity == e) return true;
        for (DesyncPhantom dp : PENDING_PHANTOMS) if (dp.entity == e) return true;
        return false;
    }
    /**
     * Weak keys let an entity's samples go once nothing else references that entity.
     */
    public static final Map<LivingEntity, List<Vec3>> POS_HISTORY = new WeakHashMap<>();
    @Override public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        if (!isPressed) return false;
        // The target comes from a 16-block ray; with none, the caster gets a message and cast
        // returns false.
        LivingEntity target = MagicUtil.getRaytraceTarget(player, 16.0);
        if (target != null) {
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 1.5f, 1.5f);
            // With no samples yet, the target's current position is used instead.
            Vec3 pastPos = target.m_20182_();
            // oldest recorded position of the target
            if (POS_HISTORY.containsKey(target) && !POS_HISTORY.get(target).isEmpty()) pastPos = POS_HISTORY.get(target).get(0);
            // Each of the three copies lands within one block of pastPos on x and z, since (r -
            // 0.5) * 2 spans -1 up to 1; y is unchanged.
            for (int i = 1; i <= 3; i++) {
                Vec3 spawnPos = pastPos.m_82520_((level.f_46441_.m_188500_() - 0.5) * 2.0, 0, (level.f_46441_.m_188500_() - 0.5) * 2.0);
                // A new entity is made from what target.m_6095_() returns; if it is not a
                // LivingEntity it is skipped, yet cast still returns true.
                Entity phantomRaw = target.m_6095_().m_20615_(level);
                if (phantomRaw instanceof LivingEntity phantom) {
                    phantom.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, target.m_146908_(), target.m_146909_());
                    phantom.m_20242_(true); if (phantom instanceof Mob mobPhantom) mobPhantom.m_21557_(true);
                    // The effect lasts 200 ticks, longer than the 100-tick lifetime, so it covers
                    // the copy until removal.
                    phantom.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 200, 0, false, false, false));
                    // The DesyncTarget tag is what onLivingHurt and onLivingTick key on; it is set
                    // before the copy is added to the level and tracked.
                    phantom.getPersistentData().m_128362_("DesyncTarget", target.m_20148_()); level.m_7967_(phantom); addPhantom(new DesyncPhantom(level, phantom, target.m_20148_(), player.m_20148_()));
                }
            }
            return true;
        } player.m_213846_(Component.m_237115_("message.mahouisekai.no_target")); return false;
    }
    // records a position every 10 ticks, keeping the last 6
    @SubscribeEvent public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity(); if (entity.m_9236_().m_5776_()) return;
        // a tagged copy that is no longer tracked (e.g. loaded from a saved chunk) is discarded
        if (entity.getPersistentData().m_128441_("DesyncTarget") && !isTracked(entity)) { entity.m_146870_(); return; }
        // Samples follow the entity's own tick counter, so with 6 kept the oldest is 50 ticks
        // older than the newest. Tagged copies that pass the check above are sampled too.
        if (entity.f_19797_ % 10 == 0) { List<Vec3> pos = POS_HISTORY.computeIfAbsent(entity, k -> new ArrayList<>()); pos.add(entity.m_20182_()); if (pos.size() > 6) pos.remove(0); }
    }
    @SubscribeEvent public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && !DESYNC_PHANTOMS.isEmpty()) {
            // Set before iterating so addPhantom queues instead; the finally block resets it and
            // merges the queue even if a step throws.
            tickingPhantoms = true;
            try {
                Iterator<DesyncPhantom> it = DESYNC_PHANTOMS.iterator();
                while (it.hasNext()) {
                    DesyncPhantom dp = it.next(); dp.ticksLeft--;
                    // Counting down from 100, particles show at 95, 90 and so on down to 0.
                    if (dp.ticksLeft % 5 == 0) {
                        dp.level.m_8767_(ParticleTypes.f_235898_, dp.entity.m_20185_(), dp.entity.m_20186_() + 1.0, dp.entity.m_20189_(), 3, 0.2, 0.5, 0.2, 0.01);
                        dp.level.m_8767_(ParticleTypes.f_123789_, dp.entity.m_20185_(), dp.entity.m_20186_() + 1.0, dp.entity.m_20189_(), 2, 0.2, 0.5, 0.2, 0.01);
                    }
                    // A copy whose count reaches 0 or that fails m_6084_ is taken out of the level
                    // and off the list on that tick.
                    if (dp.ticksLeft <= 0 || !dp.entity.m_6084_()) { dp.entity.m_146870_(); it.remove(); }
                }
            } finally {
                tickingPhantoms = false; if (!PENDING_PHANTOMS.isEmpty()) { DESYNC_PHANTOMS.addAll(PENDING_PHANTOMS); PENDING_PHANTOMS.clear(); }
            }
        }
    }
    // damage dealt to a phantom is redirected to its real target, up to 50 per phantom
    @SubscribeEvent public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        LivingEntity phantom = event.getEntity();
        if (phantom.getPersistentData().m_128441_("DesyncTarget")) {
            // Every hit on a tagged entity is cancelled, even when the target cannot be found or
            // the copy is only in the pending list.
            event.setCanceled(true); UUID targetId = phantom.getPersistentData().m_128342_("DesyncTarget");
            // The target is looked up by UUID only in the copy's own level.
            Entity realTarget = ((ServerLevel) phantom.m_9236_()).m_8791_(targetId);
            if (realTarget instanceof LivingEntity realLiving && realLiving.m_6084_()) {
                for (DesyncPhantom dp : DESYNC_PHANTOMS) {
                    if (dp.entity.equals(phantom)) {
                        // The hit is trimmed to what is left of the 50 cap, e.g. with 45 already
                        // passed on, a hit of 8 passes on 5.
                        float dmg = event.getAmount(); if (dp.damageTaken + dmg > 50.0f) dmg = 50.0f - dp.damageTaken;
                        if (dmg > 0) {
                            // The damage reaches the target with a source built from the level,
                            // not the original attacker.
                            dp.damageTaken += dmg; realLiving.m_6469_(dp.level.m_269111_().m_269425_(), dmg);
                            dp.level.m_5594_(null, phantom.m_20183_(), SoundEvents.f_11824_, SoundSource.PLAYERS, 1.0f, 2.0f);
                            Vec3 pPos = phantom.m_20182_().m_82520_(0, 1, 0); Vec3 tPos = realLiving.m_20182_().m_82520_(0, 1, 0);
                            // Places about three points per block between the two chest heights,
                            // with at least one step. Since i runs from 0 to steps inclusive, a
                            // 4-block gap gives 12 steps and 13 points.
                            int steps = Math.max(1, (int) (pPos.m_82554_(tPos) * 3.0));
                            for (int i = 0; i <= steps; i++) { Vec3 point = pPos.m_82549_(tPos.m_82546_(pPos).m_82490_((double)i / steps)); dp.level.m_8767_(ParticleTypes.f_123798_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0); dp.level.m_8767_(ParticleTypes.f_175830_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0); }
                        }
                        // Reaching the cap sets the count to 0, so the next server tick removes
                        // the copy; break stops after the first match.
                        if (dp.damageTaken >= 50.0f) dp.ticksLeft = 0; break;
                    }
                }
            }
        }
    }
    @Override public int getManaCost() { return 7500; } @Override public int getCooldownTicks() { return 300; } @Override public int getRequiredLevel() { return 75; } @Override public String getTranslationKey() { return "spell.mahouisekai.desync_slash"; } @Override public String getIconItemPath() { return "minecraft:phantom_membrane"; } @Override public int getSpellWeight() { return 15; }
}
