/*
 * Forge event subscriber that drives several spells' lasting effects and their on-screen timers.
 * On the END phase of each server-side player tick, it enforces reserved mana and counts down NBT
 * timers. It cleans up effects that have expired and collects one label per active effect. It
 * reads these from persistent data and from static collections owned by other spell classes, then
 * syncs the labels every 10 ticks. The hurt handler filters shadow-army friendly fire, breaks
 * feign death and applies damage multipliers. It also lets an active chrono stasis cancel a lethal
 * hit. The heal handler blocks all healing during Blood Rage.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.util.GrimoireManager;
import com.garvelin.mahouisekai.util.MagicUtil;
import com.garvelin.mahouisekai.util.RealityMarbleReturnHandler;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Custom Event & Tick Handler for the spells
 */
@Mod.EventBusSubscriber(modid = "mahouisekai")
public class CustomSpellHandler {

    public static void exitRealityMarble(net.minecraft.server.level.ServerPlayer player) {
        RealityMarbleReturnHandler.restore(player, true);
    }

    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        net.minecraft.world.item.ItemStack stack = event.getEntity().m_32055_();
        // The tag is checked for existence before it is read. The toss is canceled and the item
        // entity is discarded, so a projected item never stays in the world as a drop.
        if (stack.m_41782_() && stack.m_41783_().m_128471_("IsekaiProjected")) {
            event.setCanceled(true);
            event.getEntity().m_146870_();
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {

        // Player tick events fire in both START and END phases. Without this filter, every
        // countdown below would drop by two per tick.
        if (event.phase != TickEvent.Phase.END)
            return;

        // Only server players are handled, so the timers and NBT changes are made on the server
        // alone.
        if (event.player instanceof net.minecraft.server.level.ServerPlayer player) {

            // Reserved mana lowers the mana ceiling
            int reserved = player.getPersistentData().m_128451_("IsekaiReservedMana");
            if (reserved > 0) {
                int maxMana = MagicUtil.getMaxMana(player);
                int currentMana = MagicUtil.getMahouMana(player);
                // Factor out reserved mana from the ceiling
                int ceiling = Math.max(0, maxMana - reserved);
                if (currentMana > ceiling) {
                    MagicUtil.setMana(player, ceiling);
                }
            }

            // Labels gather here throughout the tick and are sent at the end. The list is rebuilt
            // each tick, so an effect that has ended simply stops appearing.
            java.util.List<net.minecraft.network.chat.Component> activeTimers = new java.util.ArrayList<>();

            // Persistent Timers (NBT Based)
            if (player.getPersistentData().m_128403_("IsekaiTranspositionTarget")) {
                // The expiry is an absolute game time, so the remaining time counts down without
                // any per-tick decrement.
                long expires = player.getPersistentData().m_128454_("IsekaiTranspositionExpires");
                long todayTicks = player.m_284548_().m_46467_();
                long remainingTicks = expires - todayTicks;

                if (remainingTicks > 0) {
                    // Format to seconds (rounded up)
                    long secs = (remainingTicks + 19) / 20;
                    activeTimers.add(
                            net.minecraft.network.chat.Component.m_237110_("ui.mahouisekai.timer.transposition_anchor",
                                    secs));
                } else {
                    // CLEANUP: The anchor has expired
                    player.getPersistentData().m_128473_("IsekaiTranspositionTarget");
                    player.getPersistentData().m_128473_("IsekaiTranspositionDimension");
                    player.getPersistentData().m_128473_("IsekaiTranspositionExpires");
                    player.getPersistentData().m_128473_("IsekaiTranspositionX");
                    player.getPersistentData().m_128473_("IsekaiTranspositionY");
                    player.getPersistentData().m_128473_("IsekaiTranspositionZ");
                }
            }

            // Magic Echo Indicator (Spiral Particles)
            boolean hasEcho = player.getPersistentData().m_128471_("IsekaiMagicEchoActive");
            if (hasEcho) {
                activeTimers.add(net.minecraft.network.chat.Component.m_237113_("§d🔄"));

                // Particles spawn every 4 ticks. The angle grows by 0.15 radians per tick, so one
                // lap around the head takes about 42 ticks.
                if (player.f_19797_ % 4 == 0 && player.m_9236_() instanceof net.minecraft.server.level.ServerLevel level) {
                    // Particles circling above the player's head
                    double radius = 0.4;
                    double angle = player.f_19797_ * 0.15;
                    double x = player.m_20185_() + radius * Math.cos(angle);
                    double z = player.m_20189_() + radius * Math.sin(angle);

                    level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123809_, x, player.m_20186_() + 2.3, z, 1,
                            0,
                            0, 0, 0);
                    level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_175827_, x, player.m_20186_() + 2.3, z, 1, 0,
                            0,
                            0, 0);
                }
            }

            // Transient Timers (Global Accessors)
            try {
                // Reads static state owned by other spell classes. Any exception is swallowed, so
                // that one timer is skipped for the tick and the rest still display. These labels
                // use integer division, so 39 ticks shows as 1s.
                for (com.garvelin.mahouisekai.spell.TimeStopSpell.TimeStopZone zone : com.garvelin.mahouisekai.spell.TimeStopSpell.TIME_STOP_ZONES) {
                    if (zone.caster.equals(player.m_20148_())) {
                        activeTimers.add(net.minecraft.network.chat.Component.m_237110_("ui.mahouisekai.timer.time_stop",
                                zone.ticksLeft / 20));
                    }
                }
            } catch (Exception ignored) {
            }

            try {
                if (com.garvelin.mahouisekai.spell.AetherWalkSpell.AETHER_WALKERS.containsKey(player.m_20148_())) {
                    int aWalk = com.garvelin.mahouisekai.spell.AetherWalkSpell.AETHER_WALKERS.get(player.m_20148_());
                    activeTimers.add(net.minecraft.network.chat.Component.m_237110_("ui.mahouisekai.timer.aether_walk",
                            aWalk / 20));
                }
            } catch (Exception ignored) {
            }

            try {
                if (com.garvelin.mahouisekai.spell.DamageDeferralSpell.DAMAGE_DEFERRALS.containsKey(player.m_20148_())) {
                    com.garvelin.mahouisekai.spell.DamageDeferralSpell.DamageDeferral def = com.garvelin.mahouisekai.spell.DamageDeferralSpell.DAMAGE_DEFERRALS
                            .get(player.m_20148_());
                    // Phase 0 shows the shield label. Any other phase shows the burst label, with
                    // the same seconds formula.
                    if (def.phase == 0) {
                        activeTimers.add(
                                net.minecraft.network.chat.Component.m_237113_("§9🛡 " + (def.ticksLeft / 20) + "s"));
                    } else {
                        activeTimers.add(
                                net.minecraft.network.chat.Component.m_237113_("§c💥 " + (def.ticksLeft / 20) + "s"));
                    }
                }
            } catch (Exception ignored) {
            }

            // Feign death timer
            if (player.getPersistentData().m_128471_("IsekaiFakeDeath")) {
                // The feign-death timer shows the invisibility effect's remaining duration. It
                // shows nothing when that effect is missing.
                net.minecraft.world.effect.MobEffectInstance activeInvis = player
                        .m_21124_(net.minecraft.world.effect.MobEffects.f_19609_);
                if (activeInvis != null) {
                    activeTimers.add(net.minecraft.network.chat.Component
                            .m_237113_("§8💀 " + (activeInvis.m_19557_() / 20) + "s"));
                }
            }

            try {
                for (com.garvelin.mahouisekai.spell.DomainExpansionSpell.ActiveDomain domain : com.garvelin.mahouisekai.spell.DomainExpansionSpell.ACTIVE_DOMAINS) {
                    if (domain.owner.equals(player.m_20148_())) {
                        activeTimers.add(
                                net.minecraft.network.chat.Component.m_237113_("§b🌌 " + (domain.ticks / 20) + "s"));
                        // Only the first domain owned by this player is listed.
                        break;
                    }
                }
            } catch (Exception ignored) {
            }

            // Plain invisibility is listed only when not feigning death, so the same effect does
            // not appear twice.
            if (!player.getPersistentData().m_128471_("IsekaiFakeDeath")) {
                if (player.m_21023_(net.minecraft.world.effect.MobEffects.f_19609_)) {
                    net.minecraft.world.effect.MobEffectInstance invisInst = player
                            .m_21124_(net.minecraft.world.effect.MobEffects.f_19609_);
                    if (invisInst != null && invisInst.m_19557_() < 72000) { // Skip invisibility of 3600s or more
                        activeTimers.add(
                                net.minecraft.network.chat.Component.m_237113_("§7👻 " + (invisInst.m_19557_() / 20) + "s"));
                    }
                }
            }

            try {
                if (com.garvelin.mahouisekai.spell.RecallSpell.RECALL_STATES.containsKey(player.m_20148_())) {
                    int ticks = com.garvelin.mahouisekai.spell.RecallSpell.RECALL_STATES.get(player.m_20148_()).ticksLeft;
                    activeTimers.add(net.minecraft.network.chat.Component.m_237113_("§e⏳ " + (ticks / 20) + "s"));
                }
            } catch (Exception ignored) {
            }

            // Shadow Overload
            int shadowOvTicks = player.getPersistentData().m_128451_("IsekaiShadowOverload");
            // This handler is what counts the NBT timers down, one per tick. The label uses the
            // value before the decrement.
            if (shadowOvTicks > 0) {
                player.getPersistentData().m_128405_("IsekaiShadowOverload", shadowOvTicks - 1);
                activeTimers.add(net.minecraft.network.chat.Component.m_237113_("§5👑 " + (shadowOvTicks / 20) + "s"));
            }

            // Annihilation Sphere (Stationary Charge)
            try {
                for (com.garvelin.mahouisekai.spell.AnnihilationSphereSpell.AnnihilationSphere sphere : com.garvelin.mahouisekai.spell.AnnihilationSphereSpell.ACTIVE_SPHERES) {
                    // Only spheres that are still charging and were not created by an echo get a
                    // label.
                    if (sphere.owner.equals(player.m_20148_()) && sphere.isCharging && !sphere.echo) {
                        // Locale.US keeps the decimal point as '.' whatever the server's locale,
                        // for example 2.5 rather than 2,5.
                        String radStr = String.format(java.util.Locale.US, "%.1f", sphere.radius);
                        activeTimers.add(net.minecraft.network.chat.Component
                                .m_237110_("ui.mahouisekai.timer.annihilation_sphere", radStr));
                    }
                }
            } catch (Exception ignored) {
            }

            // Chronostasis countdown
            int stasisTicks = player.getPersistentData().m_128451_("IsekaiChronoStasis");
            if (stasisTicks > 0) {
                // Reaching zero here ends the stasis window that onLivingHurt checks. Particles
                // appear on ticks where the remaining count is a multiple of 10.
                player.getPersistentData().m_128405_("IsekaiChronoStasis", stasisTicks - 1);
                activeTimers
                        .add(net.minecraft.network.chat.Component.m_237110_("ui.mahouisekai.timer.stasis", stasisTicks / 20));

                if (stasisTicks % 10 == 0 && player.m_9236_() instanceof net.minecraft.server.level.ServerLevel level) {
                    level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_175827_,
                            player.m_20185_(), player.m_20186_() + 1, player.m_20189_(),
                            5, 0.3, 0.5, 0.3, 0.02);
                }
            }

