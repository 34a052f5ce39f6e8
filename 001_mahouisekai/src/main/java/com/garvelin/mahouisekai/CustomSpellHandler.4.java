/*
 * Applies the mod's spell effects on the server by handling Forge events and checking static lists
 * and maps keyed by entity UUID. onLivingHurt runs each incoming hit through an ordered chain and
 * returns as soon as one step settles the hit. The chain runs through deferral storage and
 * release, immunity checks, the end of fake death, the silence multipliers, phantom redirection,
 * mana shield absorption, the rage multiplier, chrono stasis and finally link propagation. Shadow
 * ownership is kept in each entity's persistent data under IsekaiShadowOwner. onEntityJoin copies
 * that tag onto new vexes and small slimes, and onProjectileImpact uses it to stop friendly
 * projectiles. The private cast and ray-trace helpers each act on a single player directly.
 */
package com.garvelin.mahouisekai;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Holds the shared state for active spell effects (links, shields, phantoms,
 * shadows, deferred damage) and the event hooks that react to hurt, join,
 * impact and heal events, plus a few helpers for targeting and casting effects.
 */
@Mod.EventBusSubscriber(modid = "mahouisekai")
public class CustomSpellHandler {
    /**
     * Each link groups entity UUIDs that share damage, and onLivingHurt copies a hit on one member
     * to the others in the link's level.
     */
    private static final List<ActiveLink> ACTIVE_LINKS = new ArrayList<>();
    /**
     * UUIDs of entities currently receiving propagated link damage. While an entity is listed, its
     * own hurt event does not propagate again, which stops linked hits from bouncing back and
     * forth without end.
     */
    private static final List<UUID> PROCESSING_HURT = new ArrayList<>();

    /**
     * Keyed by the shielded player's UUID, so a player has at most one shield. onLivingHurt
     * removes the entry when the player cannot pay for a blocked hit.
     */
    private static final Map<UUID, ActiveManaShield> ACTIVE_SHIELDS = new HashMap<>();

    private static class ActiveManaShield {
        ServerLevel level;
        UUID owner;
        /**
         * Set whenever a hit lands inside the shield's front arc, whether or not the hit is then
         * absorbed.
         */
        boolean tookDamage = false;

        ActiveManaShield(ServerLevel l, UUID o) {
            this.level = l;
            this.owner = o;
        }
    }

    /**
     * onLivingHurt finds a phantom's entry here by comparing the slime instance itself.
     */
    private static final List<DesyncPhantom> DESYNC_PHANTOMS = new ArrayList<>();

    private static class DesyncPhantom {
        ServerLevel level;
        Slime entity;
        UUID targetId;
        /**
         * Running total of damage passed on to the target, which onLivingHurt clamps so it never
         * goes past 50.
         */
        float damageTaken;
        /**
         * Starts at 100 and is set to 0 by onLivingHurt once 50 damage has been passed on.
         */
        int ticksLeft;
        UUID ownerId;

        DesyncPhantom(ServerLevel l, Slime e, UUID t, UUID o) {
            this.level = l;
            this.entity = e;
            this.targetId = t;
            this.ownerId = o;
            this.damageTaken = 0;
            this.ticksLeft = 100;
        }
    }

    /**
     * onEntityJoin scans a copy of this list for slime shadows whose owner it hands to small
     * slimes spawning nearby.
     */
    private static final List<ActiveShadow> ACTIVE_SHADOWS = new ArrayList<>();

    private static class ActiveShadow {
        Mob entity;
        UUID ownerId;
        int slotCost;
        String shadowType;

        ActiveShadow(Mob e, UUID o, int cost, String type) {
            this.entity = e;
            this.ownerId = o;
            this.slotCost = cost;
            this.shadowType = type;
        }
    }

    private static class ChargingExplosion {
        ServerLevel level;
        UUID ownerId;
        int ticksLeft;
        int storedMana;

        ChargingExplosion(ServerLevel l, UUID o, int t, int m) {
            this.level = l;
            this.ownerId = o;
            this.ticksLeft = t;
            this.storedMana = m;
        }
    }

