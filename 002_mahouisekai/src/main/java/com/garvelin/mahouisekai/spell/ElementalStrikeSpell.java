/*
 * Fires an elemental bolt whose element comes from the caster's stored affinity, rolling and
 * saving one on first use. cast appends a projectile to a static list. On each END phase of the
 * server tick, every projectile moves, draws its element's trail, and looks for a living non-owner
 * near its new position; failing that, it checks for a non-air block there. A hit applies the
 * element's damage and effect, alters blocks around the impact point, and drops the projectile.
 * Unhit projectiles expire after their tick budget or after falling far below the level.
 * invertProjectiles lets callers turn nearby projectiles around and hand them to a new owner.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.util.EchoProjectileVisuals;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class ElementalStrikeSpell implements ISpell {

    /**
     * Mutable state: pos changes every tick, and vel and owner can be replaced by
     * invertProjectiles.
     */
    private static class ElementalProjectile {
        ServerLevel level;
        UUID owner;
        Vec3 pos;
        Vec3 vel;
        String affinity;
        int ticksLeft;
        boolean echo;

        ElementalProjectile(ServerLevel level, UUID owner, Vec3 pos, Vec3 vel, String affinity, int ticks, boolean echo) {
            this.level = level;
            this.owner = owner;
            this.pos = pos;
            this.vel = vel;
            this.affinity = affinity;
            this.ticksLeft = ticks;
            this.echo = echo;
        }
    }

    /**
     * Appended by cast, walked by invertProjectiles, and advanced and pruned through an iterator
     * in onServerTick.
     */
    private static final List<ElementalProjectile> ELEMENTAL_PROJECTILES = new ArrayList<>();

    /**
     * Compares squared distance against radiusSqr. For example, with multiplier 1, a velocity of
     * length 0.9 becomes 1.35, which is under the limit of 2.0. An AIR bolt at 1.8 would reach 2.7
     * and is scaled down to 2.0. Returns true if at least one projectile was turned.
     */
    public static boolean invertProjectiles(ServerLevel level, Vec3 center, double radius, java.util.UUID newOwner, double multiplier) {
        boolean inverted = false;
        double radiusSqr = radius * radius;
        for (ElementalProjectile proj : ELEMENTAL_PROJECTILES) {
            // Projectiles already owned by newOwner are skipped, so a second call with the same
            // owner does not flip them back.
            if (proj.level == level && !proj.owner.equals(newOwner)) {
                if (proj.pos.m_82557_(center) <= radiusSqr) {
                    // Inverted projectiles shoot back at 1.5 times their original speed (clamped to 2.0 base max)
                    Vec3 reversed = proj.vel.m_82490_(-1.5 * multiplier);
                    double limit = 2.0 * multiplier;
                    if (reversed.m_82553_() > limit) {
                        reversed = reversed.m_82541_().m_82490_(limit);
                    }
                    proj.vel = reversed;
                    // Because collision skips the owner, the caller is no longer hit, while the
                    // original caster now can be.
                    proj.owner = newOwner; // Now acts like it was shot by the blocker
                    level.m_8767_(ParticleTypes.f_235902_, proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
                    inverted = true;
                }
            }
        }
        return inverted;
    }

    /** Destroy speed from 0 to the 0.2 limit; unbreakable blocks report -1 and fail. */
    private static boolean breaksAtOnce(BlockState state, ServerLevel level, BlockPos pos) {
        float destroySpeed = state.m_60800_(level, pos);
        return destroySpeed >= 0.0f && destroySpeed <= 0.2f;
    }

    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        if (!isPressed) return false;
        // An empty value means no affinity is stored yet; once rolled, it is saved, so later casts
        // reuse it.
        String affinity = player.getPersistentData().m_128461_("IsekaiAffinity");
        if (affinity.isEmpty()) {
            // For example, a roll of 0.30 lands in the band from 0.2875 to 0.525 and gives WATER.
            double roll = level.f_46441_.m_188500_(); // VOID 5%, each other element 23.75%
            if (roll < 0.05) affinity = "VOID";
            else if (roll < 0.2875) affinity = "FIRE";
            else if (roll < 0.525) affinity = "WATER";
            else if (roll < 0.7625) affinity = "EARTH";
            else affinity = "AIR";
            player.getPersistentData().m_128359_("IsekaiAffinity", affinity);
        }

        Vec3 start = player.m_146892_();
        Vec3 dir = player.m_20154_().m_82541_();
        
        // With a 60-tick budget, an AIR bolt covers twice the ground of the other elements.
        double speed = affinity.equals("AIR") ? 1.8 : 0.9;
        // The echo flag is captured at cast time, so the trail is drawn for the projectile's whole
        // flight.
        ELEMENTAL_PROJECTILES.add(new ElementalProjectile(level, player.m_20148_(), start, dir.m_82490_(speed), affinity, 60, EchoProjectileVisuals.isEchoExecution(player)));
        
        SoundEvent shootSound = switch (affinity) {
            case "FIRE" -> SoundEvents.f_11705_;
            case "WATER" -> SoundEvents.f_11983_;
            case "EARTH" -> SoundEvents.f_12057_;
            case "AIR" -> SoundEvents.f_12232_;
            case "VOID" -> SoundEvents.f_12558_;
            // Reached only for stored affinities outside the five names; it uses the same sound as
            // VOID.
            default -> SoundEvents.f_12558_;
        };
        level.m_5594_(null, player.m_20183_(), shootSound, SoundSource.PLAYERS, 1.0f, 1.0f);

        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ELEMENTAL_PROJECTILES.isEmpty()) return;

        Iterator<ElementalProjectile> it = ELEMENTAL_PROJECTILES.iterator();
        while (it.hasNext()) {
            ElementalProjectile proj = it.next();
            // The counter drops before anything else, so a 60-tick bolt is removed on its 60th
            // tick. It gets 59 chances to hit; at speed 0.9, the last checked point is 53.1 units
            // out.
            proj.ticksLeft--;

            // Move projectile first so travel effects and impacts resolve at the same spot.
            proj.pos = proj.pos.m_82549_(proj.vel);

            // Projectiles that fall more than 10 below the level's m_141937_ value are dropped
            // before any effect or collision runs.
            if (proj.pos.f_82480_ < proj.level.m_141937_() - 10 || proj.ticksLeft <= 0) {
                it.remove();
                continue;
            }

            // An affinity outside the five names draws no trail here and deals no damage below,
            // although block collision still removes the projectile.
            switch (proj.affinity) {
                case "FIRE":
                    proj.level.m_8767_(ParticleTypes.f_123744_, proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 2, 0.1, 0.1, 0.1, 0.01);
                    proj.level.m_8767_(ParticleTypes.f_123756_, proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 1, 0, 0, 0, 0.0);
                    break;
                case "WATER":
                    proj.level.m_8767_(ParticleTypes.f_175821_, proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 2, 0.1, 0.1, 0.1, 0.01);
                    proj.level.m_8767_(ParticleTypes.f_123803_, proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 1, 0, 0, 0, 0.0);
                    break;
                case "EARTH":
                    proj.level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50069_.m_49966_()), proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 2, 0.1, 0.1, 0.1, 0.02);
                    break;
                case "AIR":
                    proj.level.m_8767_(ParticleTypes.f_123796_, proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 2, 0.1, 0.1, 0.1, 0.01);
                    proj.level.m_8767_(ParticleTypes.f_123766_, proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 1, 0, 0, 0, 0.0);
                    break;
                case "VOID":
                    proj.level.m_8767_(ParticleTypes.f_123799_, proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 2, 0.1, 0.1, 0.1, 0.01);
                    proj.level.m_8767_(ParticleTypes.f_235900_, proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 1, 0, 0, 0, 0.0);
                    break;
            }
            if (proj.echo) {
                EchoProjectileVisuals.spawnTrail(proj.level, proj.pos, 4, 0.10D);
            }
            boolean collided = false;
            // Defaults to the block at the projectile's position; an entity hit replaces it with
            // the target's position.
            BlockPos impactPos = BlockPos.m_274446_(proj.pos);

            // 1. Living entity collision
            AABB targetBox = new AABB(proj.pos, proj.pos).m_82400_(0.8);
            for (LivingEntity target : proj.level.m_45976_(LivingEntity.class, targetBox)) {
                if (target.m_20148_().equals(proj.owner)) continue;
                
                collided = true;
                impactPos = target.m_20183_();

                // Dano elemental y efecto de impacto directo (sin migrar áreas)
                switch (proj.affinity) {
                    case "FIRE":
                        target.m_6469_(proj.level.m_269111_().m_269425_(), 5.0f);
                        target.m_20254_(4);
                        proj.level.m_8767_(ParticleTypes.f_175834_, proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 20, 0.3, 0.3, 0.3, 0.05);
                        proj.level.m_5594_(null, target.m_20183_(), SoundEvents.f_11892_, SoundSource.PLAYERS, 1.0f, 1.0f);
                        break;
                    case "WATER":
                        target.m_6469_(proj.level.m_269111_().m_269425_(), 4.0f);
                        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1)); // Slowness 2
                        proj.level.m_8767_(ParticleTypes.f_123759_, proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 15, 0.2, 0.2, 0.2, 0.02);
                        proj.level.m_5594_(null, target.m_20183_(), SoundEvents.f_144205_, SoundSource.PLAYERS, 1.0f, 1.0f);
                        break;
                    case "EARTH":
                        target.m_6469_(proj.level.m_269111_().m_269425_(), 6.0f);
                        // Knockback uses the negated x and z of the bolt's velocity.
                        target.m_147240_(1.0D, -proj.vel.f_82479_, -proj.vel.f_82481_); // Knockback direccional
                        proj.level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50069_.m_49966_()), proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 25, 0.3, 0.3, 0.3, 0.05);
                        proj.level.m_5594_(null, target.m_20183_(), SoundEvents.f_12442_, SoundSource.PLAYERS, 1.0f, 1.0f);
                        break;
                    case "AIR":
                        target.m_6469_(proj.level.m_269111_().m_269425_(), 3.0f);
                        target.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 30, 0));
                        proj.level.m_5594_(null, target.m_20183_(), SoundEvents.f_12519_, SoundSource.PLAYERS, 1.0f, 1.0f);
                        break;
                    case "VOID":
                        target.m_6469_(proj.level.m_269111_().m_269425_(), 8.0f);
                        target.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 40, 1));
                        proj.level.m_8767_(ParticleTypes.f_235900_, proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 15, 0.2, 0.2, 0.2, 0.02);
                        proj.level.m_5594_(null, target.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 1.0f, 1.0f);
                        break;
                }
                break; // Solo impactar un blanco por proyectil
            }

            // 2. Solid block collision
            if (!collided && !proj.level.m_8055_(BlockPos.m_274446_(proj.pos)).m_60795_()) {
                collided = true;
                impactPos = BlockPos.m_274446_(proj.pos);
                proj.level.m_5594_(null, impactPos, SoundEvents.f_11913_, SoundSource.BLOCKS, 0.6f, 1.3f);
                proj.level.m_8767_(ParticleTypes.f_123813_, proj.pos.f_82479_, proj.pos.f_82480_, proj.pos.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
            }

            if (collided) {
                // Ensure impactPos is a stable ground block, not the entity's raw foot position if they are mid-air
                if (proj.level.m_8055_(impactPos).m_60795_()) {
                    impactPos = impactPos.m_7495_(); // Move down to the actual block floor
                }

                // Alteraciones locales del terreno (sin migrar entidades)
                switch (proj.affinity) {
                    case "FIRE":
                        if (proj.level.m_8055_(impactPos.m_7494_()).m_60795_()) {
                            // FIRE places this block only into empty space above the impact block.
                            proj.level.m_46597_(impactPos.m_7494_(), Blocks.f_50083_.m_49966_());
                        }
                        break;
                    case "WATER":
                        if (proj.level.m_8055_(impactPos).m_60734_() == Blocks.f_49991_) {
                            proj.level.m_46597_(impactPos, Blocks.f_50080_.m_49966_());
                        } else if (proj.level.m_8055_(impactPos.m_7494_()).m_60734_() == Blocks.f_50083_) {
                            proj.level.m_46597_(impactPos.m_7494_(), Blocks.f_50016_.m_49966_());
                        }
                        break;
                    case "EARTH":
                        // EARTH needs empty space above and an impact block that passes m_60804_.
                        if (proj.level.m_8055_(impactPos.m_7494_()).m_60795_() && proj.level.m_8055_(impactPos).m_60804_(proj.level, impactPos)) {
                            proj.level.m_46597_(impactPos.m_7494_(), Blocks.f_50493_.m_49966_());
                        }
                        break;
                    case "AIR":
                        // Apagar fuegos y luces en el suelo o directamente en la altura posterior
                        net.minecraft.world.level.block.state.BlockState stateUp = proj.level.m_8055_(impactPos.m_7494_());
                        // The block above is tried first; the impact block itself is tried only if
                        // the block above is air, unbreakable or above the 0.2 limit.
                        if (!stateUp.m_60795_() && breaksAtOnce(stateUp, proj.level, impactPos.m_7494_())) {
                            // AIR breaks with true here, while VOID passes false.
                            proj.level.m_46961_(impactPos.m_7494_(), true);
                        } else if (!proj.level.m_8055_(impactPos).m_60795_() && breaksAtOnce(proj.level.m_8055_(impactPos), proj.level, impactPos)) {
                            proj.level.m_46961_(impactPos, true);
                        }
                        break;
                    case "VOID":
                        // Corrupción o destrucción de bloques específicos del entorno (Grass, Dirt, Stone) y apagar luces
                        net.minecraft.world.level.block.state.BlockState stateBase = proj.level.m_8055_(impactPos);
                        // When the base block is not one of these three, a light-emitting base
                        // block is destroyed instead, unless it is unbreakable.
                        if (stateBase.m_60713_(Blocks.f_50440_) || stateBase.m_60713_(Blocks.f_50493_) || stateBase.m_60713_(Blocks.f_50069_)) {
                            // Grass, dirt and stone are converted rather than broken; only when
                            // none of these match is a light-emitting base block broken.
                            proj.level.m_46597_(impactPos, Blocks.f_220855_.m_49966_());
                        } else if (stateBase.getLightEmission(proj.level, impactPos) > 0 && stateBase.m_60800_(proj.level, impactPos) >= 0.0f) {
                            proj.level.m_46961_(impactPos, false);
                        }
                        break;
                }
                
                // Removal happens only on collision; a bolt that hits nothing keeps flying until
                // its budget or height check ends it.
                it.remove();
            }
        }
    }

    @Override public int getManaCost() { return 400; }
    @Override public int getCooldownTicks() { return 100; }
    @Override public int getRequiredLevel() { return 10; }
    @Override public String getTranslationKey() { return "spell.mahouisekai.elemental_strike"; }
    @Override public String getIconItemPath() { return "minecraft:ghast_tear"; }
    @Override
    public int getSpellWeight() { return 5; }
}
