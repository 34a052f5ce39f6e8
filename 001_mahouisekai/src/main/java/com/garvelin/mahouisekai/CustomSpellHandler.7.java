/*
 * Runs server-side spell effects: each cast method either changes the caster at once or queues a
 * short-lived record in one of three static collections, and a matching tick method advances those
 * records. The tick methods walk their collection with an iterator, spawn particles and call
 * m_6469_ on nearby LivingEntity targets. Each record is removed through the same iterator when
 * its counter runs out or its condition ends. The collections are shared by every caster in every
 * level. Per-player state that outlives a single call sits in persistent data under the Isekai*
 * keys.
 */
package com.garvelin.mahouisekai;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class CustomSpellHandler {

    /**
     * A slash stays in place for 40 warmup ticks, then moves for 15 ticks. At 1.5 per tick it
     * covers 22.5 along dir before it is removed, so it lives 55 ticks in all. right sets the
     * width of the line of particles.
     */
    private static class SpatialSlash {
        ServerLevel level; UUID owner; Vec3 pos; Vec3 dir; Vec3 right; int warmup = 40; int lifeTime = 15;
        SpatialSlash(ServerLevel level, UUID owner, Vec3 pos, Vec3 dir, Vec3 right) {
            this.level = level; this.owner = owner; this.pos = pos; this.dir = dir; this.right = right;
        }
    }
    /**
     * Entries are added only by castSpatialSlash and removed only by tickSpatialSlashes, once
     * lifeTime reaches 0.
     */
    private static final List<SpatialSlash> SPATIAL_SLASHES = new ArrayList<>();

    /**
     * Stores 400 under IsekaiBloodRage, overwriting any earlier value, so a recast restarts the
     * count instead of adding to it. It then halves the total of the m_21051_ attribute: a
     * MULTIPLY_TOTAL of -0.50 scales the total by 0.5, so 20 becomes 10.
     */
    private static boolean castBloodRage(ServerPlayer player) {
        player.getPersistentData().m_128405_("IsekaiBloodRage", 400);
        AttributeInstance maxHp = player.m_21051_(Attributes.f_22276_);
        // The UUID is fixed, so m_22111_ can find a modifier left by an earlier cast, and a repeat
        // cast does not stack a second halving.
        UUID modId = UUID.fromString("BBBB0000-0000-0000-0000-000000000001");
        if (maxHp != null && maxHp.m_22111_(modId) == null) {
            maxHp.m_22118_(new AttributeModifier(modId, "BloodRagePenalty", -0.50, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        // Once the modifier lowers m_21233_, m_21223_ can be above it. Here it is pulled down to
        // m_21233_.
        if (player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_());
        
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 400, 1, false, false, false)); // Speed 2
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 1.0F, 1.5F);
        sendMsg(player, Component.m_237115_("message.mahouisekai.blood_rage_start"));
        return true;
    }

    /**
     * The slash starts at the eye position from m_146892_. right comes from look and the world
     * vector (0, 1, 0) through m_82537_ and m_82541_. When look is straight up or down, that
     * combination can lose its horizontal spread.
     */
    private static boolean castSpatialSlash(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.m_9236_();
        Vec3 start = player.m_146892_();
        Vec3 look = player.m_20154_();
        Vec3 right = look.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        SPATIAL_SLASHES.add(new SpatialSlash(level, player.m_20148_(), start, look, right));
        return true;
    }
    /**
     * During warmup, particles are drawn at 19 points from -4.5 to 4.5 along right. Steps of 0.5
     * are exact in binary, so the loop never gains or loses a point. A sound plays only on the
     * tick that warmup reaches 0.
     */
    private static void tickSpatialSlashes() {
        Iterator<SpatialSlash> it = SPATIAL_SLASHES.iterator();
        while (it.hasNext()) {
            SpatialSlash slash = it.next();
            if (slash.warmup > 0) {
                slash.warmup--;
                for (double i = -4.5; i <= 4.5; i += 0.5) {
                    Vec3 p = slash.pos.m_82549_(slash.right.m_82490_(i));
                    slash.level.m_8767_(ParticleTypes.f_123784_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
                }
                if (slash.warmup == 0) slash.level.m_5594_(null, BlockPos.m_274446_(slash.pos), SoundEvents.f_215771_, SoundSource.PLAYERS, 2.0F, 1.5F);
            } else {
                // The slash moves only after warmup. lifeTime is decremented here, so removal
                // comes after exactly 15 moving ticks.
                slash.lifeTime--; slash.pos = slash.pos.m_82549_(slash.dir.m_82490_(1.5));
                for (double i = -4.5; i <= 4.5; i += 0.5) {
                    Vec3 p = slash.pos.m_82549_(slash.right.m_82490_(i));
                    slash.level.m_8767_(ParticleTypes.f_235902_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
                    slash.level.m_8767_(ParticleTypes.f_123789_, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.1, 0.1, 0.1, 0.05);
                }
                // A zero-size box at the current pos is widened with m_82377_(5, 2, 5). It is
                // rebuilt every moving tick, so a target that stays inside can be hit on each of
                // the 15 ticks.
                AABB bounds = new AABB(slash.pos, slash.pos).m_82377_(5, 2, 5);
                for (LivingEntity target : slash.level.m_45976_(LivingEntity.class, bounds)) {
                    // Only the caster is skipped, matched by UUID. Every other LivingEntity in the
                    // box gets the flag and a 35.0f m_6469_ call.
                    if (!target.m_20148_().equals(slash.owner)) {
                        // Disable i-frames, mark as Soul Target, and deal heavy damage
                        target.f_19802_ = 0; 
                        target.getPersistentData().m_128379_("IsekaiSoulTarget", true);
                        target.m_6469_(slash.level.m_269111_().m_269425_(), 35.0f); 
                    }
                }
                if (slash.lifeTime <= 0) it.remove();
            }
        }
    }

    private static boolean castFortuneGift(ServerPlayer player) {
        // The value is overwritten on every cast, so casting again resets the timer and does not
        // extend it.
        player.getPersistentData().m_128405_("IsekaiFortuneGift", 6000); // 5 minutes
        
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0F, 1.0F);
        sendMsg(player, Component.m_237115_("message.mahouisekai.fortune_gift_start"));
        return true;
    }

    /**
     * Holds the level and owner UUID needed to look up the caster again on each tick. The map
     * below is keyed by that UUID, so a player has at most one active touch.
     */
    private static class VampiricTouch {
        ServerLevel level; UUID owner;
        VampiricTouch(ServerLevel level, UUID owner) { this.level = level; this.owner = owner; }
    }
    private static final java.util.Map<UUID, VampiricTouch> VAMPIRIC_TOUCHES = new java.util.HashMap<>();

    /**
     * The record is inserted only when absent, so a second start keeps the original level.
     * Stopping a player who has no entry leaves the map unchanged.
     */
    private static boolean startVampiricTouch(ServerPlayer player) {
        if (!VAMPIRIC_TOUCHES.containsKey(player.m_20148_())) VAMPIRIC_TOUCHES.put(player.m_20148_(), new VampiricTouch((ServerLevel) player.m_9236_(), player.m_20148_()));
        return true;
    }
    private static boolean stopVampiricTouch(ServerPlayer player) {
        VAMPIRIC_TOUCHES.remove(player.m_20148_());
        return true;
    }
    /**
     * The owner is found again through m_46003_ in the stored level. If the lookup returns null or
     * m_6084_ is false, the entry is dropped before any particles or mana use.
     */
    private static void tickVampiricTouch() {
        Iterator<java.util.Map.Entry<UUID, VampiricTouch>> it = VAMPIRIC_TOUCHES.entrySet().iterator();
        while (it.hasNext()) {
            VampiricTouch vt = it.next().getValue();
            ServerPlayer player = (ServerPlayer) vt.level.m_46003_(vt.owner);
            
            if (player == null || !player.m_6084_()) { it.remove(); continue; }

            Vec3 start = player.m_146892_();
            Vec3 look = player.m_20154_();
            Vec3 end = start.m_82549_(look.m_82490_(5.0));

            // Draws 21 points at i / 4.0, from 0 to 5.0 along look, which matches end. The second
            // particle type appears only on even i, so it shows at 11 of those points.
            for (int i = 0; i <= 20; i++) {
                Vec3 p = start.m_82549_(look.m_82490_(i / 4.0));
                vt.level.m_8767_(ParticleTypes.f_123765_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
                if (i % 2 == 0) vt.level.m_8767_(ParticleTypes.f_123746_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0); 
            }

            // The pulse runs only when f_19797_ is a multiple of 20. Mana is taken before any
            // target is searched for, so it is spent even when the beam hits nothing. On failure,
            // the message is sent and the entry removed.
            if (player.f_19797_ % 20 == 0) { 
                // Upkeep costs 1000 mana per second to maintain the syphon
                if (!consumeMana(player, 1000)) {
                    player.m_213846_(Component.m_237115_("message.mahouisekai.vampiric_touch_end"));
                    it.remove(); continue;
                }

                // The search box is the player's box stretched by the 5.0 reach and grown by 1.0.
                // A candidate also has to pass the m_82371_ test of its own box, grown by 0.5,
                // against the start-to-end segment.
                AABB bounds = player.m_20191_().m_82369_(look.m_82490_(5.0)).m_82400_(1.0);
                for (LivingEntity e : vt.level.m_45976_(LivingEntity.class, bounds)) {
                    // e != player compares references, which excludes the caster. The break means
                    // only the first matching entity per pulse takes 2.0f and gives the 0.5f
                    // m_5634_.
                    if (e != player && e.m_20191_().m_82400_(0.5).m_82371_(start, end).isPresent()) { 
                        e.m_6469_(vt.level.m_269111_().m_269425_(), 2.0f);
                        player.m_5634_(0.5f); // 0.5 health restored per second
                        vt.level.m_8767_(ParticleTypes.f_123784_, e.m_20185_(), e.m_20186_() + 1.0, e.m_20189_(), 10, 0.3, 0.3, 0.3, 0.1);
                        break;
                    }
                }
            }
        }
    }

    private static class ElementalProjectile {
        ServerLevel level; UUID owner; Vec3 pos; Vec3 vel; String affinity; int ticksLeft;
        ElementalProjectile(ServerLevel level, UUID owner, Vec3 pos, Vec3 vel, String affinity, int ticksLeft) {
            this.level = level; this.owner = owner; this.pos = pos; this.vel = vel; this.affinity = affinity; this.ticksLeft = ticksLeft;
        }
    }
    private static final List<ElementalProjectile> ELEMENTAL_PROJECTILES = new ArrayList<>();

    /**
     * The affinity is rolled once and stored under IsekaiAffinity, and later casts reuse it. Below
     * 0.05 gives VOID. The four bands after it are each 0.2375 wide, so FIRE, WATER, EARTH and AIR
     * split the rest evenly. For example, 0.6 falls in [0.525, 0.7625) and gives EARTH.
     */
    private static boolean castElementalStrike(ServerPlayer player) {
        String affinity = player.getPersistentData().m_128461_("IsekaiAffinity");
        if (affinity.isEmpty()) {
            double rand = player.m_9236_().f_46441_.m_188500_();
            if (rand < 0.05) {
                affinity = "VOID"; // 5% chance
            } else if (rand < 0.2875) {
                affinity = "FIRE";
            } else if (rand < 0.525) {
                affinity = "WATER";
            } else if (rand < 0.7625) {
                affinity = "EARTH";
            } else {
                affinity = "AIR";
            }
            player.getPersistentData().m_128359_("IsekaiAffinity", affinity);
        }

        ServerLevel level = (ServerLevel) player.m_9236_();
        Vec3 start = player.m_146892_();
        Vec3 dir = player.m_20154_().m_82541_();
        // Air projectiles travel twice as fast
        double speed = affinity.equals("AIR") ? 1.8 : 0.9;
        // vel is the movement per tick. With 60 ticks the flight is at most 60 steps of vel: 54
        // times dir's length at 0.9, or twice that for AIR.
        ELEMENTAL_PROJECTILES.add(new ElementalProjectile(level, player.m_20148_(), start, dir.m_82490_(speed), affinity, 60));
        
        // Thematic casting sound
        SoundEvent shootSound;
        switch (affinity) {
            case "FIRE": shootSound = SoundEvents.f_11705_; break;
            case "WATER": shootSound = SoundEvents.f_11983_; break;
            case "EARTH": shootSound = SoundEvents.f_12057_; break;
            case "AIR": shootSound = SoundEvents.f_12232_; break;
            default: shootSound = SoundEvents.f_12558_; break;
        }
        level.m_5594_(null, player.m_20183_(), shootSound, SoundSource.PLAYERS, 1.0F, 1.0F);
        return true;
    }

    /** Destroy speed from 0 to the 0.2 limit; unbreakable blocks report -1 and fail. */
    private static boolean breaksAtOnce(net.minecraft.world.level.block.state.BlockState state, ServerLevel level, BlockPos pos) {
        float destroySpeed = state.m_60800_(level, pos);
        return destroySpeed >= 0.0f && destroySpeed <= 0.2f;
    }
    /**
     * Each tick runs in this order: decrement, move, check expiry, draw the trail, test entities,
     * test blocks, apply the impact. Since ticksLeft starts at 60 and is checked after the
     * decrement, a projectile gets 59 ticks of trail and hit checks.
     */
    private static void tickElementalProjectiles() {
        if (ELEMENTAL_PROJECTILES.isEmpty()) return;
        Iterator<ElementalProjectile> it = ELEMENTAL_PROJECTILES.iterator();
        while (it.hasNext()) {
            ElementalProjectile proj = it.next();
            proj.ticksLeft--; 
            proj.pos = proj.pos.m_82549_(proj.vel);
            
            // A projectile more than 10 below m_141937_ is dropped without impact effects, the
            // same as one that runs out of ticks.
            if (proj.pos.f_82480_ < proj.level.m_141937_() - 10 || proj.ticksLeft <= 0) {
                it.remove(); continue;
            }

            // --- PARTICLE TRAIL FOR EACH ELEMENT ---
            switch (proj.affinity) {
                case "FIRE":
                    proj.level.m_8767_(ParticleTypes.f_123744_, proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 2, 0.1, 0.1, 0.1, 0.01);
                    proj.level.m_8767_(ParticleTypes.f_123756_, proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 1, 0, 0, 0, 0);
                    break;
                case "WATER":
                    proj.level.m_8767_(ParticleTypes.f_175821_, proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 2, 0.1, 0.1, 0.1, 0.01);
                    proj.level.m_8767_(ParticleTypes.f_123803_, proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 1, 0, 0, 0, 0);
                    break;
                case "EARTH":
                    proj.level.m_8767_(new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.f_123794_, net.minecraft.world.level.block.Blocks.f_50069_.m_49966_()), proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 2, 0.1, 0.1, 0.1, 0.02);
                    break;
                case "AIR":
                    proj.level.m_8767_(ParticleTypes.f_123796_, proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 2, 0.1, 0.1, 0.1, 0.01);
                    proj.level.m_8767_(ParticleTypes.f_123766_, proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 1, 0, 0, 0, 0);
                    break;
                case "VOID":
                    proj.level.m_8767_(ParticleTypes.f_123799_, proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 2, 0.1, 0.1, 0.1, 0.01);
                    proj.level.m_8767_(ParticleTypes.f_235900_, proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 1, 0, 0, 0, 0);
                    break;
            }

            boolean collided = false; 
            // hitPos stays at the projectile's position unless an entity hit moves it to that
            // entity's m_20182_.
            Vec3 hitPos = proj.pos;

            // 1. Entity Hit Detection
            AABB bounds = new AABB(proj.pos, proj.pos).m_82400_(0.8);
            // The 0.8 box is centred on the new position only, so hits are found where the
            // projectile lands after each step. The break after the switch stops at the first
            // entity that is not the owner.
            for (LivingEntity target : proj.level.m_45976_(LivingEntity.class, bounds)) {
                if (!target.m_20148_().equals(proj.owner)) {
                    collided = true; hitPos = target.m_20182_();

                    switch (proj.affinity) {
                        case "FIRE":
                            target.m_6469_(proj.level.m_269111_().m_269425_(), 5.0f);
                            target.m_20254_(4); // Set to ablaze
                            proj.level.m_8767_(ParticleTypes.f_175834_, proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 20, 0.3, 0.3, 0.3, 0.05);
                            proj.level.m_5594_(null, target.m_20183_(), SoundEvents.f_11892_, SoundSource.PLAYERS, 1.0F, 1.0F);
                            break;
                        case "WATER":
                            target.m_6469_(proj.level.m_269111_().m_269425_(), 4.0f);
                            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1)); // Slowness 2
                            proj.level.m_8767_(ParticleTypes.f_123759_, proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 15, 0.2, 0.2, 0.2, 0.02);
                            proj.level.m_5594_(null, target.m_20183_(), SoundEvents.f_144205_, SoundSource.PLAYERS, 1.0F, 1.0F);
                            break;
                        case "EARTH":
                            target.m_6469_(proj.level.m_269111_().m_269425_(), 6.0f);
                            // m_147240_ gets the negated x and z of vel. The strength of the
                            // knockback does not depend on affinity speed, only the direction
                            // does.
                            target.m_147240_(1.0, -proj.vel.f_82479_, -proj.vel.f_82481_); // Knockback along the projectile's flight
                            // Stone block particles
                            proj.level.m_8767_(new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.f_123794_, net.minecraft.world.level.block.Blocks.f_50069_.m_49966_()), proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 25, 0.3, 0.3, 0.3, 0.05);
                            proj.level.m_5594_(null, target.m_20183_(), SoundEvents.f_12442_, SoundSource.PLAYERS, 1.0F, 1.0F);
                            break;
                        case "AIR":
                            target.m_6469_(proj.level.m_269111_().m_269425_(), 3.0f);
                            target.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 30, 0)); // Levitation
                            proj.level.m_5594_(null, target.m_20183_(), SoundEvents.f_12519_, SoundSource.PLAYERS, 1.0F, 1.0F);
                            break;
                        case "VOID":
                            target.m_6469_(proj.level.m_269111_().m_269425_(), 8.0f);
                            target.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 40, 1)); // Wither 2
                            proj.level.m_8767_(ParticleTypes.f_235900_, proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 15, 0.2, 0.2, 0.2, 0.02);
                            proj.level.m_5594_(null, target.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 1.0F, 1.0F);
                            break;
                    }
                    break;
                }
            }

            // 2. Block Hit Detection
            if (!collided && !proj.level.m_8055_(BlockPos.m_274446_(proj.pos)).m_60795_()) {
                collided = true; hitPos = proj.pos;
                proj.level.m_5594_(null, BlockPos.m_274446_(hitPos), SoundEvents.f_11913_, SoundSource.BLOCKS, 0.6F, 1.3F);
                proj.level.m_8767_(ParticleTypes.f_123813_, proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 1, 0, 0, 0, 0);
            }

            // 3. Impact effects on the surrounding blocks
            if (collided) {
                // If the block at hitPos passes m_60795_, impactPos is replaced by m_7495_(). This
                // happens for an entity hit in open space. Each affinity then works on impactPos
                // or the block at m_7494_().
                BlockPos impactPos = BlockPos.m_274446_(hitPos);
                if (proj.level.m_8055_(impactPos).m_60795_()) {
                    impactPos = impactPos.m_7495_();
                }

                switch (proj.affinity) {
                    case "FIRE":
                        // FIRE places f_50083_ only where m_7494_ passes m_60795_. Any other block
                        // there is left alone.
                        if (proj.level.m_8055_(impactPos.m_7494_()).m_60795_()) {
                            proj.level.m_46597_(impactPos.m_7494_(), net.minecraft.world.level.block.Blocks.f_50083_.m_49966_());
                        }
                        break;
                    case "WATER":
                        // The first branch converts f_49991_ at impactPos. The second clears
                        // f_50083_ at m_7494_, which is the same block and offset that a FIRE
                        // impact places, so WATER undoes it.
                        if (proj.level.m_8055_(impactPos).m_60734_() == net.minecraft.world.level.block.Blocks.f_49991_) {
                            proj.level.m_46597_(impactPos, net.minecraft.world.level.block.Blocks.f_50080_.m_49966_());
                        } else if (proj.level.m_8055_(impactPos.m_7494_()).m_60734_() == net.minecraft.world.level.block.Blocks.f_50083_) {
                            proj.level.m_46597_(impactPos.m_7494_(), net.minecraft.world.level.block.Blocks.f_50016_.m_49966_());
                        }
                        break;
                    case "EARTH":
                        // EARTH places f_50493_ only if the spot above is clear and impactPos
                        // passes m_60804_. Both checks must hold.
                        if (proj.level.m_8055_(impactPos.m_7494_()).m_60795_() && proj.level.m_8055_(impactPos).m_60804_(proj.level, impactPos)) {
                            proj.level.m_46597_(impactPos.m_7494_(), net.minecraft.world.level.block.Blocks.f_50493_.m_49966_());
                        }
                        break;
                    case "AIR":
                        net.minecraft.world.level.block.state.BlockState airState = proj.level.m_8055_(impactPos.m_7494_());
                        // Only blocks whose m_60800_ value is from 0 to 0.2 are broken with drops;
                        // unbreakable blocks report -1. The block above impactPos is tried before
                        // impactPos itself.
                        if (!airState.m_60795_() && breaksAtOnce(airState, proj.level, impactPos.m_7494_())) {
                            // Breaks with true, and at most one block per impact because of the
                            // else-if.
                            proj.level.m_46961_(impactPos.m_7494_(), true);
                        } else if (!proj.level.m_8055_(impactPos).m_60795_() && breaksAtOnce(proj.level.m_8055_(impactPos), proj.level, impactPos)) {
                            proj.level.m_46961_(impactPos, true);
                        }
                        break;
                    case "VOID":
                        net.minecraft.world.level.block.state.BlockState voidState = proj.level.m_8055_(impactPos);
                        // Three block types turn into f_220855_. Otherwise a block with light
                        // emission above 0 is broken, but only if m_60800_ is not negative, which
                        // excludes the -1 case. Unlike AIR, it breaks with false.
                        if (voidState.m_60713_(net.minecraft.world.level.block.Blocks.f_50440_) || voidState.m_60713_(net.minecraft.world.level.block.Blocks.f_50493_) || voidState.m_60713_(net.minecraft.world.level.block.Blocks.f_50069_)) {
                            proj.level.m_46597_(impactPos, net.minecraft.world.level.block.Blocks.f_220855_.m_49966_());
                        } else if (voidState.getLightEmission(proj.level, impactPos) > 0 && voidState.m_60800_(proj.level, impactPos) >= 0.0f) {
                            proj.level.m_46961_(impactPos, false);
                        }
                        break;
                }
                // Every collision ends the projectile here, whether or not its affinity changed
                // any block.
                it.remove();
            }
        }
    }
}