    /**
     * A player who owns any entry here is immune to all damage in onLivingHurt. isReleaseBlocked
     * counts that immunity as a blocked release.
     */
    private static final List<ChargingExplosion> CHARGING_EXPLOSIONS = new ArrayList<>();

    private static class DamageDeferral {
        ServerLevel level;
        UUID ownerId;
        /**
         * Sum of every hit cancelled while phase is 0. In phase 1 it is added on top of the first
         * qualifying hit the owner deals.
         */
        float storedDamage;
        int phase; // 0 = recording, 1 = ready to release
        int ticksLeft;

        DamageDeferral(ServerLevel l, UUID o) {
            this.level = l;
            this.ownerId = o;
            this.storedDamage = 0;
            this.phase = 0;
            this.ticksLeft = 100;
        }
    }

    /**
     * Keyed by the deferring player's UUID. The entry is removed once its stored damage is
     * released.
     */
    private static final Map<UUID, DamageDeferral> DAMAGE_DEFERRALS = new HashMap<>();

    private static class ActiveLink {
        final ServerLevel level;
        final List<UUID> targetIds;
        int ticksLeft;

        ActiveLink(ServerLevel l, List<UUID> t, int ti) {
            this.level = l;
            // Keeps the caller's list reference rather than a copy, so later edits to that list
            // change the link's members.
            this.targetIds = t;
            this.ticksLeft = ti;
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Stops here when m_5776_ is true for the entity's level, before the ServerLevel cast just
        // below.
        if (event.getEntity().m_9236_().m_5776_())
            return;
        LivingEntity entity = event.getEntity();
        ServerLevel level = (ServerLevel) entity.m_9236_();

        // Damage Deferral Logic
        // Case 1: PLAYERS IN THE CASTING PHASE (TAKING DAMAGE)
        if (entity instanceof ServerPlayer player && DAMAGE_DEFERRALS.containsKey(player.m_20148_())) {
            DamageDeferral def = DAMAGE_DEFERRALS.get(player.m_20148_());
            // In phase 0 every hit is banked and cancelled, and the return skips all later rules.
            // For example, hits of 6 and then 4 leave storedDamage at 10 and the player unhurt.
            if (def.phase == 0) {
                def.storedDamage += event.getAmount();
                event.setCanceled(true); // CANCEL DAMAGE
                ((ServerLevel) player.m_9236_()).m_8767_(ParticleTypes.f_123798_, player.m_20185_(),
                        player.m_20186_() + 1.0, player.m_20189_(), 10, 0.5, 0.5, 0.5, 0.1);
                return;
            }
        }

        // Case 2: ATTACKERS RELEASING STORED DAMAGE
        if (event.getSource().m_7639_() instanceof ServerPlayer attacker
                && DAMAGE_DEFERRALS.containsKey(attacker.m_20148_())) {
            DamageDeferral def = DAMAGE_DEFERRALS.get(attacker.m_20148_());
            // isReleaseBlocked mirrors the later cancelling rules, so stored damage is not spent
            // on a hit that would be cancelled anyway. The added amount still passes through the
            // multipliers below: 10 stored plus a 4 damage hit gives 14, which blood rage doubles
            // to 28.
            if (def.phase == 1 && !isReleaseBlocked(attacker, entity, event)) {
                // RELEASE DAMAGE
                event.setAmount(event.getAmount() + def.storedDamage);
                ((ServerLevel) attacker.m_9236_()).m_5594_(null, attacker.m_20183_(),
                        SoundEvents.f_12090_,
                        SoundSource.PLAYERS, 1.0F, 1.5F);
                ((ServerLevel) attacker.m_9236_()).m_8767_(ParticleTypes.f_123813_, entity.m_20185_(),
                        entity.m_20186_() + 1.0, entity.m_20189_(), 2, 0.0, 0.0, 0.0, 0.0);
                attacker.m_213846_(Component.m_237115_("message.mahouisekai.damage_released"));
                // Removing the entry makes the release one-shot, so the next hit from this
                // attacker is not boosted.
                DAMAGE_DEFERRALS.remove(attacker.m_20148_());
            }
        }

        // Immunity Logic
        // 1. Player charging explosion
        if (entity instanceof ServerPlayer player) {
            // Any entry owned by the hurt player cancels the hit, whatever its amount or source.
            for (ChargingExplosion exp : CHARGING_EXPLOSIONS) {
                if (exp.ownerId.equals(player.m_20148_())) {
                    event.setCanceled(true);
                    return;
                }
            }
        }

        // 2. Shadow/Owner immunity
        if (event.getSource()
                .m_7639_() instanceof ServerPlayer player && (entity.getPersistentData().m_128441_("IsekaiShadowOwner")
                        && entity.getPersistentData().m_128342_("IsekaiShadowOwner").equals(player.m_20148_()))) {
            // The attacking player's UUID matches the victim's IsekaiShadowOwner tag, so owners
            // cannot hurt their own shadows.
            event.setCanceled(true);
            return;
        }

        // 3. Vice-versa
        if (event.getSource()
                .m_7639_() instanceof LivingEntity attacker && (attacker.getPersistentData().m_128441_("IsekaiShadowOwner")
                        && attacker.getPersistentData().m_128342_("IsekaiShadowOwner").equals(entity.m_20148_()))) {
            // Shadows cannot hurt their owner: the attacker's IsekaiShadowOwner tag matches the
            // victim's UUID.
            event.setCanceled(true);
            return;
        }

        // Fake Death ends when the player attacks
        if (event.getSource().m_7639_() instanceof ServerPlayer player
                && player.getPersistentData().m_128471_("IsekaiFakeDeath")) {
            // Reached only when no immunity rule cancelled the hit. The tag is cleared and both
            // effects are removed from the attacking player, not from the victim.
            player.getPersistentData().m_128473_("IsekaiFakeDeath");
            player.m_21195_(MobEffects.f_19609_);
            player.m_21195_(MobEffects.f_19596_);
            level.m_5594_(null, player.m_20183_(),
                    SoundEvents.f_12052_,
                    SoundSource.PLAYERS, 1.0F, 1.0F);
        }

        // Silence Vulnerability
        if (entity.getPersistentData().m_128451_("IsekaiSilenced") > 0) {
            // A silenced victim takes 1.4 times the amount, applied after any released deferral
            // damage was added.
            event.setAmount(event.getAmount() * 1.4f); // 40% more damage taken
        }

        // Attacking while silenced (weak hits)
        if (event.getSource().m_7639_() instanceof LivingEntity attacker
                && attacker.getPersistentData().m_128451_("IsekaiSilenced") > 0) {
            // Both multipliers stack when attacker and victim are silenced, so 10 damage becomes
            // 10 × 1.4 × 0.6 = 8.4.
            event.setAmount(event.getAmount() * 0.6f); // 40% less damage dealt
        }

        // 0. Desync Phantom Logic (Mimic & Link Damage)
        if (entity instanceof Slime phantom && phantom.getPersistentData().m_128441_("DesyncTarget")) {
            // The phantom itself never takes damage. Every hit is cancelled, and the method
            // returns even if no live target or tracking entry is found.
            event.setCanceled(true);

            // Mimic: Host takes damage instead
            UUID targetId = phantom.getPersistentData().m_128342_("DesyncTarget");
            // The target is looked up by UUID in the phantom's own level, so a target elsewhere is
            // not found and the hit is simply dropped.
            Entity realTarget = level.m_8791_(targetId);

            if (realTarget instanceof LivingEntity lv && lv.m_6084_()) {
                // Linear scan that matches the slime instance to its tracking entry, which holds
                // the running damage total.
                DesyncPhantom dp = null;
                for (DesyncPhantom d : DESYNC_PHANTOMS) {
                    if (d.entity.equals(phantom)) {
                        dp = d;
                        break;
                    }
                }

                if (dp != null) {
                    float dmg = event.getAmount();
                    // Clamps so the total passed on never exceeds 50: with 45 already taken, an 8
                    // damage hit passes only 5.
                    if (dp.damageTaken + dmg > 50f) {
                        dmg = 50f - dp.damageTaken;
                    }

                    // Zero or less after clamping means the cap was already reached, so nothing
                    // more reaches the target.
                    if (dmg > 0) {
                        // Damage REAL target
                        dp.damageTaken += dmg;
                        // The redirected hit uses a source built from the level's damage sources,
                        // not the original event source.
                        lv.m_6469_(level.m_269111_().m_269425_(), dmg);

                        // Visual Link
                        level.m_5594_(null, phantom.m_20183_(),
                                SoundEvents.f_11824_,
                                SoundSource.PLAYERS, 1.0F, 2.0F);

                        // Straight particle line from phantom to target
                        Vec3 pPos = phantom.m_20182_().m_82520_(0.0, 1.0, 0.0);
                        Vec3 tPos = lv.m_20182_().m_82520_(0.0, 1.0, 0.0);
                        // Three points per block of distance: a 4 block gap gives steps of 12 and
                        // 13 points, counting both ends.
                        int steps = (int) (pPos.m_82554_(tPos) * 3);
                        for (int i = 0; i <= steps; i++) {
                            // Math.max keeps the divisor at least 1. When the gap is under a third
                            // of a block, steps is 0 and a single point is drawn at the phantom.
                            Vec3 p = pPos.m_82549_(tPos.m_82546_(pPos).m_82490_((double) i / Math.max(steps, 1)));
                            level.m_8767_(ParticleTypes.f_123798_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.0, 0.0,
                                    0.0, 0.0);
                            level.m_8767_(ParticleTypes.f_175830_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.0,
                                    0.0, 0.0, 0.0);
                        }
                    }

                    // Cap reached?
                    if (dp.damageTaken >= 50f) {
                        // Setting ticksLeft to 0 marks the phantom as spent. The counter is not
                        // counted down anywhere in this handler.
                        dp.ticksLeft = 0; // Expire the phantom
                    }
                }
            }
            return;
        }

        // 1. Mana Shield Logic (Absorption)
        if (entity instanceof ServerPlayer player && ACTIVE_SHIELDS.containsKey(player.m_20148_())) {
            // Check arc: Only block hits that don't come from behind
            Vec3 sourcePos = event.getSource().m_7270_();
            // A source with no position skips the shield entirely and falls through to the later
            // rules.
            if (sourcePos != null) {
                Vec3 lookVec = player.m_20154_();
                Vec3 toAttacker = sourcePos.m_82546_(player.m_20182_()).m_82541_();
                double dot = lookVec.m_82526_(toAttacker);
                // The dot product of the look vector and the direction to the source is compared
                // against -0.2. Values above that cover the front and sides, while a source nearly
                // straight behind (dot near -1) is not blocked and the hit continues below.
                if (dot > -0.2) {
                    ActiveManaShield shield = ACTIVE_SHIELDS.get(player.m_20148_());
                    shield.tookDamage = true;

                    // Costs one level per 100 mana points at 20 points per damage, and never less
                    // than one level. So 3 damage gives 60 points and 1 level, and 12 damage gives
                    // 240 points and 2 levels.
                    int mpCost = (int) (event.getAmount() * 20);
                    int requiredLevels = Math.max(1, mpCost / 100);

                    // Paying the levels cancels the whole hit, whatever its size.
                    if (player.f_36078_ >= requiredLevels) {
                        player.m_6749_(-requiredLevels);
                        event.setCanceled(true);
                        // Visuals
                        ((ServerLevel) player.m_9236_()).m_8767_(
                                ParticleTypes.f_123808_,
                                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 20, 0.5, 0.5, 0.5, 0.1);
                        player.m_9236_().m_5594_(null, player.m_20183_(),
                                SoundEvents.f_12346_,
                                SoundSource.PLAYERS, 1.0F, 1.0F);

                        // Reflection: Push attacker
                        Entity attacker = event.getSource().m_7639_();
                        if (attacker instanceof LivingEntity livingAttacker) {
                            // Pushes the attacker directly away from the player at horizontal
                            // speed 1.2, with a fixed vertical 0.4.
                            Vec3 push = livingAttacker.m_20182_().m_82546_(player.m_20182_()).m_82541_().m_82490_(1.2);
                            livingAttacker.m_20334_(push.f_82479_, 0.4, push.f_82481_);
                            livingAttacker.f_19864_ = true;
                        }
                    } else {
                        // Shield breaks if not enough mana, damage passes through
                        event.setCanceled(false);
                        ACTIVE_SHIELDS.remove(player.m_20148_());
                        ((ServerLevel) player.m_9236_()).m_8767_(
                                ParticleTypes.f_123813_,
                                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 2, 0.0, 0.0, 0.0, 0.0);
                        player.m_9236_().m_5594_(null, player.m_20183_(),
                                SoundEvents.f_11983_,
                                SoundSource.PLAYERS, 1.0F, 0.5F);
                        player.m_213846_(Component.m_237115_("message.mahouisekai.mana_shield_broken"));
                        // Send the cooldown to the client
                        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                                new PacketHandler.SyncCooldownPacket(26, 300));
                    }
                    // Any hit inside the arc ends processing here, paid or not, so blood rage,
                    // chrono stasis and links never apply to it.
                    return;
                }
            }
        }

