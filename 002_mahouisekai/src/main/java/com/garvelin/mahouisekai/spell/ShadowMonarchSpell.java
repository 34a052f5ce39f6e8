/*
 * Runs a shadow-summoning spell on the server. The player cycles a mode number kept in persistent
 * data. Each cast then does one of five things: marks a mob so that killing it stores it as a
 * shadow, releases or recalls shadows, buffs active shadows, toggles a player ally, or summons a
 * stored shadow type. Stored shadows are a comma-separated string in the player's persistent data,
 * which readInventory and writeInventory parse and rebuild, and the sum of their reserved mana is
 * kept next to it. Live summons are tracked in the static ACTIVE_SHADOWS list: summoning and
 * entity join fill it, and death, recall, logout, owner absence and server stop prune it. A
 * server-tick handler drives targeting, leashing and manual attacks, while attack and explosion
 * handlers cancel harm between a player, their shadows and allies.
 */
package com.garvelin.mahouisekai.spell;

import com.garvelin.mahouisekai.util.MagicUtil;
import com.garvelin.mahouisekai.util.SpellPracticeManager;
import com.garvelin.mahouisekai.util.TitleProgression;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class ShadowMonarchSpell implements ISpell {

    /**
     * One live summoned shadow: the mob instance, the UUID of the player who owns it, and the
     * registry id string it was summoned as. registerActiveShadow prevents duplicate entries for
     * the same entity UUID.
     */
    public static class ActiveShadow {
        public net.minecraft.world.entity.Mob entity;
        public UUID ownerId;
        /**
         * Registry id such as "minecraft:zombie". Summon limits compare it against the inventory's
         * type strings, so both must use the same form.
         */
        public String shadowType;

        ActiveShadow(net.minecraft.world.entity.Mob entity, UUID ownerId, String shadowType){
            this.entity = entity; this.ownerId = ownerId; this.shadowType = shadowType;
        }
    }
    /**
     * Shared across all players and levels. Every handler that discards a shadow also removes it
     * here, and onServerTick drops entries whose mob is no longer alive.
     */
    public static final List<ActiveShadow> ACTIVE_SHADOWS = new ArrayList<>();
    /**
     * Overlord support clouds still ticking. Only detonateSupportCreeper adds to it, and
     * tickSupportClouds removes each cloud when its counter runs out.
     */
    private static final List<ShadowSupportCloud> SUPPORT_CLOUDS = new ArrayList<>();
    /**
     * Lifetime of a soul mark in game ticks. It is added to the current game time when the mark is
     * placed and compared against game time when the marked mob dies.
     */
    private static final long SOUL_MARK_DURATION = 1200L;

    /**
     * One inventory entry. reservedMana is subtracted from the player's usable max mana while the
     * entry exists, and slots counts against getStorageCapacity.
     */
    private record StoredShadow(String type, int reservedMana, int slots) {}

    /**
     * A stationary buffing area left by a detonated Overlord creeper. It keeps its own level
     * reference because tickSupportClouds runs from the server tick, with no level in hand.
     */
    private static final class ShadowSupportCloud {
        final net.minecraft.server.level.ServerLevel level;
        final UUID ownerId;
        final double x;
        final double y;
        final double z;
        /**
         * Counts down once per server tick. Starting at 200, the cloud is removed on its 200th
         * tick, so it is active for 199 ticks.
         */
        int ticks = 200;

        ShadowSupportCloud(net.minecraft.server.level.ServerLevel level,
                           UUID ownerId,
                           double x,
                           double y,
                           double z) {
            this.level = level;
            this.ownerId = ownerId;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    // Shadow modes: 0=Mark/Release, 1=Recall, 2=Overlord, 3=Ally, 4+=stored shadow types

    // --- DATA HELPERS ---
    private static List<StoredShadow> readInventory(ServerPlayer p) {
        // Parses entries of the form type#reservedMana#slots, for example
        // "minecraft:zombie#2000#1". Entries whose type is not a known entity type, or whose
        // numbers fail to parse, are dropped silently. Missing fields default to 0 mana and 1
        // slot.
        List<StoredShadow> result = new ArrayList<>();
        String raw = p.getPersistentData().m_128461_("IsekaiShadowInventory");
        // A blank string, including a missing key, yields an empty list, so callers never need a
        // null check.
        if (raw.isBlank()) return result;
        for (String entry : raw.split(",")) {
            String[] parts = entry.split("#");
            if (parts.length < 1 || EntityType.m_20632_(parts[0]).isEmpty()) continue;
            try {
                // Clamps negative mana to 0 and slots below 1 to 1, so a hand-edited or damaged
                // entry cannot lower usedSlots or the reserved total.
                int mana = parts.length >= 2 ? Math.max(0, Integer.parseInt(parts[1])) : 0;
                int slots = parts.length >= 3 ? Math.max(1, Integer.parseInt(parts[2])) : 1;
                result.add(new StoredShadow(parts[0], mana, slots));
            } catch (NumberFormatException ignored) {}
        }
        return result;
    }

    /**
     * Rebuilds the inventory string from scratch and recomputes IsekaiReservedMana as the sum of
     * all entries. Any caller that adds or removes entries must go through here, or the reserved
     * mana drifts out of step.
     */
    private static void writeInventory(ServerPlayer p, List<StoredShadow> shadows) {
        StringBuilder serialized = new StringBuilder();
        // Summed as a long and capped at Integer.MAX_VALUE when stored. Two entries of 2000 and
        // 600 store 2600, and huge totals saturate instead of wrapping negative.
        long reserved = 0;
        for (StoredShadow shadow : shadows) {
            if (!serialized.isEmpty()) serialized.append(',');
            serialized.append(shadow.type).append('#')
                    .append(shadow.reservedMana).append('#')
                    .append(shadow.slots);
            reserved += shadow.reservedMana;
        }
        p.getPersistentData().m_128359_("IsekaiShadowInventory", serialized.toString());
        p.getPersistentData().m_128405_("IsekaiReservedMana", (int) Math.min(Integer.MAX_VALUE, reserved));
    }

    /**
     * Normalizes a player's shadow data in three steps: a one-time mode renumbering, rewriting the
     * inventory so invalid entries and the reserved-mana total are corrected, and resetting a mode
     * that points past the last stored type.
     */
    public static void reconcilePlayerState(ServerPlayer p) {
        // Runs once per player, guarded by the IsekaiShadowAllyModeMigrated flag. It shifts any
        // saved mode of 3 or more up by one, so mode 3 is Ally and stored types start at 4.
        // Without the flag, repeated calls would keep incrementing the mode.
        if (!p.getPersistentData().m_128471_("IsekaiShadowAllyModeMigrated")) {
            int savedMode = p.getPersistentData().m_128451_("IsekaiShadowMode");
            if (savedMode >= 3) p.getPersistentData().m_128405_("IsekaiShadowMode", savedMode + 1);
            p.getPersistentData().m_128379_("IsekaiShadowAllyModeMigrated", true);
        }
        List<StoredShadow> inventory = readInventory(p);
        // Round-tripping through readInventory drops entries that no longer parse or name an
        // unknown entity type, and recomputes the reserved mana from what is left.
        writeInventory(p, inventory);
        List<String> types = new ArrayList<>();
        for (StoredShadow shadow : inventory) if (!types.contains(shadow.type)) types.add(shadow.type);
        // Modes 0 to 3 are fixed and each distinct stored type adds one. With two distinct types
        // the highest valid mode is 5, and a saved 6 is reset to 0.
        int maxMode = 3 + types.size();
        if (p.getPersistentData().m_128451_("IsekaiShadowMode") > maxMode) {
            p.getPersistentData().m_128405_("IsekaiShadowMode", 0);
        }
    }

    /**
     * Total slots taken by all entries, counting duplicate types separately.
     */
    private static int usedSlots(List<StoredShadow> shadows) {
        int used = 0;
        for (StoredShadow shadow : shadows) used += shadow.slots;
        return used;
    }

    /**
     * The slot budget grows with title rank. For example, rank 3 and ascended gives 10 + 6 + 1 =
     * 17 slots.
     */
    private static int getStorageCapacity(ServerPlayer player) {
        return 10 + TitleProgression.getRank(player) * 2 + (TitleProgression.isAscended(player) ? 1 : 0);
    }

    /**
     * The largest single shadow slot cost the player may capture. Rank 0 allows 1, ranks 1 to 2
     * allow 2, 3 to 4 allow 4, 5 allows 6, 6 allows 8, and 7 or higher allows 10.
     */
    private static int getMaxControllableSlotCost(ServerPlayer player) {
        int rank = TitleProgression.getRank(player);
        if (rank >= 7) return 10;
        if (rank >= 6) return 8;
        if (rank >= 5) return 6;
        if (rank >= 3) return 4;
        if (rank >= 1) return 2;
        return 1;
    }

    /**
     * True only if the entity carries an IsekaiShadowOwner UUID equal to ownerId. Entities without
     * the tag are never treated as owned.
     */
    private static boolean ownsShadow(net.minecraft.world.entity.Entity entity, UUID ownerId) {
        return entity.getPersistentData().m_128403_("IsekaiShadowOwner")
                && entity.getPersistentData().m_128342_("IsekaiShadowOwner").equals(ownerId);
    }

    /**
     * Reads the player's ally UUIDs from a comma-separated string. The LinkedHashSet keeps
     * insertion order and ignores duplicates, and malformed UUID parts are skipped.
     */
    private static java.util.Set<UUID> readAllies(ServerPlayer player) {
        LinkedHashSet<UUID> allies = new LinkedHashSet<>();
        String raw = player.getPersistentData().m_128461_("IsekaiShadowAllies");
        if (raw.isBlank()) return allies;
        for (String part : raw.split(",")) {
            try { allies.add(UUID.fromString(part)); } catch (IllegalArgumentException ignored) {}
        }
        return allies;
    }

    /**
     * Stores the set back as UUID strings joined by commas, the same format readAllies parses. An
     * empty set writes an empty string.
     */
    private static void writeAllies(ServerPlayer player, java.util.Set<UUID> allies) {
        player.getPersistentData().m_128359_("IsekaiShadowAllies",
                String.join(",", allies.stream().map(UUID::toString).toList()));
    }

    /**
     * A player counts as having shadow magic if spell id 40 is in their IsekaiSpells int array or
     * SpellPracticeManager reports it practiced.
     */
    private static boolean hasShadowMagic(ServerPlayer player) {
        for (int id : player.getPersistentData().m_128465_("IsekaiSpells")) {
            if (id == 40) return true;
        }
        return SpellPracticeManager.isPracticed(player, 40);
    }

    /**
     * Decides whether two players are allied. The same player is always allied with itself. If
     * both have shadow magic, each must have marked the other. Otherwise only the ally list of the
     * player with shadow magic counts, and when neither has it, the second player's list decides.
     */
    private static boolean areShadowAllies(ServerPlayer first, ServerPlayer second) {
        if (first.m_20148_().equals(second.m_20148_())) return true;
        boolean firstMarked = readAllies(first).contains(second.m_20148_());
        boolean secondMarked = readAllies(second).contains(first.m_20148_());
        if (hasShadowMagic(first) && hasShadowMagic(second)) return firstMarked && secondMarked;
        return hasShadowMagic(first) ? firstMarked : secondMarked;
    }

    /**
     * Resolves the target to a player: either the target itself, or the online owner of a tagged
     * shadow. It then checks that player's alliance with owner, so allied players and their
     * shadows are protected alike.
     */
    private static boolean isProtectedByAlliance(ServerPlayer owner, net.minecraft.world.entity.Entity target) {
        ServerPlayer targetOwner = null;
        if (target instanceof ServerPlayer player) targetOwner = player;
        else if (target.getPersistentData().m_128403_("IsekaiShadowOwner")
                && target.m_20194_() != null) {
            targetOwner = target.m_20194_().m_6846_()
                    .m_11259_(target.getPersistentData().m_128342_("IsekaiShadowOwner"));
        }
        // An untagged mob, or a shadow whose owner is offline, gives a null targetOwner and is
        // never protected.
        return targetOwner != null && areShadowAllies(owner, targetOwner);
    }

    /**
     * Deduplicates by entity UUID, because both the summon path and onEntityJoin may register the
     * same mob.
     */
    private static void registerActiveShadow(net.minecraft.world.entity.Mob entity, UUID ownerId, String type) {
        for (ActiveShadow shadow : ACTIVE_SHADOWS) {
            if (shadow.entity.m_20148_().equals(entity.m_20148_())) return;
        }
        ACTIVE_SHADOWS.add(new ActiveShadow(entity, ownerId, type));
    }

    /**
     * Slot cost is fixed for three boss ids and otherwise tiered by the value returned from
     * m_21233_. For example, 60 gives 2, 150 gives 4, 300 gives 6 and 20 gives 1.
     */
    private static int getShadowSlotCost(net.minecraft.world.entity.LivingEntity entity) {
        String id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()).toString();
        if (id.equals("minecraft:ender_dragon") || id.equals("minecraft:warden")) return 10;
        if (id.equals("minecraft:wither")) return 8;
        float hp = entity.m_21233_();
        if (hp > 250.0F) return 6;
        if (hp > 100.0F) return 4;
        if (hp > 40.0F) return 2;
        return 1;
    }

    /**
     * Mana reserved per point of the absorbed mob's m_21233_ value, falling as the title rises.
     * Unknown or blank titles fall back to 100, the villager rate.
     */
    private static int getShadowMultiplier(String title) {
        return switch (title) {
            case "title.mahouisekai.villager" -> 100;
            case "title.mahouisekai.novice_mage", "title.mahouisekai.gifted" -> 80;
            case "title.mahouisekai.adventurer", "title.mahouisekai.adept_mage" -> 60;
            case "title.mahouisekai.mage_master" -> 40;
            case "title.mahouisekai.high_mage" -> 20;
            case "title.mahouisekai.archmage", "title.mahouisekai.hero" -> 10;
            default -> 100;
        };
    }

    @Override
    public boolean cast(ServerPlayer player, ServerLevel level, boolean isPressed) {
        // Only presses act, so a release event returns false without side effects.
        if (!isPressed) return false;

        // When m_6047_ is true the cast only advances the mode; otherwise it runs the mode
        // currently stored.
        if (player.m_6047_()) return cycleMode(player, level);
        else return executeMode(player, level);
    }

    /**
     * Advances IsekaiShadowMode by one, wrapping to 0 past the last stored type, and reports the
     * new mode in the action bar.
     */
    private boolean cycleMode(ServerPlayer player, ServerLevel level) {
        int cm = player.getPersistentData().m_128451_("IsekaiShadowMode");
        List<StoredShadow> inv = readInventory(player);

        List<String> uniqueShadows = new ArrayList<>();
        // Distinct types keep first-seen inventory order. Mode 4 + i maps to the i-th distinct
        // type here, and executeMode rebuilds the list the same way so the index stays consistent.
        for (StoredShadow shadow : inv) if (!uniqueShadows.contains(shadow.type)) uniqueShadows.add(shadow.type);

        int maxMode = 3 + uniqueShadows.size();

        // With one stored type, maxMode is 4, so mode 4 wraps to 0.
        cm = cm + 1 > maxMode ? 0 : cm + 1;
        player.getPersistentData().m_128405_("IsekaiShadowMode", cm);

        // Writes 40 to IsekaiUIOverride on every cycle, before the message for the new mode is
        // chosen.
        player.getPersistentData().m_128405_("IsekaiUIOverride", 40);

        if (cm == 0) {
            // Mode 0 also shows used and total slots, since marking is the mode that fills
            // storage.
            player.m_5661_(Component.m_237110_("message.mahouisekai.shadow_mode.trap_slots",
                    usedSlots(inv), getStorageCapacity(player)), true);
        } else if (cm == 1) {
            player.m_5661_(Component.m_237115_("message.mahouisekai.shadow_mode.recall"), true);
        } else if (cm == 2) {
            player.m_5661_(Component.m_237115_("message.mahouisekai.shadow_mode.overlord"), true);
        } else if (cm == 3) {
            player.m_5661_(Component.m_237115_("message.mahouisekai.shadow_mode.ally"), true);
        } else {
            String type = uniqueShadows.get(cm - 4);
            // Shows the entity type's display name when the id still resolves, or the raw id
            // string otherwise.
            Component name = EntityType.m_20632_(type).map(EntityType::m_20676_).orElse(Component.m_237113_(type));
            player.m_5661_(Component.m_237110_("message.mahouisekai.shadow_mode.summon", name), true);
        }
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12490_.m_203334_(), SoundSource.PLAYERS, 1f, 1.2f);
        return true;
    }

    /**
     * Runs the stored mode. Modes 0 to 2 work with an empty inventory, while Ally and summon modes
     * first require at least one stored shadow. A mode beyond the stored types resets to 0.
     */
    private boolean executeMode(ServerPlayer player, ServerLevel level) {
        int cm = player.getPersistentData().m_128451_("IsekaiShadowMode");

        // Mode 0 serves two purposes. A raytraced shadow of your own is released and one entry of
        // its type is removed from storage. An untagged non-player mob is soul-marked, so killing
        // it within the mark window absorbs it.
        if (cm == 0) {
            LivingEntity target = MagicUtil.getRaytraceTarget(player, 25.0);
            if (target != null && target.m_6084_()) {
                if (ownsShadow(target, player.m_20148_())) {
                    // The recalled flag stops onLivingDeath from treating the discard as a
                    // destroyed shadow, and stops onEntityJoin from registering it again.
                    target.getPersistentData().m_128379_("IsekaiRecalled", true);
                    String typeStr = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_()).toString();
                    List<StoredShadow> inv = readInventory(player);
                    // Removes only the first entry matching the entity's registry id, so releasing
                    // one of two stored zombies keeps the other.
                    for (int i = 0; i < inv.size(); i++) { if (inv.get(i).type.equals(typeStr)) { inv.remove(i); break; } }
                    writeInventory(player, inv);
                    level.m_8767_(ParticleTypes.f_123755_, target.m_20185_(), target.m_20186_() + 1, target.m_20189_(), 30, 0.5, 0.5, 0.5, 0.05);
                    target.m_146870_();
                    ACTIVE_SHADOWS.removeIf(s -> s.entity.m_20148_().equals(target.m_20148_()));
                    player.m_5661_(Component.m_237115_("message.mahouisekai.shadow_released"), true);
                    return true;
                } else if (!(target instanceof ServerPlayer) && !target.getPersistentData().m_128403_("IsekaiShadowOwner")) {
                    // Rank and storage limits are checked before marking, so the player learns at
                    // mark time that a kill would not be absorbed. onLivingDeath checks them again
                    // at death.
                    int slotCost = getShadowSlotCost(target);
                    if (slotCost > getMaxControllableSlotCost(player)) {
                        player.m_5661_(Component.m_237115_("message.mahouisekai.shadow_title_too_low"), true);
                        return false;
                    }
                    List<StoredShadow> inventory = readInventory(player);
                    int capacity = getStorageCapacity(player);
                    if (usedSlots(inventory) + slotCost > capacity) {
                        player.m_5661_(Component.m_237110_("message.mahouisekai.shadow_storage_capacity",
                                slotCost, Math.max(0, capacity - usedSlots(inventory))), true);
                        return false;
                    }
                    long gameTime = level.m_46467_();
                    // Another player's mark blocks this one only while it is unexpired. Once game
                    // time passes IsekaiSoulTargetExpires, anyone may overwrite it.
                    if (target.getPersistentData().m_128403_("IsekaiSoulTargetOwner")
                            && !target.getPersistentData().m_128342_("IsekaiSoulTargetOwner")
                            .equals(player.m_20148_())
                            && target.getPersistentData().m_128454_("IsekaiSoulTargetExpires") > gameTime) {
                        player.m_5661_(Component.m_237115_("message.mahouisekai.shadow_mark_claimed"), true);
                        return false;
                    }
                    // Marking overwrites owner and expiry, so re-marking your own target refreshes
                    // the 1200-tick window.
                    target.getPersistentData().m_128362_("IsekaiSoulTargetOwner", player.m_20148_());
                    target.getPersistentData().m_128356_("IsekaiSoulTargetExpires",
                            gameTime + SOUL_MARK_DURATION);
                    level.m_8767_(ParticleTypes.f_235898_, target.m_20185_(), target.m_20186_() + 1.0,
                            target.m_20189_(), 15, 0.5, 0.5, 0.5, 0.05);
                    player.m_5661_(Component.m_237115_("message.mahouisekai.shadow_mark_applied"), true);
                    return true;
                } else {
                    player.m_5661_(Component.m_237115_("message.mahouisekai.shadow_cannot_control"), true);
                }
            } else {
                player.m_5661_(Component.m_237115_("message.mahouisekai.shadow_no_target"), true);
            }
            return false;
        }

        // Recalls every active shadow owned by the caster. Each one is flagged as recalled before
        // being discarded, so its stored entry survives.
        if (cm == 1) {
            // Uses the iterator's remove while walking ACTIVE_SHADOWS, so removing entries in the
            // loop does not break iteration.
            Iterator<ActiveShadow> it = ACTIVE_SHADOWS.iterator();
            while (it.hasNext()) {
                ActiveShadow s = it.next();
                if (s.ownerId.equals(player.m_20148_())) {
                    level.m_8767_(ParticleTypes.f_123759_, s.entity.m_20185_(), s.entity.m_20186_() + 1, s.entity.m_20189_(), 10, 0.2, 0.5, 0.2, 0.05);
                    s.entity.getPersistentData().m_128379_("IsekaiRecalled", true);
                    s.entity.m_146870_();
                    it.remove();
                }
            }
            player.m_5661_(Component.m_237115_("message.mahouisekai.shadow_all_recalled"), true);
            return true;
        }

        if (cm == 2) {
            // A positive IsekaiShadowOverload value blocks a second activation.
            if (player.getPersistentData().m_128451_("IsekaiShadowOverload") > 0) {
                player.m_5661_(Component.m_237115_("message.mahouisekai.shadow_overlord_already_active"), true);
                return false;
            }
            int activeShadows = 0;
            for (ActiveShadow s : ACTIVE_SHADOWS) if (s.ownerId.equals(player.m_20148_())) activeShadows++;
            // Refuses with no owned active shadows, so mana is not spent on an empty buff.
            if (activeShadows == 0) { player.m_5661_(Component.m_237115_("message.mahouisekai.shadow_no_summons"), true); return false; }

            // Mana is consumed before any buff is applied, and a failed consume returns false with
            // no effects.
            if (MagicUtil.consumeMana(player, 500)) {
                for (ActiveShadow s : ACTIVE_SHADOWS) {
                    if (s.ownerId.equals(player.m_20148_())) {
                        s.entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 600, 1)); // Strength II
                        s.entity.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 600, 1)); // Speed II
                        s.entity.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 600, 0)); // Glowing
                        level.m_8767_(ParticleTypes.f_123745_, s.entity.m_20185_(), s.entity.m_20186_() + 1, s.entity.m_20189_(), 20, 0.5, 1.0, 0.5, 0.1);
                    }
                }
                // Sets IsekaiShadowOverload to 600 after buffing. onLivingAttack checks it to
                // decide whether striking an owned creeper detonates it.
                player.getPersistentData().m_128405_("IsekaiShadowOverload", 600);
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 0.5f, 1.5f);
                player.m_5661_(Component.m_237115_("message.mahouisekai.shadow_overlord_active"), true);
                return true;
            }
            return false;
        }

        List<StoredShadow> inv = readInventory(player);
        // Empty storage ends the cast here, which also blocks Ally mode below.
        if (inv.isEmpty()) { player.m_5661_(Component.m_237115_("message.mahouisekai.shadow_empty_storage"), true); return false; }

        // Ally mode toggles the raytraced player in the caster's ally set. The caster and
        // non-player targets are rejected.
        if (cm == 3) {
            LivingEntity target = MagicUtil.getRaytraceTarget(player, 32.0);
            if (!(target instanceof ServerPlayer ally) || ally == player) {
                player.m_5661_(Component.m_237115_("message.mahouisekai.shadow_ally.no_player"), true);
                return false;
            }
            java.util.Set<UUID> allies = readAllies(player);
            // Set.add returning false means the UUID was already present, so this branch removes
            // it instead, making repeated casts alternate between add and remove.
            if (!allies.add(ally.m_20148_())) {
                allies.remove(ally.m_20148_());
                writeAllies(player, allies);
                player.m_5661_(Component.m_237110_("message.mahouisekai.shadow_ally.removed", ally.m_5446_()), true);
                return true;
            }
            writeAllies(player, allies);
            // If the target also has shadow magic, areShadowAllies needs a mark from both sides,
            // so the link is pending until they mark back and they receive a request. Otherwise
            // one side's mark is enough.
            if (hasShadowMagic(ally) && !readAllies(ally).contains(player.m_20148_())) {
                player.m_5661_(Component.m_237110_("message.mahouisekai.shadow_ally.pending", ally.m_5446_()), true);
                ally.m_213846_(Component.m_237110_("message.mahouisekai.shadow_ally.request", player.m_5446_()));
            } else {
                player.m_5661_(Component.m_237110_("message.mahouisekai.shadow_ally.added", ally.m_5446_()), true);
            }
            return true;
        }

        List<String> uniqueShadows = new ArrayList<>();
        for (StoredShadow shadow : inv) if (!uniqueShadows.contains(shadow.type)) uniqueShadows.add(shadow.type);

        // Summon modes map mode 4 + i to the i-th distinct stored type. A mode that no longer fits
        // falls through to the reset at the end.
        if (cm >= 4 && (cm - 4) < uniqueShadows.size()) {
            String typeToSummon = uniqueShadows.get(cm - 4);

            int totalInInv = 0;
            int activeCount = 0;
            for (StoredShadow shadow : inv) if (shadow.type.equals(typeToSummon)) totalInInv++;
            for (ActiveShadow s : ACTIVE_SHADOWS) if (s.ownerId.equals(player.m_20148_()) && s.shadowType.equals(typeToSummon)) activeCount++;

            // Caps live summons per type at the number of stored entries of that type. Two stored
            // zombies allow two zombies out at once.
            if (activeCount >= totalInInv) {
                player.m_5661_(Component.m_237115_("message.mahouisekai.shadow_limit_reached"), true);
                return false;
            }

            EntityType<?> entityType = EntityType.m_20632_(typeToSummon).orElse(null);
            net.minecraft.world.entity.Entity spawn = entityType == null ? null : entityType.m_20615_(level);
            if (spawn instanceof net.minecraft.world.entity.Mob shadow) {
                // The spot is found before any tags are written or the entity is added, so a
                // failure leaves nothing in the level.
                if (!moveToSafeSummonPosition(shadow, player)) {
                    player.m_5661_(Component.m_237115_("message.mahouisekai.shadow_no_space"), true);
                    return false;
                }
                // These tags are what onEntityJoin reads to re-register the shadow after it is
                // loaded back, and what ownsShadow checks.
                shadow.getPersistentData().m_128362_("IsekaiShadowOwner", player.m_20148_());
                shadow.getPersistentData().m_128359_("IsekaiShadowType", typeToSummon);

                String namespace = ForgeRegistries.ENTITY_TYPES.getKey(shadow.m_6095_()).m_135827_();
                AttributeInstance hpAttr = shadow.m_21051_(Attributes.f_22276_);
                AttributeInstance dmgAttr = shadow.m_21051_(Attributes.f_22281_);

                if (hpAttr != null) {
                    float origHp = (float) hpAttr.m_22115_();
                    // Mobs whose max-health attribute base is over 100, and any non-minecraft
                    // entity, have max-health and attack bases cut to 10% with a floor of 1. A
                    // 300-health base becomes 30 and an attack of 5 becomes 1.
                    if (origHp > 100 || !namespace.equals("minecraft")) {
                        hpAttr.m_22100_(Math.max(1.0, origHp * 0.1));
                        if (dmgAttr != null) dmgAttr.m_22100_(Math.max(1.0, dmgAttr.m_22115_() * 0.1));
                    }
                }
                // Health is reset after the attribute change so it matches the adjusted value.
                shadow.m_21153_(shadow.m_21233_());

                level.m_7967_(shadow);
                // Registered right after being added to the level. If onEntityJoin already
                // registered it, registerActiveShadow skips the duplicate.
                registerActiveShadow(shadow, player.m_20148_(), typeToSummon);
                level.m_8767_(ParticleTypes.f_235900_, shadow.m_20185_(), shadow.m_20186_() + 1, shadow.m_20189_(), 20, 0.5, 0.5, 0.5, 0.1);
                return true;
            }
            player.m_5661_(Component.m_237115_("message.mahouisekai.shadow_cannot_control"), true);
            return false;
        }

        // Reached when the mode points past the distinct stored types, for example after shadows
        // were released or destroyed. The mode is reset so the next cast is valid.
        player.getPersistentData().m_128405_("IsekaiShadowMode", 0);
        player.m_5661_(Component.m_237115_("message.mahouisekai.shadow_mode_reset"), true);
        return false;
    }

    /**
     * Tries up to 96 positions: 3 rings at 2, 3 and 4 blocks, 8 directions 45 degrees apart
     * starting from the owner's look direction, and height offsets 0, +1, -1 and +2. It returns
     * true at the first position that passes both level checks.
     */
    private static boolean moveToSafeSummonPosition(net.minecraft.world.entity.Mob shadow, ServerPlayer owner) {
        ServerLevel level = owner.m_284548_();
        // The angle comes from the look vector's horizontal components, so the first candidate
        // lies in the direction the owner faces.
        double baseAngle = Math.atan2(owner.m_20154_().f_82481_, owner.m_20154_().f_82479_);
        for (int ring = 0; ring < 3; ring++) {
            double distance = 2.0 + ring;
            for (int step = 0; step < 8; step++) {
                double angle = baseAngle + step * Math.PI / 4.0;
                for (int yOffset : new int[] { 0, 1, -1, 2 }) {
                    double x = owner.m_20185_() + Math.cos(angle) * distance;
                    double y = owner.m_20186_() + yOffset;
                    double z = owner.m_20189_() + Math.sin(angle) * distance;
                    // The mob is moved to each candidate in turn, because the checks test its
                    // current bounding box.
                    shadow.m_7678_(x, y, z, owner.m_146908_(), 0.0F);
                    if (level.m_45786_(shadow)
                            && level.m_6857_().m_61935_(shadow.m_20191_())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Does two things when a living entity dies. It absorbs a soul-marked mob into the marker's
     * storage, and it removes a destroyed shadow's entry from its owner's storage.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent e) {
        // Returns at once when m_5776_ is true on the entity's level, so all storage changes below
        // run only on the server.
        if (e.getEntity().m_9236_().m_5776_()) return;

        LivingEntity died = e.getEntity();

        if (died.getPersistentData().m_128403_("IsekaiSoulTargetOwner")) {
            UUID markedOwner = died.getPersistentData().m_128342_("IsekaiSoulTargetOwner");
            net.minecraft.world.entity.Entity killer = e.getSource().m_7639_();
            // A kill counts for the marker when dealt directly by the marker, or by any tagged
            // shadow whose owner UUID equals the marker.
            UUID killerOwner = killer instanceof ServerPlayer player
                    ? player.m_20148_()
                    : killer != null && killer.getPersistentData().m_128403_("IsekaiShadowOwner")
                    ? killer.getPersistentData().m_128342_("IsekaiShadowOwner")
                    : null;
            ServerPlayer p = killerOwner != null && killerOwner.equals(markedOwner)
                    ? (ServerPlayer) died.m_9236_().m_46003_(markedOwner)
                    : null;
            if (p != null) {
                long expires = died.getPersistentData().m_128454_("IsekaiSoulTargetExpires");
                // A mark strictly past its expiry tick only reports that the soul faded. A kill on
                // the exact expiry tick still absorbs.
                if (expires < died.m_9236_().m_46467_()) {
                    p.m_213846_(Component.m_237115_("message.mahouisekai.shadow_soul_faded"));
                } else {
                    int slotCost = getShadowSlotCost(died);
                    List<StoredShadow> inventory = readInventory(p);
                    int capacity = getStorageCapacity(p);
                    // Rank and capacity are checked again at death because storage may have
                    // changed since the mark was placed.
                    if (slotCost > getMaxControllableSlotCost(p)) {
                        p.m_213846_(Component.m_237115_("message.mahouisekai.shadow_title_too_low"));
                    } else if (usedSlots(inventory) + slotCost > capacity) {
                        p.m_213846_(Component.m_237110_("message.mahouisekai.shadow_storage_capacity",
                                slotCost, Math.max(0, capacity - usedSlots(inventory))));
                    } else {
                        String title = p.getPersistentData().m_128461_("IsekaiTitle");
                        // The cost is m_21233_ times the title multiplier, rounded up, with a
                        // minimum of 10. A 20 value with the villager title reserves 2000, and
                        // with archmage 200.
                        long rawCost = (long) Math.ceil(died.m_21233_() * getShadowMultiplier(title));
                        int manaCost = (int) Math.max(10, Math.min(Integer.MAX_VALUE, rawCost));
                        int reserved = p.getPersistentData().m_128451_("IsekaiReservedMana");
                        // Compares against max mana minus mana already reserved by stored shadows,
                        // so each shadow permanently lowers the pool for the next capture until it
                        // is released or destroyed.
                        int availableManaCapacity = Math.max(0, MagicUtil.getMaxMana(p) - reserved);
                        if (manaCost > availableManaCapacity) {
                            MagicUtil.sendManaMsg(p, Component.m_237110_("message.mahouisekai.shadow_not_enough_max_mana", manaCost));
                        } else {
                            String mobType = ForgeRegistries.ENTITY_TYPES.getKey(died.m_6095_()).toString();
                            inventory.add(new StoredShadow(mobType, manaCost, slotCost));
                            // writeInventory also adds the new entry's mana to IsekaiReservedMana.
                            writeInventory(p, inventory);

                            ((ServerLevel) died.m_9236_()).m_8767_(ParticleTypes.f_235898_, died.m_20185_(), died.m_20186_(), died.m_20189_(), 30, 0.5, 0.5, 0.5, 0.05);
                            p.m_213846_(Component.m_237115_("message.mahouisekai.shadow_absorbed"));
                        }
                    }
                }
            }
        }

        // A shadow that dies without the recalled flag is treated as destroyed and loses one
        // stored entry of its type. Recall, release, logout and detonation set the flag first to
        // avoid this.
        if (died.getPersistentData().m_128441_("IsekaiShadowOwner") && !died.getPersistentData().m_128471_("IsekaiRecalled")) {
            UUID ownerId = died.getPersistentData().m_128342_("IsekaiShadowOwner");
            // If the owner is not found by UUID in this level, the stored entry is kept and only
            // the live entry is dropped.
            ServerPlayer owner = (ServerPlayer) died.m_9236_().m_46003_(ownerId);
            if (owner != null) {
                String typeStr = ForgeRegistries.ENTITY_TYPES.getKey(died.m_6095_()).toString();
                List<StoredShadow> inv = readInventory(owner);
                for (int i = 0; i < inv.size(); i++) {
                    if (inv.get(i).type.equals(typeStr)) {
                        inv.remove(i); writeInventory(owner, inv);
                        owner.m_213846_(Component.m_237115_("message.mahouisekai.shadow_destroyed")); break;
                    }
                }
            }
            // Runs whether or not the owner was found, so a dead shadow never stays in
            // ACTIVE_SHADOWS.
            ACTIVE_SHADOWS.removeIf(s -> s.entity.equals(died));
        }
    }

    /**
     * Highest priority so that canceled attacks stop before lower-priority listeners react to the
     * hit.
     */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent e) {
        if (e.getEntity().m_9236_().m_5776_()) return;
        LivingEntity victim = e.getEntity();
        net.minecraft.world.entity.Entity attacker = e.getSource().m_7639_();
        net.minecraft.world.entity.Entity direct = e.getSource().m_7640_();

        // An owner hitting their own shadow never damages it. While Overlord is active, hitting an
        // owned creeper detonates it as a support blast instead.
        if (attacker instanceof ServerPlayer owner && ownsShadow(victim, owner.m_20148_())) {
            e.setCanceled(true);
            if (victim instanceof Creeper creeper
                    && owner.getPersistentData().m_128451_("IsekaiShadowOverload") > 0) {
                detonateSupportCreeper(owner, creeper);
            }
            return;
        }

        // The shadow may be the credited attacker or the direct entity. The first tagged one is
        // used, with the attacker checked first.
        net.minecraft.world.entity.Entity sourceShadow = attacker != null
                && attacker.getPersistentData().m_128403_("IsekaiShadowOwner")
                ? attacker
                : direct != null && direct.getPersistentData().m_128403_("IsekaiShadowOwner")
                ? direct
                : null;
        if (sourceShadow == null) return;

        UUID ownerId = sourceShadow.getPersistentData().m_128342_("IsekaiShadowOwner");
        ServerPlayer shadowOwner = sourceShadow.m_20194_() == null
                ? null
                : sourceShadow.m_20194_().m_6846_().m_11259_(ownerId);
        // A shadow's hit is canceled against its own owner, any shadow of that owner, and allied
        // players and their shadows. The alliance check is skipped when the owner is offline.
        if ((victim instanceof ServerPlayer player && player.m_20148_().equals(ownerId))
                || ownsShadow(victim, ownerId)
                || (shadowOwner != null && isProtectedByAlliance(shadowOwner, victim))) {
            e.setCanceled(true);
        }
    }

    /**
     * Replaces an owned creeper with a custom blast. It discards the creeper as recalled, deals 8
     * damage within 4.5 blocks, and leaves a 200-tick buff cloud at the same spot.
     */
    private static void detonateSupportCreeper(ServerPlayer owner, Creeper creeper) {
        if (!(creeper.m_9236_() instanceof ServerLevel level) || !creeper.m_6084_()) return;
        double x = creeper.m_20185_();
        double y = creeper.m_20186_() + 0.25;
        double z = creeper.m_20189_();

        // Flagged before discard so onLivingDeath and onEntityJoin do not treat it as a destroyed
        // or loaded shadow.
        creeper.getPersistentData().m_128379_("IsekaiRecalled", true);
        creeper.m_146870_();
        ACTIVE_SHADOWS.removeIf(shadow -> shadow.entity.m_20148_().equals(creeper.m_20148_()));

        level.m_8767_(ParticleTypes.f_123745_, x, y, z, 70, 1.8, 0.8, 1.8, 0.12);
        level.m_8767_(ParticleTypes.f_235898_, x, y, z, 45, 1.2, 0.65, 1.2, 0.08);
        level.m_5594_(null, creeper.m_20183_(), SoundEvents.f_11913_,
                SoundSource.HOSTILE, 1.4f, 0.75f);

        double radius = 4.5;
        // A zero-size box grown by 4.5 on every axis gives a 9-block cube around the creeper, not
        // a sphere.
        AABB blast = new AABB(x, y, z, x, y, z).m_82400_(radius);
        for (LivingEntity target : level.m_45976_(LivingEntity.class, blast)) {
            // Skips the owner, the owner's shadows, entities for which owner.m_7307_ is true, and
            // alliance-protected targets.
            if (target == owner || ownsShadow(target, owner.m_20148_())
                    || owner.m_7307_(target)
                    || isProtectedByAlliance(owner, target)) continue;
            // Players are only hit when they are the entity returned by owner.m_21214_().
            if (target instanceof ServerPlayer && owner.m_21214_() != target) continue;
            target.m_6469_(level.m_269111_().m_269036_(null, owner), 8.0f);
        }

        SUPPORT_CLOUDS.add(new ShadowSupportCloud(level, owner.m_20148_(), x, y, z));
    }

    /**
     * Runs at highest priority on detonation and filters the affected-entity list for explosions
     * whose source entity is a tagged shadow.
     */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        net.minecraft.world.entity.Entity source = event.getExplosion().m_253049_();
        if (source == null || !source.getPersistentData().m_128403_("IsekaiShadowOwner")) return;

        UUID ownerId = source.getPersistentData().m_128342_("IsekaiShadowOwner");
        ServerPlayer owner = source.m_20194_() == null
                ? null
                : source.m_20194_().m_6846_().m_11259_(ownerId);
        // Removes the owner, the owner's shadows, and entities for which the online owner's
        // m_7307_ or the alliance check holds. When the owner is offline, only the first two
        // removals apply.
        event.getAffectedEntities().removeIf(candidate ->
                candidate.m_20148_().equals(ownerId)
                        || ownsShadow(candidate, ownerId)
                        || (owner != null && (owner.m_7307_(candidate)
                        || isProtectedByAlliance(owner, candidate))));
    }

    /**
     * Runs once per server tick at END. It ticks support clouds first, then drives every active
     * shadow over a copy of ACTIVE_SHADOWS, so removing entries here cannot disturb iteration.
     */
    @SubscribeEvent
    public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent e) {
        if (e.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        tickSupportClouds();
        if (ACTIVE_SHADOWS.isEmpty()) return;

        Iterator<ActiveShadow> it = new ArrayList<>(ACTIVE_SHADOWS).iterator();
        while (it.hasNext()) {
            ActiveShadow ss = it.next();
            // Dead entries are dropped without touching storage; onLivingDeath already handled
            // their inventory.
            if (!ss.entity.m_6084_()) { ACTIVE_SHADOWS.remove(ss); continue; }

            ServerPlayer owner = ss.entity.m_20194_() == null
                    ? null
                    : ss.entity.m_20194_().m_6846_().m_11259_(ss.ownerId);
            // Shadows whose owner is offline or in another level are recalled and discarded, so
            // they never act without an online owner beside them.
            if (owner == null || owner.m_9236_() != ss.entity.m_9236_()) {
                ss.entity.getPersistentData().m_128379_("IsekaiRecalled", true);
                ss.entity.m_146870_();
                ACTIVE_SHADOWS.remove(ss);
                continue;
            }

            // 1024.0 is 32 squared. Past that threshold the shadow is moved near the owner, with
            // particles at the old spot and, on success, at the new one.
            if (ss.entity.m_20280_(owner) > 1024.0) {
                ServerLevel shadowLevel = (ServerLevel) ss.entity.m_9236_();
                shadowLevel.m_8767_(ParticleTypes.f_123765_,
                        ss.entity.m_20185_(), ss.entity.m_20186_() + 1.0,
                        ss.entity.m_20189_(), 16, 0.35, 0.65, 0.35, 0.02);
                if (moveToSafeSummonPosition(ss.entity, owner)) {
                    shadowLevel.m_8767_(ParticleTypes.f_235898_,
                            ss.entity.m_20185_(), ss.entity.m_20186_() + 1.0,
                            ss.entity.m_20189_(), 16, 0.35, 0.65, 0.35, 0.02);
                }
            }

            if (ss.entity.m_9236_().m_46467_() % 5 == 0) {
                ((ServerLevel) ss.entity.m_9236_()).m_8767_(ParticleTypes.f_123765_, ss.entity.m_20185_(), ss.entity.m_20186_() + 1, ss.entity.m_20189_(), 2, 0.2, 0.5, 0.2, 0.0);
            }

            // Targeting and manual attacks run only every 10 game ticks to limit entity searches.
            if (ss.entity.m_9236_().m_46467_() % 10 == 0) {
                if (ss.entity.m_5448_() != null && !isValidTarget(owner, ss.entity, ss.entity.m_5448_(), false)) {
                    ss.entity.m_6710_(null);
                }
                // Priority follows the entity from owner.m_21214_(), then the one from
                // owner.m_21188_() unless that is a player, and is kept only if isValidTarget
                // accepts it.
                LivingEntity priorityTarget = owner.m_21214_();
                if (!isValidTarget(owner, ss.entity, priorityTarget, false)) {
                    priorityTarget = owner.m_21188_();
                    if (priorityTarget instanceof ServerPlayer) priorityTarget = null;
                }
                if (isValidTarget(owner, ss.entity, priorityTarget, false)) {
                    ss.entity.m_6710_(priorityTarget);
                } else if (ss.entity.m_5448_() == null) {
                    AABB search = ss.entity.m_20191_().m_82400_(12.0);
                    LivingEntity nearest = null;
                    double nearestDistance = Double.MAX_VALUE;
                    for (LivingEntity target : ss.entity.m_9236_()
                            .m_45976_(LivingEntity.class, search)) {
                        if (!isValidTarget(owner, ss.entity, target, true)) continue;
                        double distance = ss.entity.m_20280_(target);
                        if (distance < nearestDistance) {
                            nearest = target;
                            nearestDistance = distance;
                        }
                    }
                    if (nearest != null) ss.entity.m_6710_(nearest);
                }

                LivingEntity target = ss.entity.m_5448_();
                // Mobs that are not Enemy instances have movement, facing and hits applied here:
                // they chase the target at speed 1.15 and strike within 3.5 blocks (12.25 squared)
                // at most once per 20 ticks.
                if (!(ss.entity instanceof net.minecraft.world.entity.monster.Enemy)
                        && isValidTarget(owner, ss.entity, target, false)) {
                    ss.entity.m_21573_().m_5624_(target, 1.15);
                    ss.entity.m_21563_().m_24960_(target, 30f, 30f);

                    long nextAttack = ss.entity.getPersistentData()
                            .m_128454_("IsekaiShadowNextAttack");
                    if (ss.entity.m_20280_(target) <= 12.25
                            && ss.entity.m_9236_().m_46467_() >= nextAttack) {
                        // Base damage is 2 plus m_21233_ divided by 20, capped at 8 before
                        // Strength adds 3 per level. A value of 20 with Strength II deals 3 + 6 =
                        // 9.
                        float damage = Math.min(8.0f, 2.0f + ss.entity.m_21233_() / 20.0f);
                        MobEffectInstance strength = ss.entity.m_21124_(MobEffects.f_19600_);
                        if (strength != null) damage += 3.0f * (strength.m_19564_() + 1);
                        target.m_6469_(ss.entity.m_269291_().m_269333_(ss.entity),
                                damage);
                        ss.entity.m_6674_(net.minecraft.world.InteractionHand.MAIN_HAND);
                        ss.entity.getPersistentData().m_128356_(
                                "IsekaiShadowNextAttack", ss.entity.m_9236_().m_46467_() + 20);
                    }
                }
            }
        }
    }

    /**
     * Decrements each cloud once per tick. Particles appear every 4 ticks, and every 10 ticks
     * entities in a 9-block cube that belong to the owner side get 30-tick Regeneration II,
     * Strength II and Speed I. The 30-tick effects outlast the 10-tick interval, so the buffs stay
     * continuous while inside.
     */
    private static void tickSupportClouds() {
        Iterator<ShadowSupportCloud> iterator = SUPPORT_CLOUDS.iterator();
        while (iterator.hasNext()) {
            ShadowSupportCloud cloud = iterator.next();
            if (--cloud.ticks <= 0) {
                iterator.remove();
                continue;
            }
            if (cloud.ticks % 4 == 0) {
                cloud.level.m_8767_(ParticleTypes.f_235898_,
                        cloud.x, cloud.y + 0.15, cloud.z, 8, 2.2, 0.25, 2.2, 0.01);
            }
            if (cloud.ticks % 10 != 0) continue;
            AABB area = new AABB(cloud.x, cloud.y, cloud.z, cloud.x, cloud.y, cloud.z)
                    .m_82400_(4.5);
            for (LivingEntity target : cloud.level.m_45976_(LivingEntity.class, area)) {
                // The owner is looked up per target, so a cloud still buffs the owner's own entity
                // and shadows by UUID after the owner logs out; only the ally check needs them
                // online.
                ServerPlayer owner = cloud.level.m_7654_().m_6846_().m_11259_(cloud.ownerId);
                if (target.m_20148_().equals(cloud.ownerId)
                        || ownsShadow(target, cloud.ownerId)
                        || (owner != null && isProtectedByAlliance(owner, target))) {
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 30, 1, true, false, true)); // Regeneration II
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 30, 1, true, false, true)); // Strength II
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 30, 0, true, false, true)); // Speed I
                }
            }
        }
    }

    /**
     * Rejects null, non-alive, owner and self targets, targets in another level or beyond 32
     * blocks, the owner's side and allies, and non-Enemy targets when hostileOnly is set. Players
     * pass only if they are owner.m_21214_() and owner.m_7099_ allows them. The last word goes to
     * the shadow's own m_6779_ check.
     */
    private static boolean isValidTarget(ServerPlayer owner,
                                         net.minecraft.world.entity.Mob shadow,
                                         LivingEntity target,
                                         boolean hostileOnly) {
        if (target == null || !target.m_6084_() || target == owner || target == shadow) return false;
        if (target.m_9236_() != shadow.m_9236_()
                || shadow.m_20280_(target) > 1024.0) return false;
        if (ownsShadow(target, owner.m_20148_())
                || owner.m_7307_(target)
                || isProtectedByAlliance(owner, target)) return false;
        if (hostileOnly && !(target instanceof net.minecraft.world.entity.monster.Enemy)) return false;
        if (target instanceof ServerPlayer targetPlayer
                && (owner.m_21214_() != targetPlayer || !owner.m_7099_(targetPlayer))) return false;
        return shadow.m_6779_(target);
    }

    /**
     * Re-registers tagged shadows when they enter a level on the server, for example after their
     * chunk loads. Entities flagged as recalled are skipped.
     */
    @SubscribeEvent
    public static void onEntityJoin(net.minecraftforge.event.entity.EntityJoinLevelEvent e) {
        if (e.getLevel().m_5776_() || !(e.getEntity() instanceof net.minecraft.world.entity.Mob m)) return;
        if (m.getPersistentData().m_128403_("IsekaiShadowOwner") && !m.getPersistentData().m_128471_("IsekaiRecalled")) {
            String type = m.getPersistentData().m_128461_("IsekaiShadowType");
            // A blank stored type falls back to the entity's registry id, so summon limits still
            // count it.
            if (type.isBlank()) type = ForgeRegistries.ENTITY_TYPES.getKey(m.m_6095_()).toString();
            registerActiveShadow(m, m.getPersistentData().m_128342_("IsekaiShadowOwner"), type);
        }
    }

    /**
     * Logging out recalls and discards all of the player's active shadows, flagged so their stored
     * entries survive.
     */
    @SubscribeEvent
    public static void onPlayerLogout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) {
        UUID ownerId = e.getEntity().m_20148_();
        Iterator<ActiveShadow> iterator = ACTIVE_SHADOWS.iterator();
        while (iterator.hasNext()) {
            ActiveShadow shadow = iterator.next();
            if (!shadow.ownerId.equals(ownerId)) continue;
            shadow.entity.getPersistentData().m_128379_("IsekaiRecalled", true);
            shadow.entity.m_146870_();
            iterator.remove();
        }
    }

    /**
     * Clears the static lists on server stop, so entities from one server run are not ticked
     * during the next run in the same process.
     */
    @SubscribeEvent
    public static void onServerStopped(net.minecraftforge.event.server.ServerStoppedEvent e) {
        ACTIVE_SHADOWS.clear();
        SUPPORT_CLOUDS.clear();
    }

    /**
     * Returns 0. The only mana this class takes is the 500 drawn for Overlord in executeMode, plus
     * the max-mana reservation made when a shadow is absorbed.
     */
    @Override public int getManaCost() { return 0; }
    @Override public int getCooldownTicks() { return 20; }
    @Override public int getRequiredLevel() { return 55; }
    @Override public String getTranslationKey() { return "spell.mahouisekai.shadow_monarch"; }
    @Override public String getIconItemPath() { return "minecraft:sculk_catalyst"; }
    @Override public int getSpellWeight() { return 25; }
    @Override public boolean canEcho() { return false; }
}