            // Blood Rage countdown
            int bloodRageTicks = player.getPersistentData().m_128451_("IsekaiBloodRage");
            if (bloodRageTicks > 0) {
                player.getPersistentData().m_128405_("IsekaiBloodRage", bloodRageTicks - 1);
                activeTimers.add(net.minecraft.network.chat.Component.m_237113_("§4🩸 " + (bloodRageTicks / 20) + "s"));
                // This runs on the last tick (value 1), so the HP modifier is removed and the end
                // message sent exactly once. The modifier is removed by a fixed UUID, so only that
                // modifier is taken off.
                if (bloodRageTicks - 1 <= 0) {
                    // Remove Blood Rage HP modifier -- clean up by own UUID only
                    net.minecraft.world.entity.ai.attributes.AttributeInstance hpAttr = player
                            .m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_);
                    if (hpAttr != null) {
                        java.util.UUID bloodRageUUID = java.util.UUID.fromString("BBBB0000-0000-0000-0000-000000000001");
                        hpAttr.m_22120_(bloodRageUUID);
                    }
                    player.m_213846_(net.minecraft.network.chat.Component.m_237115_("message.mahouisekai.blood_rage_end"));
                }
            }

            // Fortune's Gift countdown
            int fortuneTicks = player.getPersistentData().m_128451_("IsekaiFortuneGift");
            if (fortuneTicks > 0) {
                player.getPersistentData().m_128405_("IsekaiFortuneGift", fortuneTicks - 1);
                activeTimers.add(net.minecraft.network.chat.Component.m_237113_("§a🍀 " + (fortuneTicks / 20) + "s"));
                if (fortuneTicks % 10 == 0 && player.m_9236_() instanceof net.minecraft.server.level.ServerLevel level) {
                    level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123748_,
                            player.m_20185_(), player.m_20186_() + 1, player.m_20189_(),
                            3, 0.5, 0.5, 0.5, 0.01);
                }
                if (fortuneTicks - 1 <= 0) {
                    // Put spell 29 on cooldown once the gift ends
                    int fGiftId = 29;
                    // 24000 ticks is 20 minutes. The cooldown is set on the server and also sent
                    // in a packet so the client shows the same value.
                    com.garvelin.mahouisekai.util.MagicUtil.setCooldown(player, fGiftId, 24000);
                    com.garvelin.mahouisekai.network.PacketHandler.INSTANCE.send(
                            net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                            new com.garvelin.mahouisekai.network.PacketHandler.SyncCooldownPacket(fGiftId, 24000));
                }
            }

            // Silence countdown
            int silenceTicks = player.getPersistentData().m_128451_("IsekaiSilenced");
            if (silenceTicks > 0) {
                // The same key raises or lowers damage in onLivingHurt while it is above zero.
                player.getPersistentData().m_128405_("IsekaiSilenced", silenceTicks - 1);
                activeTimers.add(net.minecraft.network.chat.Component.m_237115_("ui.mahouisekai.silented"));

                // Silence particles every 5 ticks
                if (player.f_19797_ % 5 == 0 && player.m_9236_() instanceof net.minecraft.server.level.ServerLevel level) {
                    level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123771_,
                            player.m_20185_(), player.m_20186_() + 1, player.m_20189_(),
                            3, 0.3, 0.5, 0.3, 0.01);
                    level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123762_,
                            player.m_20185_(), player.m_20186_() + 1, player.m_20189_(),
                            2, 0.3, 0.5, 0.3, 0.01);
                }
            }

            // Hidden Veil
            int veilTicks = player.getPersistentData().m_128451_("IsekaiHiddenVeil");
            // The veil is only displayed here and is not decremented in this handler.
            if (veilTicks > 0) {
                activeTimers.add(net.minecraft.network.chat.Component.m_237110_("ui.mahouisekai.timer.hidden_veil", veilTicks / 20));
            }

            // UI Override countdown
            int overrideTicks = player.getPersistentData().m_128451_("IsekaiUIOverride");
            // This counter is decremented but adds no label.
            if (overrideTicks > 0) {
                player.getPersistentData().m_128405_("IsekaiUIOverride", overrideTicks - 1);
            }

            // Sync timer overlay to the player every 10 ticks
            if (player.f_19797_ % 10 == 0)
                com.garvelin.mahouisekai.network.PacketHandler.syncTimers(player, activeTimers);
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Client-side events are ignored, which makes the ServerLevel cast on the next lines
        // valid.
        if (event.getEntity().m_9236_().m_5776_())
            return;

        LivingEntity target = event.getEntity();
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) target.m_9236_();

        // Shadow Army Friendly Fire Prevention
        // Owner hits their own shadow -> Blocked
        if (event.getSource()
                .m_7639_() instanceof net.minecraft.server.level.ServerPlayer pAtk) {
            if (target.getPersistentData().m_128441_("IsekaiShadowOwner")
                    && target.getPersistentData().m_128342_("IsekaiShadowOwner").equals(pAtk.m_20148_())) {
                event.setCanceled(true);
                return;
            }
        }

        // Shadow hits owner -> Blocked (Owner ID check)
        if (event.getSource().m_7639_() instanceof net.minecraft.world.entity.LivingEntity attacker) {
            if (attacker.getPersistentData().m_128441_("IsekaiShadowOwner")
                    && attacker.getPersistentData().m_128342_("IsekaiShadowOwner").equals(target.m_20148_())) {
                event.setCanceled(true);
                return;
            }
        }

        // Shadow attacks: spare the same army and the owner's allies
        if (event.getSource().m_7639_() instanceof LivingEntity atk) {
            if (atk.getPersistentData().m_128403_("IsekaiShadowOwner")) {
                java.util.UUID targetOwner = atk.getPersistentData().m_128342_("IsekaiShadowOwner");
                net.minecraft.server.level.ServerPlayer ally = level.m_7654_().m_6846_().m_11259_(targetOwner);

                // Scenario 1: Target is a shadow of the same owner -> Skip
                boolean isShadowOfTarget = target.getPersistentData().m_128403_("IsekaiShadowOwner")
                        && target.getPersistentData().m_128342_("IsekaiShadowOwner").equals(targetOwner);

                // Scenario 2: Target is allied with the attacker's owner -> Skip
                boolean isAllyShadow = ally != null && ally.m_7307_(target);

                if (isShadowOfTarget || isAllyShadow) {
                    event.setCanceled(true);
                    return;
                }
            }
        }

        // Shadow Army Friendly Fire Prevention
        // If the target is a shadow, check if the attacker is allied with its owner
        if (target.getPersistentData().m_128403_("IsekaiShadowOwner")) {
            java.util.UUID ownerId = target.getPersistentData().m_128342_("IsekaiShadowOwner");
            net.minecraft.server.level.ServerPlayer ownerPlayer = level.m_7654_().m_6846_().m_11259_(ownerId);
            net.minecraft.world.entity.Entity attacker = event.getSource().m_7639_();

            // Attacker allied with the owner -> Cancel
            if (ownerPlayer != null && attacker != null && ownerPlayer.m_7307_(attacker)) {
                event.setCanceled(true);
                return;
            }
        }

        // Break feign death when the player attacks
        if (event.getSource().m_7639_() instanceof net.minecraft.server.level.ServerPlayer p) {
            if (p.getPersistentData().m_128471_("IsekaiFakeDeath")) {
                p.getPersistentData().m_128473_("IsekaiFakeDeath");
                p.m_21195_(net.minecraft.world.effect.MobEffects.f_19609_);
                p.m_21195_(net.minecraft.world.effect.MobEffects.f_19596_);
                level.m_5594_(null, p.m_20183_(), net.minecraft.sounds.SoundEvents.f_12052_,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
            }
        }

        // Silenced target -> +40% Damage Vulnerability
        if (target.getPersistentData().m_128451_("IsekaiSilenced") > 0) {
            event.setAmount(event.getAmount() * 1.4f);
        }

        // Attacker is Silenced -> -40% Damage Dealt
        if (event.getSource().m_7639_() instanceof net.minecraft.world.entity.LivingEntity liveAtk) {
            if (liveAtk.getPersistentData().m_128451_("IsekaiSilenced") > 0) {
                event.setAmount(event.getAmount() * 0.6f);
            }
        }

        // Attacker in Blood Rage -> Double Damage Dealt
        if (event.getSource().m_7639_() instanceof net.minecraft.server.level.ServerPlayer bloodAtk) {
            if (bloodAtk.getPersistentData().m_128451_("IsekaiBloodRage") > 0) {
                event.setAmount(event.getAmount() * 2.0f);
            }
        }

        // The stasis check comes after the multipliers, so it tests the final amount.
        if (target instanceof net.minecraft.server.level.ServerPlayer player) {
            int stasis = player.getPersistentData().m_128451_("IsekaiChronoStasis");
            if (stasis > 0) {
                // Save the player from death
                if (player.m_21223_() - event.getAmount() <= 0) {
                    event.setCanceled(true);

                    // Health is set directly rather than healed, so the Blood Rage heal block
                    // below does not stop this restore.
                    player.m_21153_(player.m_21233_()); // Reset health to MAX

                    // Consume the stasis
                    player.getPersistentData().m_128473_("IsekaiChronoStasis");
                    player.m_213846_(Component.m_237115_("message.mahouisekai.chrono_stasis_saved"));

                    player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 1.0F,
                            1.0F);
                    GrimoireManager.awardAdvancement(player, "mahouisekai:return_by_death");
                    if (player.m_9236_() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                        serverLevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123767_,
                                player.m_20185_(), player.m_20186_() + 1, player.m_20189_(),
                                50, 0.5, 0.5, 0.5, 0.5);
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLivingHeal(LivingHealEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p) {
            // Any heal event is canceled while Blood Rage ticks remain above zero. The ticks fall
            // only in the player tick handler.
            int brTicks = p.getPersistentData().m_128451_("IsekaiBloodRage");
            if (brTicks > 0) {
                event.setCanceled(true);
            }
        }
    }
}
