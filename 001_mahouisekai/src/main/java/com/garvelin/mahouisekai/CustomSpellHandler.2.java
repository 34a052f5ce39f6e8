/*
 * Turns numbered spell key presses and releases from a server player into spell routines, and
 * charges the mana that another mod keeps in a player capability. Mana is read and written through
 * reflection: the player's capability dispatcher is serialized to NBT, a key containing "mahou" is
 * found, its stored or max mana int is edited, and the tag is deserialized back. executeSpell is
 * the entry point and handles Magic Echo: it takes double mana before the cast, refunds it if the
 * cast fails, and queues a repeat in PENDING_ECHOS six ticks later. Ongoing effects live in static
 * lists and maps that onServerTick advances once per tick. onLivingTick keeps short position
 * histories per entity, and onItemToss removes dropped phantom-tagged items.
 */
package com.garvelin.mahouisekai;

import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class CustomSpellHandler {

    // Helper to look up spell mana costs dynamically for echo scaling
    private static int getSpellManaCost(int spellId) {
        switch (spellId) {
            case 11: return 200;
            case 12: return 100;
            case 13: return 300;
            case 14: return 400;
            case 15: return 600;
            case 16: return 200;
            case 17: return 300;
            case 18: return 400;
            case 19: return 800;
            case 20: return 1200;
            case 21: return 300;
            case 22: return 1000;
            case 23: return 400;
            case 24: return 500;
            case 25: return 600;
            case 27: return 1500;
            case 28: return 3500;
            case 29: return 1500;
            case 31: return 400;
            case 32: return 500;
            case 36: return 1000;
            case 37: return 2200;
            case 38: return 1500;
            case 39: return 1800;
            case 40: return 0;
            case 41: return 450;
            case 42: return 200;
            case 44: return 800;
            case 45: return 600;
            // Ids not listed fall here, so echoable ids 26, 30, 34 and 35 arm and consume an echo
            // for zero extra mana.
            default: return 0;
        }
    }

    /**
     * Returns whether the press or release did anything. isPressed false is a key release, handled
     * by the first branch. Mana checks, echo bookkeeping and the scheduling of repeats happen only
     * on a press.
     */
    public static boolean executeSpell(ServerPlayer player, int spellId, boolean isPressed) {
        // A client-side level returns false at once, so the mana and effect state below are only
        // touched on the server.
        if (player.m_9236_().m_5776_()) return false;

        // On release, ids 0–10 and 46–50 forward the release to castVirtualMahou. Ids 24, 26, 30,
        // 34 and 35 end a held effect, and every other id reports false.
        if (!isPressed) {
            boolean releaseHandled = false;

            switch (spellId) {
                case 0: releaseHandled = castVirtualMahou(player, "scroll_fay_sight", false, spellId); break;
                case 1: releaseHandled = castVirtualMahou(player, "scroll_gandr", false, spellId); break;
                case 2: releaseHandled = castVirtualMahou(player, "scroll_rho_aias", false, spellId); break;
                case 3: releaseHandled = castVirtualMahou(player, "scroll_boundary_raise_enclosure", false, spellId); break;
                case 4: releaseHandled = castVirtualMahou(player, "scroll_possess_entity", false, spellId); break;
                case 5: releaseHandled = castVirtualMahou(player, "spatial_disorientation_staff", false, spellId); break;
                case 6: releaseHandled = castVirtualMahou(player, "scroll_prediction", false, spellId); break;
                case 7: releaseHandled = castVirtualMahou(player, "mystic_staff", false, spellId); break;
                case 8: releaseHandled = castVirtualMahou(player, "scroll_black_flame", false, spellId); break;
                case 9: releaseHandled = castVirtualMahou(player, "scroll_fallen_down", false, spellId); break;
                case 10: releaseHandled = castVirtualMahou(player, "scroll_reality_marble", false, spellId); break;

                case 46: releaseHandled = castVirtualMahou(player, "treasury_projection_gauntlet", false, spellId); break;
                case 47: releaseHandled = castVirtualMahou(player, "scroll_projection", false, spellId); break;
                case 48: releaseHandled = castVirtualMahou(player, "scroll_damage_replication", false, spellId); break;
                case 49: releaseHandled = castVirtualMahou(player, "scroll_borrowed_authority", false, spellId); break;
                case 50: releaseHandled = castVirtualMahou(player, "scroll_mystic_eyes", false, spellId); break;
            }

            if (releaseHandled) return true;
            // These run only when the switch above did not handle the id. The ids are disjoint
            // from the switch's cases, so at most one path applies.
            if (spellId == 24) return releaseAnnihilationSphere(player);
            if (spellId == 26) return toggleManaShield(player, false);
            if (spellId == 30) return stopVampiricTouch(player);
            // Releasing 34 or 35 removes the player's entry whether or not one exists, so a
            // release with no prior press still returns true.
            if (spellId == 34) { ACTIVE_MENDINGS.remove(player.m_20148_()); return true; }
            if (spellId == 35) { ACTIVE_REJUVENATIONS.remove(player.m_20148_()); return true; }
            return false;
        }

        // Magic Echo check before the cast
        boolean isEchoable = spellId >= 11 && spellId <= 45 && spellId != 20 && spellId != 22 && spellId != 33 && spellId != 40 && spellId != 43;
        // Echo applies only to ids in 11–45, excluding 20, 22, 33, 40 and 43, and only while the
        // persistent flag is set.
        boolean echoActive = isEchoable && player.getPersistentData().m_128471_("IsekaiMagicEchoActive");

        if (echoActive) {
            int baseManaCost = getSpellManaCost(spellId);
            // Worked example: for spell 14 the base cost is 400, so 800 is taken here. The case 14
            // branch then takes its own 400, making 1200 in total when both succeed.
            int echoManaCost = baseManaCost * 2;
            if (!consumeMana(player, echoManaCost)) return false; // Fails if mana can't cover the doubled cost

            // Clear the echo flag and remember which spell to repeat
            player.getPersistentData().m_128379_("IsekaiMagicEchoActive", false);
            // The flag is cleared before the cast so the echo fires once. The id is parked in
            // persistent data so the step after the switch can pick it up.
            player.getPersistentData().m_128405_("IsekaiPendingEchoSpell", spellId);
        }

        boolean castSuccess = false;

        // Charged cases use && so the cast routine runs only after mana was taken. If the routine
        // then returns false, that mana is not returned here. Only the echo surcharge is refunded
        // below.
        switch (spellId) {
            // --- MAHOUTSUKAI ---
            case 0: castSuccess = castVirtualMahou(player, "scroll_fay_sight", true, spellId); break;
            case 1: castSuccess = castVirtualMahou(player, "scroll_gandr", true, spellId); break;
            case 2: castSuccess = castVirtualMahou(player, "scroll_rho_aias", true, spellId); break;
            case 3: castSuccess = castVirtualMahou(player, "scroll_boundary_raise_enclosure", true, spellId); break;
            case 4: castSuccess = castVirtualMahou(player, "scroll_possess_entity", true, spellId); break;
            case 5: castSuccess = castVirtualMahou(player, "spatial_disorientation_staff", true, spellId); break;
            case 6: castSuccess = castVirtualMahou(player, "scroll_prediction", true, spellId); break;
            case 7: castSuccess = castVirtualMahou(player, "mystic_staff", true, spellId); break;
            case 8: castSuccess = castVirtualMahou(player, "scroll_black_flame", true, spellId); break;
            case 9: castSuccess = castVirtualMahou(player, "scroll_fallen_down", true, spellId); break;
            case 10:
                // Inside a dimension whose path contains "reality_marble", spell 10 leaves it
                // instead of casting, and leaving always counts as success.
                if (player.m_9236_().m_46472_().m_135782_().m_135815_().contains("reality_marble")) {
                    exitRealityMarble(player); castSuccess = true;
                } else { castSuccess = castVirtualMahou(player, "scroll_reality_marble", true, spellId); }
                break;

            // --- ISEKAI SPELLS ---
            case 11: castSuccess = consumeMana(player, 200) && castPocketDimension(player); break;
            case 12: castSuccess = consumeMana(player, 100) && castFlashStep(player); break;
            case 13: castSuccess = consumeMana(player, 300) && castInvisibility(player); break;
            case 14: castSuccess = consumeMana(player, 400) && castLightningStrike(player); break;
            case 15: castSuccess = consumeMana(player, 600) && castGravityWell(player); break;
            case 16: castSuccess = consumeMana(player, 200) && castAetherWalk(player); break;
            case 17: castSuccess = consumeMana(player, 300) && castTransposition(player); break;
            case 18: castSuccess = consumeMana(player, 400) && castFrostNova(player); break;
            case 19: castSuccess = consumeMana(player, 800) && castRailgunCharge(player); break;
            case 20: castSuccess = consumeMana(player, 1200) && castDomainExpansion(player); break;
            // Ids 21, 26, 30, 33, 34, 35 and 43 charge no mana in this switch.
            case 21: castSuccess = castRecall(player); break;
            case 22: castSuccess = consumeMana(player, 1000) && castTimeStop(player); break;
            case 23: castSuccess = consumeMana(player, 400) && castManaLink(player); break;
            case 24: castSuccess = consumeMana(player, 500) && castAnnihilationSphere(player); break;
            case 25: castSuccess = consumeMana(player, 600) && castChronoStasis(player); break;
            case 26: castSuccess = toggleManaShield(player, true); break;
            case 27: castSuccess = consumeMana(player, 1500) && castBloodRage(player); break;
            case 28: castSuccess = consumeMana(player, 3500) && castSpatialSlash(player); break;
            case 29: castSuccess = consumeMana(player, 1500) && castFortuneGift(player); break;
            case 30: castSuccess = startVampiricTouch(player); break;
            case 31: castSuccess = consumeMana(player, 400) && castElementalStrike(player); break;
            case 32: castSuccess = consumeMana(player, 500) && castSpatialShift(player); break;
            case 33: castSuccess = toggleMagicEcho(player); break;
            // Pressing 34 or 35 maps the player's UUID to their current level. A repeated press
            // overwrites the entry, so there is at most one per player.
            case 34: ACTIVE_MENDINGS.put(player.m_20148_(), (ServerLevel) player.m_9236_()); castSuccess = true; break;
            case 35: ACTIVE_REJUVENATIONS.put(player.m_20148_(), (ServerLevel) player.m_9236_()); castSuccess = true; break;
            case 36: castSuccess = consumeMana(player, 1000) && castVectorInversion(player); break;
            case 37: castSuccess = consumeMana(player, 2200) && castEnchantSilence(player); break;
            case 38: castSuccess = consumeMana(player, 1500) && castDeathHallucination(player); break;
            case 39: castSuccess = consumeMana(player, 1800) && castDesyncSlash(player); break;
            // A crouching caster cycles the shadow mode, and a standing one executes it.
            case 40: if (player.m_6047_()) { castSuccess = cycleShadowMode(player); } else { castSuccess = executeShadowMode(player); } break;
            case 41: castSuccess = consumeMana(player, 450) && castLeylineNavigation(player); break;
            case 42: castSuccess = consumeMana(player, 200) && castHarvestAura(player); break;
            case 43: castSuccess = castSelfSacrifice(player); break;
            case 44: castSuccess = consumeMana(player, 800) && castDamageDeferral(player); break;
            case 45: castSuccess = consumeMana(player, 600) && castGravityTax(player); break;
            case 46: castSuccess = castVirtualMahou(player, "treasury_projection_gauntlet", true, spellId); break;
            case 47: castSuccess = castVirtualMahou(player, "scroll_projection", true, spellId); break;
            case 48: castSuccess = castVirtualMahou(player, "scroll_damage_replication", true, spellId); break;
            case 49: castSuccess = castVirtualMahou(player, "scroll_borrowed_authority", true, spellId); break;
            case 50: castSuccess = castVirtualMahou(player, "scroll_mystic_eyes", true, spellId); break;
        }

        // A failed echoed cast returns the echo mana and keeps the echo armed
        if (echoActive && !castSuccess) {
            // Refunds the doubled surcharge taken earlier, re-arms the echo and drops the pending
            // id. The player is left as before the press, apart from any mana the failed cast
            // itself spent.
            modifyMahou(player, getSpellManaCost(spellId) * 2);
            player.getPersistentData().m_128379_("IsekaiMagicEchoActive", true);
            player.getPersistentData().m_128473_("IsekaiPendingEchoSpell");
        }

        // Schedule the echoed repeat of a successful cast
        if (castSuccess && player.getPersistentData().m_128441_("IsekaiPendingEchoSpell")) {
            int echoStoredId = player.getPersistentData().m_128451_("IsekaiPendingEchoSpell");
            player.getPersistentData().m_128473_("IsekaiPendingEchoSpell");

            // The echo is queued with the caster's level and UUID, not the player object. The
            // repeat is resolved from these when its countdown ends.
            PENDING_ECHOS.add(new PendingEcho((ServerLevel) player.m_9236_(), player.m_20148_(), echoStoredId, 6)); // 6 ticks = 0.3 real-world seconds
            triggerEchoVisuals(player);
        }

        return castSuccess;
    }

    /**
     * Stops charging only the first still-charging sphere owned by this player in list order. It
     * returns false when none is charging, for example after it was already released.
     */
    private static boolean releaseAnnihilationSphere(ServerPlayer player) {
        for (AnnihilationSphere s : ACTIVE_SPHERES) {
            if (s.owner.equals(player.m_20148_()) && s.isCharging) {
                s.isCharging = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 both when no mana tag is found and when any reflective step throws, so 0 cannot
     * tell an empty pool from a failed read.
     */
    public static int getMahouMaxMana(ServerPlayer player) {
        try {
            java.lang.reflect.Field capsField = net.minecraftforge.common.capabilities.CapabilityProvider.class.getDeclaredField("capabilities");
            capsField.setAccessible(true);
            Object dispatcher = capsField.get(player);
            if (dispatcher == null) return 0;

            java.lang.reflect.Method serialize = dispatcher.getClass().getMethod("serializeNBT");
            net.minecraft.nbt.CompoundTag capsTag = (net.minecraft.nbt.CompoundTag) serialize.invoke(dispatcher);

            for (String key : capsTag.m_128431_()) {
                // Any key containing "mahoutsukai" also contains "mahou", so the second test
                // decides. The first matching key that holds the tag wins, and matching keys
                // without it are skipped.
                if (key.toLowerCase().contains("mahoutsukai") || key.toLowerCase().contains("mahou")) {
                    net.minecraft.nbt.CompoundTag mahouCap = capsTag.m_128469_(key);
                    if (mahouCap.m_128441_("MAHOUTSUKAI_PLAYER_MAX_MANA")) return mahouCap.m_128451_("MAHOUTSUKAI_PLAYER_MAX_MANA");
                }
            }
        } catch (Exception e) { return 0; }
        return 0;
    }

    /**
     * Same lookup as getMahouMaxMana, but it reads the stored mana int instead of the maximum.
     */
    public static int getMahouMana(ServerPlayer player) {
        try {
            java.lang.reflect.Field capsField = net.minecraftforge.common.capabilities.CapabilityProvider.class.getDeclaredField("capabilities");
            capsField.setAccessible(true);
            Object dispatcher = capsField.get(player);
            if (dispatcher == null) return 0;

            java.lang.reflect.Method serialize = dispatcher.getClass().getMethod("serializeNBT");
            net.minecraft.nbt.CompoundTag capsTag = (net.minecraft.nbt.CompoundTag) serialize.invoke(dispatcher);

            for (String key : capsTag.m_128431_()) {
                if (key.toLowerCase().contains("mahoutsukai") || key.toLowerCase().contains("mahou")) {
                    net.minecraft.nbt.CompoundTag mahouCap = capsTag.m_128469_(key);
                    if (mahouCap.m_128441_("MAHOUTSUKAI_PLAYER_STORED_MANA")) return mahouCap.m_128451_("MAHOUTSUKAI_PLAYER_STORED_MANA");
                }
            }
        } catch (Exception e) { return 0; }
        return 0;
    }

    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        // Acts only when the tossed stack has a tag whose IsekaiPhantom boolean is true. It
        // cancels the toss and discards the dropped item entity, so the phantom item is not left
        // lying in the world.
        if (event.getEntity().m_32055_().m_41782_() && event.getEntity().m_32055_().m_41783_().m_128471_("IsekaiPhantom")) {
            event.setCanceled(true);
            event.getEntity().m_146870_();
        }
    }

    /**
     * One queued Magic Echo repeat: the level and owner UUID say where and by whom, spellId says
     * what, and ticksLeft counts down to the repeat.
     */
    private static class PendingEcho {
        ServerLevel level;
        UUID owner;
        int spellId;
        int ticksLeft;

        PendingEcho(ServerLevel level, UUID owner, int spellId, int ticksLeft) {
            this.level = level;
            this.owner = owner;
            this.spellId = spellId;
            this.ticksLeft = ticksLeft;
        }
    }

    /**
     * State of one annihilation sphere. level and owner are fixed at creation, while position,
     * direction, size and damage can change as it ticks.
     */
    private static class AnnihilationSphere {
        final ServerLevel level;
        Vec3 pos;
        Vec3 dir;
        final UUID owner;
        int flightTicks;
        /**
         * Starts true on creation. Releasing key 24 sets it false through
         * releaseAnnihilationSphere, which only matches spheres still in this state.
         */
        boolean isCharging = true;
        boolean wasFired = false;
        double radius = 1.0;
        float damage = 6.0f;

        AnnihilationSphere(ServerLevel level, Vec3 pos, Vec3 dir, UUID owner, int flightTicks) {
            this.level = level; this.pos = pos; this.dir = dir; this.owner = owner; this.flightTicks = flightTicks;
        }
    }

    /**
     * Adds amount to stored mana, where a negative amount is a spend and a positive one a refund.
     * It returns true only if the change was written back. With the IsekaiBypassMana flag set, it
     * returns true without touching mana in either direction.
     */
    public static boolean modifyMahou(ServerPlayer player, int amount) {
        if (player.getPersistentData().m_128471_("IsekaiBypassMana")) return true;

        try {
            java.lang.reflect.Field capsField = net.minecraftforge.common.capabilities.CapabilityProvider.class.getDeclaredField("capabilities");
            capsField.setAccessible(true);
            Object dispatcher = capsField.get(player);
            if (dispatcher != null) {
                java.lang.reflect.Method serialize = dispatcher.getClass().getMethod("serializeNBT");
                net.minecraft.nbt.CompoundTag capsTag = (net.minecraft.nbt.CompoundTag) serialize.invoke(dispatcher);

                for (String key : capsTag.m_128431_()) {
                    if (key.toLowerCase().contains("mahoutsukai") || key.toLowerCase().contains("mahou")) {
                        net.minecraft.nbt.CompoundTag mahouCap = capsTag.m_128469_(key);
                        // A matching capability key without the stored-mana tag is skipped, and
                        // the loop moves on to the next key.
                        String targetKey = mahouCap.m_128441_("MAHOUTSUKAI_PLAYER_STORED_MANA") ? "MAHOUTSUKAI_PLAYER_STORED_MANA" : null;

                        if (targetKey != null) {
                            int current = mahouCap.m_128451_(targetKey);
                            // A spend larger than the pool is refused before any write. For
                            // example, current 300 and amount -400 sends the message with 400 and
                            // returns false, leaving 300 intact.
                            if (amount < 0 && current < Math.abs(amount)) {
                                player.m_213846_(net.minecraft.network.chat.Component.m_237110_("message.mahouisekai.not_enough_mana", new Object[]{Math.abs(amount)}));
                                return false;
                            }

                            // The floor at 0 only guards positive-side arithmetic, because an
                            // overdraw was already refused. There is no cap at the max mana, so
                            // refunds can exceed it.
                            int newMana = Math.max(0, current + amount);
                            mahouCap.m_128405_(targetKey, newMana);

                            java.lang.reflect.Method deserialize = null;
                            // Takes the first public one-argument deserializeNBT found by name. If
                            // none exists, nothing is written back and control falls through to
                            // the failure return.
                            for (java.lang.reflect.Method method : dispatcher.getClass().getMethods()) {
                                if (method.getName().equals("deserializeNBT") && method.getParameterCount() == 1) {
                                    deserialize = method;
                                    break;
                                }
                            }

                            if (deserialize != null) {
                                deserialize.invoke(dispatcher, capsTag);
                                // After the capability is restored, the other mod's mahouset
                                // command runs from the server's command source with the player's
                                // name and the new value.
                                player.m_20194_().m_129892_().m_230957_(
                                        player.m_20194_().m_129893_().m_81324_(),
                                        "mahoutsukai:mahouset " + player.m_7755_().getString() + " mahou " + newMana
                                );
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); }

        // Reached when no matching key or tag exists, no deserializer was found, or an exception
        // was printed. Only spends send the generic message, so a failed refund returns false
        // silently.
        if (amount < 0) player.m_213846_(net.minecraft.network.chat.Component.m_237115_("message.mahouisekai.not_enough_mana"));
        return false;
    }

    /**
     * A cost of 0 becomes amount 0, which never fails the balance check and succeeds whenever the
     * mana tag exists.
     */
    public static boolean consumeMana(ServerPlayer player, int exactManaCost) {
        return modifyMahou(player, -exactManaCost);
    }

    /**
     * Matches only keys containing "mahoutsukai", which is narrower than the readers' "mahou"
     * test. It sets the max without adjusting stored mana. Failures are only printed, and nothing
     * tells the caller.
     */
    public static void setMaxMana(ServerPlayer player, int newMax) {
        try {
            java.lang.reflect.Field capsField = net.minecraftforge.common.capabilities.CapabilityProvider.class.getDeclaredField("capabilities");
            capsField.setAccessible(true);
            Object dispatcher = capsField.get(player);
            if (dispatcher == null) return;

            java.lang.reflect.Method serialize = dispatcher.getClass().getMethod("serializeNBT");
            net.minecraft.nbt.CompoundTag capsTag = (net.minecraft.nbt.CompoundTag) serialize.invoke(dispatcher);

            for (String key : capsTag.m_128431_()) {
                if (key.toLowerCase().contains("mahoutsukai")) {
                    net.minecraft.nbt.CompoundTag mahouCap = capsTag.m_128469_(key);
                    if (mahouCap.m_128441_("MAHOUTSUKAI_PLAYER_MAX_MANA")) {
                        mahouCap.m_128405_("MAHOUTSUKAI_PLAYER_MAX_MANA", newMax);

                        for (java.lang.reflect.Method method : dispatcher.getClass().getMethods()) {
                            if (method.getName().equals("deserializeNBT") && method.getParameterCount() == 1) {
                                // Writes back through the first one-argument deserializeNBT and
                                // returns. A key whose tag lacks the max value is skipped.
                                method.invoke(dispatcher, capsTag);
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The server tick event fires in both phases, so filtering on END runs each ticker once
        // per tick, in the order listed.
        if (event.phase != TickEvent.Phase.END) return;

        tickGravityWells();
        tickAetherWalk();
        tickRailguns();
        tickDomains();
        tickRecall();
        tickTimeStop();
        tickLinks();
        tickSpheres();
        tickManaShields();
        tickSpatialSlashes();
        tickVampiricTouch();
        tickElementalProjectiles();

        tickPendingEchos();
        tickManaMending();
        tickRejuvenationAura();
        tickDesyncPhantoms();

        tickShadows();
        tickLeylines();
        tickExplosions();
        tickDamageDeferrals();
    }

    @SubscribeEvent
    public static void onLivingTick(net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) return;

        // Capture historical vectors every 10 ticks (0.5 seconds) for entities
        if (entity.f_19797_ % 10 == 0) {
            // Entries are oldest first, so index 0 is the sample taken furthest back, up to 50
            // ticks before the newest one. Every living entity on the server gets a list.
            List<Vec3> history = POS_HISTORY.computeIfAbsent(entity, k -> new java.util.ArrayList<>());
            history.add(entity.m_20182_());
            if (history.size() > 6) history.remove(0); // Maintain a 3-second retention buffer
        }
    }

    /**
     * Static state shared by every level and player, read and changed by executeSpell and the tick
     * handlers.
     */
    private static final List<AnnihilationSphere> ACTIVE_SPHERES = new java.util.ArrayList<>();
    private static final List<PendingEcho> PENDING_ECHOS = new java.util.ArrayList<>();
    /**
     * Keyed by player UUID, holding the level where 34 or 35 was pressed. Entries are added on
     * press and removed on release.
     */
    private static final java.util.Map<UUID, ServerLevel> ACTIVE_MENDINGS = new java.util.HashMap<>();
    private static final java.util.Map<UUID, ServerLevel> ACTIVE_REJUVENATIONS = new java.util.HashMap<>();
    /**
     * Weak keys let an entity's history be collected once nothing else references the entity, so
     * the map does not keep removed entities alive.
     */
    private static final java.util.Map<LivingEntity, List<Vec3>> POS_HISTORY = new java.util.WeakHashMap<>();
}