        // Damage Multipliers
        if (event.getSource().m_7639_() instanceof ServerPlayer player
                && player.getPersistentData().m_128451_("IsekaiBloodRage") > 0) {
            // Applied after the shield rule, so absorbed hits are never doubled, while released
            // deferred damage is.
            event.setAmount(event.getAmount() * 2.0f); // 100% amplification (Rage)
        }

        // Chrono Stasis Logic
        if (entity instanceof ServerPlayer player) {
            int stasisTicks = player.getPersistentData().m_128451_("IsekaiChronoStasis");
            // Uses the amount after all earlier multipliers. With 4 health and an incoming 5, the
            // hit is cancelled, health is set to the m_21233_ value, and the tag is removed so
            // stasis saves only once.
            if (stasisTicks > 0 && player.m_21223_() - event.getAmount() <= 0) {
                // We want to prevent this hit from killing
                event.setCanceled(true);
                player.m_21153_(player.m_21233_());
                player.getPersistentData().m_128473_("IsekaiChronoStasis");
                player.m_213846_(Component.m_237115_("message.mahouisekai.chrono_stasis_saved"));
                player.m_9236_().m_5594_(null, player.m_20183_(),
                        SoundEvents.f_12513_,
                        SoundSource.PLAYERS, 1.0F, 1.0F);
                if (player.m_9236_() instanceof ServerLevel l) {
                    l.m_8767_(ParticleTypes.f_123767_, player.m_20185_(),
                            player.m_20186_() + 1.0, player.m_20189_(), 50, 0.5, 0.5, 0.5, 0.5);
                }
                return;
            }
        }

