/*
 * Reverses the motion of nearby projectiles and of the entity the player aims at, on key press
 * only. If anything was affected, it plays sounds and a particle ring. A pending echo flag in
 * persistent data raises the radius from 3 to 6 and doubles the force multiplier, and this cast
 * consumes the flag. Four sources are handled in order: plain `Projectile` entities, `GandrEntity`
 * and `BeamProjectileEntity` cast by someone else, the `invertProjectiles` helpers of two other
 * spells, and the raytraced target within 12 blocks. Returns true if at least one of them was
 * inverted; otherwise it sends a no-target message and returns false.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.util.MagicUtil;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import stepsword.mahoutsukai.entity.mahoujin.BeamProjectileEntity;
import stepsword.mahoutsukai.entity.mahoujin.GandrEntity;

public class VectorInversionSpell implements ISpell {
    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        // A release does nothing and reports failure.
        if (!isPressed) return false;

        boolean inverted = false;

        double baseRadius = 3.0D;
        double forceMultiplier = 1.0D;

        // The flag is removed before use, so one cast consumes one pending echo. This matches
        // `handlesOwnEcho` returning true.
        if (player.getPersistentData().m_128441_("IsekaiPendingEchoSpell")) {
            player.getPersistentData().m_128473_("IsekaiPendingEchoSpell");
            baseRadius = 6.0D;
            forceMultiplier = 2.0D;
            MagicEchoSpell.triggerEchoVisuals(player);
            player.m_213846_(Component.m_237115_("message.mahouisekai.echo.vector_inversion_overloaded"));
        }
        
        // The player's own box inflated by `baseRadius` on every side: 3 blocks normally, 6 with
        // the echo.
        AABB box = player.m_20191_().m_82400_(baseRadius);

        // 1. Son proyectiles normales (Flechas, bolas de nieve, efectos de poción, etc.)
        for (Projectile proj : level.m_45976_(Projectile.class, box)) {
            // Skips projectiles whose `m_19749_` is the player.
            if (proj.m_19749_() != player) {
                // Reverses and scales by 1.5, then caps the length at 2. With the multiplier at 1,
                // velocity (0,0,1) becomes (0,0,-1.5), which stays under the cap. Velocity (0,0,2)
                // becomes (0,0,-3), which is normalized and rescaled to (0,0,-2).
                Vec3 motion = proj.m_20184_().m_82490_(-1.5D * forceMultiplier);
                if (motion.m_82553_() > 2.0D * forceMultiplier) motion = motion.m_82541_().m_82490_(2.0D * forceMultiplier);
                proj.m_20256_(motion);
                // After reversal the projectile gets `m_5602_(player)`, and `f_19812_` is set so
                // the change is flagged.
                proj.m_5602_(player);
                proj.f_19812_ = true;
                level.m_8767_(ParticleTypes.f_235902_, proj.m_20185_(), proj.m_20186_(), proj.m_20189_(), 1, 0, 0, 0, 0);
                inverted = true;
            }
        }

        // 2. Son proyectiles mágicos de Mahou Tsukai (Gandr o Rayos)
        for (Entity entity : level.m_6249_(player, box, e -> e instanceof GandrEntity || e instanceof BeamProjectileEntity)) {
            UUID casterUUID;
            boolean fired;
            if (entity instanceof GandrEntity gandr) {
                casterUUID = gandr.getCasterUUID();
                fired = gandr.getFired();
            } else {
                BeamProjectileEntity beam = (BeamProjectileEntity) entity;
                casterUUID = beam.getCasterUUID();
                fired = beam.getFired();
            }

            // Unfired projectiles and those cast by this player are left alone.
            if (!fired || player.m_20148_().equals(casterUUID)) continue;
            // Skips near-still entities whose squared speed is below 1e-6, that is, speed under
            // 0.001. Reversing such motion would change nothing yet still count as an inversion.
            if (entity.m_20184_().m_82556_() < 1.0E-6D) continue;

            Vec3 motion = entity.m_20184_().m_82490_(-1.5D * forceMultiplier);
            double limit = 2.0D * forceMultiplier;
            if (motion.m_82553_() > limit) motion = motion.m_82541_().m_82490_(limit);
            entity.m_20256_(motion);
            entity.f_19812_ = true;
            if (entity instanceof GandrEntity gandr) {
                // Once the player becomes the caster, the check above skips this projectile if the
                // same player casts again, so it is not flipped back.
                gandr.setCasterUUID(player.m_20148_());
            } else {
                ((BeamProjectileEntity) entity).setCasterUUID(player.m_20148_());
            }

            level.m_8767_(ParticleTypes.f_235902_, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 1, 0, 0, 0, 0);
            inverted = true;
        }
        
        // Each helper gets the player's position, the radius, the UUID and the multiplier, and
        // reports whether it changed anything.
        if (com.garvelin.mahouisekai.spell.ElementalStrikeSpell.invertProjectiles(level, player.m_20182_(), baseRadius, player.m_20148_(), forceMultiplier)) inverted = true;
        if (com.garvelin.mahouisekai.spell.AnnihilationSphereSpell.invertProjectiles(level, player.m_20182_(), baseRadius, player.m_20148_(), forceMultiplier)) inverted = true;

        // 3. Invierte la velocidad del objetivo apuntado
        LivingEntity target = MagicUtil.getRaytraceTarget(player, 12.0D);
        if (target != null) {
            // Empujón negativo; el Ender Dragon recibe uno más suave.
            double scalar = !(target instanceof EnderDragon) && target.m_6072_() ? -1.5D : -0.5D;
            Vec3 motion = target.m_20184_().m_82490_(scalar * forceMultiplier);
            
            if (motion.m_82553_() > 2.0D * forceMultiplier) {
                motion = motion.m_82541_().m_82490_(2.0D * forceMultiplier);
            }
            target.m_20256_(motion);
            // The target uses `f_19864_`, not the `f_19812_` flag set on projectiles.
            target.f_19864_ = true;

            level.m_8767_(ParticleTypes.f_235902_, target.m_20185_(), target.m_20186_() + 1, target.m_20189_(), 1, 0, 0, 0, 0);
            inverted = true;
        }

        if (inverted) {
            // Dos sonidos superpuestos, el segundo más bajo y grave
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_12519_, SoundSource.PLAYERS, 1.5F, 1.0F);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_12057_, SoundSource.PLAYERS, 1.0F, 0.8F);

            // Anillo de partículas alrededor del jugador
            for (int i = 0; i < 20; i++) {
                // Twenty steps of π/10 cover one full circle of radius 1.5, one block above the
                // player's `m_20186_`.
                double angle = i * (Math.PI / 10.0D);
                double x = player.m_20185_() + Math.cos(angle) * 1.5D;
                double z = player.m_20189_() + Math.sin(angle) * 1.5D;
                level.m_8767_(ParticleTypes.f_123796_, x, player.m_20186_() + 1.0D, z, 1, 0.0, 0.0, 0.0, 0.0);
                level.m_8767_(ParticleTypes.f_123766_, x, player.m_20186_() + 1.0D, z, 1, 0.0, 0.0, 0.0, 0.0);
            }
            return true;
        } else {
            player.m_213846_(Component.m_237115_("message.mahouisekai.no_target"));
            return false;
        }
    }

    /**
     * The echo is handled inside `cast` through the persistent flag, hence `handlesOwnEcho` is
     * true.
     */
    @Override public int getManaCost() { return 1000; }
    @Override public int getCooldownTicks() { return 60; }
    @Override public int getRequiredLevel() { return 40; }
    @Override public String getTranslationKey() { return "spell.mahouisekai.vector_inversion"; }
    @Override public String getIconItemPath() { return "minecraft:arrow"; }
    @Override public int getSpellWeight() { return 12; }
    @Override public boolean canEcho() { return true; }
    @Override public boolean handlesOwnEcho() { return true; }
}