        // Check if entity is linked and NOT currently processing a propagated hit
        if (PROCESSING_HURT.contains(entity.m_20148_()) || ACTIVE_LINKS.isEmpty())
            return;

        // The hit is copied at its final amount to every other living member of the first link
        // containing this entity. Each m_6469_ call fires this handler again for that member, and
        // the PROCESSING_HURT check above is what ends that recursion.
        UUID hurtUuid = entity.m_20148_();
        for (ActiveLink link : ACTIVE_LINKS) {
            if (link.targetIds.contains(hurtUuid)) {
                try {
                    // All members are marked before any damage is dealt, so none of the nested
                    // hurt events propagate again.
                    PROCESSING_HURT.addAll(link.targetIds);
                    for (UUID uuid : link.targetIds) {
                        if (uuid.equals(hurtUuid))
                            continue; // Skip the one that was hit

                        Entity target = link.level.m_8791_(uuid);
                        if (target instanceof LivingEntity targetLiving && targetLiving.m_6084_()) {
                            targetLiving.m_6469_(link.level.m_269111_().m_269425_(), event.getAmount());
                            link.level.m_8767_(ParticleTypes.f_123798_,
                                    targetLiving.m_20185_(), targetLiving.m_20186_() + 1.0, targetLiving.m_20189_(), 5,
                                    0.1, 0.1, 0.1, 0.1);
                        }
                    }
                } finally {
                    // Runs in finally so a failure while damaging members cannot leave UUIDs
                    // marked and block their later propagation.
                    PROCESSING_HURT.removeAll(link.targetIds);
                }
                // Only one link propagates per hit, even if the entity belongs to several.
                break;
            }
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Nothing is marked when m_5776_ is true for the joining level, which keeps the
        // ServerLevel casts below on server levels.
        if (event.getLevel().m_5776_())
            return;
        Entity entity = event.getEntity();

        // 1. Dynamic Vex Marking
        if (entity instanceof Vex vex) {
            // A vex whose owning mob carries a shadow owner tag inherits the same owner UUID, so
            // the hurt and projectile immunity rules cover it too.
            Mob owner = vex.m_19749_();
            if (owner != null && owner.getPersistentData().m_128441_("IsekaiShadowOwner")) {
                vex.getPersistentData().m_128362_("IsekaiShadowOwner",
                        owner.getPersistentData().m_128342_("IsekaiShadowOwner"));
                ((ServerLevel) event.getLevel()).m_8767_(ParticleTypes.f_235898_,
                        vex.m_20185_(), vex.m_20186_(), vex.m_20189_(), 10, 0.2, 0.2, 0.2, 0.01);
            }
        }

        // 2. Dynamic Minion Marking: small slimes spawning next to a shadow slime
        // take over its owner
        if (entity instanceof Slime slime && slime.m_33632_() < 4) {
            // Only slimes whose m_33632_ value is below 4 get here. The search box is the slime's
            // box grown by 2 on every side, and the first slime shadow whose box intersects it
            // supplies the owner, with the loop running over a copy of ACTIVE_SHADOWS.
            AABB searchBox = slime.m_20191_().m_82400_(2.0);
            for (ActiveShadow shadow : new ArrayList<>(ACTIVE_SHADOWS)) {
                if (shadow.entity instanceof Slime && shadow.entity.m_20191_().m_82381_(searchBox)) {
                    slime.getPersistentData().m_128362_("IsekaiShadowOwner", shadow.ownerId);
                    ((ServerLevel) event.getLevel()).m_8767_(ParticleTypes.f_235898_,
                            slime.m_20185_(), slime.m_20186_(), slime.m_20189_(), 5, 0.2, 0.2, 0.2, 0.01);
                    break;
                }
            }
        }
    }

    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        // Only entity hits are checked, so block hits pass untouched.
        if (event.getRayTraceResult().m_6662_() == HitResult.Type.ENTITY) {
            EntityHitResult hit = (EntityHitResult) event
                    .getRayTraceResult();
            Entity target = hit.m_82443_();
            Entity shooter = event.getProjectile().m_19749_();

            // A projectile from a tagged shooter is discarded when it would hit that owner or any
            // entity tagged with the same owner.
            if (shooter != null && shooter.getPersistentData().m_128441_("IsekaiShadowOwner")) {
                UUID shadowOwnerId = shooter.getPersistentData().m_128342_("IsekaiShadowOwner");
                if (target.m_20148_().equals(shadowOwnerId) || (target.getPersistentData().m_128441_("IsekaiShadowOwner")
                        && target.getPersistentData().m_128342_("IsekaiShadowOwner").equals(shadowOwnerId))) {
                    event.getProjectile().m_146870_();
                    // The cancel is attempted only when the event reports itself cancelable, and
                    // any exception from it is caught. The discard above applies in every case.
                    if (event.isCancelable()) {
                        try {
                            event.setCanceled(true);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLivingHeal(LivingHealEvent event) {
        // Every heal to a player with a positive IsekaiBloodRage value is cancelled, so the
        // doubled damage in onLivingHurt comes with no recovery.
        if (event.getEntity() instanceof ServerPlayer player
                && player.getPersistentData().m_128451_("IsekaiBloodRage") > 0) {
            event.setCanceled(true); // Block healing during Rage
        }
    }

    /**
     * Returns the living entity whose slightly enlarged box the view ray enters nearest the eyes,
     * or null when none does.
     */
    private static LivingEntity getRaytraceTarget(ServerPlayer player, double range) {
        ServerLevel level = (ServerLevel) player.m_9236_();
        Vec3 eyePos = player.m_146892_();
        Vec3 lookVec = player.m_20154_();
        Vec3 endPos = eyePos.m_82549_(lookVec.m_82490_(range));

        ClipContext context = new ClipContext(eyePos, endPos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                player);
        BlockHitResult blockHit = level.m_45547_(context);
        // A block in the way shortens the ray to the impact point, so entities behind walls are
        // not picked.
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            endPos = blockHit.m_82450_();
        }

        // Broad phase: the player's box is stretched along the ray and grown by 1 to collect
        // candidates, excluding the player. The exact segment test follows for each entity.
        AABB aabb = player.m_20191_().m_82369_(endPos.m_82546_(eyePos)).m_82400_(1.0);
        LivingEntity target = null;
        double minDistance = Double.MAX_VALUE;

        for (Entity e : level.m_45933_(player, aabb)) {
            if (e instanceof LivingEntity le) {
                // Each candidate's box is grown by 0.3 before the segment test, which widens the
                // aiming tolerance.
                Optional<Vec3> hit = le.m_20191_().m_82400_(0.3).m_82371_(eyePos, endPos);
                if (hit.isPresent()) {
                    // Compares squared distances, which keeps the same order as true distances.
                    double dist = eyePos.m_82557_(hit.get());
                    if (dist < minDistance) {
                        minDistance = dist;
                        target = le;
                    }
                }
            }
        }
        return target;
    }

    /**
     * True when a later rule in onLivingHurt cancels this hit (shadow immunity, charging explosion
     * or a shield arc), so stored damage is kept for a hit that lands.
     */
    private static boolean isReleaseBlocked(ServerPlayer attacker, LivingEntity entity, LivingHurtEvent event) {
        if (entity instanceof ServerPlayer target) {
            for (ChargingExplosion exp : CHARGING_EXPLOSIONS) {
                if (exp.ownerId.equals(target.m_20148_()))
                    return true;
            }
        }
        if (entity.getPersistentData().m_128441_("IsekaiShadowOwner")
                && entity.getPersistentData().m_128342_("IsekaiShadowOwner").equals(attacker.m_20148_()))
            return true;
        if (attacker.getPersistentData().m_128441_("IsekaiShadowOwner")
                && attacker.getPersistentData().m_128342_("IsekaiShadowOwner").equals(entity.m_20148_()))
            return true;
        // Only the arc is checked, not the level cost, so a shielded target blocks the release
        // even if the shield would break on this hit.
        if (entity instanceof ServerPlayer target && ACTIVE_SHIELDS.containsKey(target.m_20148_())) {
            Vec3 sourcePos = event.getSource().m_7270_();
            if (sourcePos != null) {
                Vec3 toAttacker = sourcePos.m_82546_(target.m_20182_()).m_82541_();
                // Same front-arc test as the shield rule. A source with no position, or a hit from
                // behind, lets the release go ahead.
                return target.m_20154_().m_82526_(toAttacker) > -0.2;
            }
        }
        return false;
    }

    private static boolean castPocketDimension(ServerPlayer player) {
        // Opens a chest-style menu over the container returned by player.m_36327_(), titled with
        // the container.enderchest translation key. It always reports success.
        player.m_5893_(new SimpleMenuProvider(
                (id, inv, p) -> ChestMenu.m_39237_(id, inv, player.m_36327_()),
                Component.m_237115_("container.enderchest")));
        return true;
    }

    private static boolean castFlashStep(ServerPlayer player) {
        Vec3 look = player.m_20154_();
        // Horizontal speed is the look direction times 2.5, and vertical is 0.8 of it plus 0.2.
        // Looking level gives a vertical speed of 0.2, and looking straight down gives -0.6.
        player.m_20334_(look.f_82479_ * 2.5, (look.f_82480_ * 0.8) + 0.2, look.f_82481_ * 2.5);
        player.f_19864_ = true;
        player.f_19789_ = 0.0F;
        return true;
    }

    private static boolean castInvisibility(ServerPlayer player) {
        // Amplifier 0 for 200 ticks, which is ten seconds at the standard 20 ticks per second.
        player.m_7292_(new MobEffectInstance(
                MobEffects.f_19609_, 200, 0, false, false, true));
        return true;
    }

}
