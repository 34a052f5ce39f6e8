/*
 * Turns a player into an awakened caster and later re-ranks them, keeping all state in the
 * player's persistent tag under Isekai keys. prepareAwakening rolls a talent level once and parks
 * it under IsekaiPendingLevels. completeAwakening consumes that level, picks an affinity, applies
 * the level, stores title and progression counters, rolls starting spells, plays effects and syncs
 * title and grimoire to the client. completeAscension rebuilds the player at a rank's start level,
 * rerolls spells and carries over mana gained outside the level formula. checkLevelUnlocks grants
 * bonus spells as levels are gained past IsekaiStartLevel, on an interval that shrinks from 15
 * levels down to 5.
 */
package com.garvelin.mahouisekai.util;

import com.garvelin.mahouisekai.config.TitleChanceConfig;
import com.garvelin.mahouisekai.network.PacketHandler;
import com.garvelin.mahouisekai.spell.ISpell;
import com.garvelin.mahouisekai.spell.SpellRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraftforge.network.PacketDistributor;

public class AwakeningManager {
    /**
     * One generator serves every roll in the class: talent level, affinity, the spell shuffle and
     * bonus spell picks.
     */
    private static final Random RANDOM = new Random();

    /**
     * A level is rolled only when none is pending yet, so repeated calls before completion return
     * the same stored value instead of rerolling.
     */
    public static int prepareAwakening(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_("IsekaiPendingLevels")) {
            data.m_128405_("IsekaiPendingLevels", rollTalentLevel());
        }
        return data.m_128451_("IsekaiPendingLevels");
    }
    public static void completeAwakening(ServerLevel serverWorld, ServerPlayer player) {
        CompoundTag persistentData = player.getPersistentData();
        // Falls back to a fresh roll when prepareAwakening was never called; the pending key and
        // the one-shot reawakening flag are then cleared so a later awakening starts from scratch.
        int pendingLevels = persistentData.m_128441_("IsekaiPendingLevels")
                ? persistentData.m_128451_("IsekaiPendingLevels")
                : rollTalentLevel();
        persistentData.m_128473_("IsekaiPendingLevels");
        boolean commandReawakening = persistentData.m_128471_("IsekaiCommandReawakening");
        persistentData.m_128473_("IsekaiCommandReawakening");
        String classTitleKey = TitleProgression.titleForRank(TitleProgression.rankForLevel(pendingLevels));
        // Cumulative thresholds give VOID a 5% chance and FIRE, WATER, EARTH and AIR 23.75% each;
        // a roll of 0.30, for example, fails the 0.2875 test and passes the 0.525 test, giving
        // WATER.
        double roll = RANDOM.nextDouble();
        String affinity;
        if (roll < 0.05) {
            affinity = "VOID";
        } else if (roll < 0.2875) {
            affinity = "FIRE";
        } else if (roll < 0.525) {
            affinity = "WATER";
        } else if (roll < 0.7625) {
            affinity = "EARTH";
        } else {
            affinity = "AIR";
        }

        persistentData.m_128359_("IsekaiAffinity", affinity);
        player.m_6749_(pendingLevels);
        persistentData.m_128379_("IsekaiAwakened", true);
        persistentData.m_128359_("IsekaiTitle", classTitleKey);
        persistentData.m_128359_("IsekaiTitleOrigin", "natural");
        persistentData.m_128405_("IsekaiAscensions", 0);
        // Start and max level both record the level just applied and the bonus counter restarts at
        // zero; checkLevelUnlocks measures bonus progress as the gap between max and start.
        persistentData.m_128405_("IsekaiStartLevel", player.f_36078_);
        persistentData.m_128405_("IsekaiMaxLevel", player.f_36078_);
        persistentData.m_128405_("IsekaiBonusSpellsEarned", 0);

        // A command-driven reawakening rolls spells at pendingLevels itself; otherwise the
        // f_36078_ value read after the m_6749_ call is used.
        int spellRollLevel = commandReawakening ? pendingLevels : player.f_36078_;
        int[] rolledSpells = rollStartingSpells(player, spellRollLevel);
        persistentData.m_128385_("IsekaiSpells", rolledSpells);
        LightningBolt bolt = EntityType.f_20465_.m_20615_(serverWorld);
        // The bolt is spawned only when the factory returned one; the rest of the awakening does
        // not depend on it.
        if (bolt != null) {
            bolt.m_20219_(player.m_20182_());
            bolt.m_20874_(true);
            serverWorld.m_7967_(bolt);
        }
        serverWorld.m_5594_(null, player.m_20183_(),
                SoundEvents.f_12090_, SoundSource.PLAYERS, 2.0F, 0.7F);
        serverWorld.m_5594_(null, player.m_20183_(),
                SoundEvents.f_12563_, SoundSource.PLAYERS, 1.5F, 0.9F);
        MagicUtil.sendMsg(player, Component.m_237110_("message.mahouisekai.talent_assessment", pendingLevels, Component.m_237115_(classTitleKey)));
        MagicUtil.sendMsg(player, Component.m_237110_("message.mahouisekai.affinity_awakened", affinity));
        MagicUtil.sendMsg(player, Component.m_237110_("message.mahouisekai.lineage_natural",
                8));
        awardAdvancement(player, "mahouisekai:isekai_awakened");
        // A talent of 81 or more earns the hero advancement and 10 or less the loser one; 11 to 80
        // earns only isekai_awakened.
        if (pendingLevels >= 81) {
            awardAdvancement(player, "mahouisekai:hero_awakening");
        } else if (pendingLevels <= 10) {
            awardAdvancement(player, "mahouisekai:loser_awakening");
        }
        // Max mana comes from the level formula, and the same amount is also passed to
        // modifyMahou.
        int initMana = MagicUtil.calculateMaxMana(player.f_36078_);
        MagicUtil.setMaxMana(player, initMana);
        MagicUtil.modifyMahou(player, initMana);
        // Title sync is sent only after every tag is written; unlike completeAscension, which
        // sends true and the ascension count, this sends false and 0.
        PacketHandler.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> player),
                new PacketHandler.SyncTitlePacket(classTitleKey, false, 0)
        );
        PacketHandler.syncPublicTitle(player);
        GrimoireManager.sync(player);
    }
    public static void completeAscension(ServerLevel level, ServerPlayer player, int targetRank) {
        CompoundTag data = player.getPersistentData();
        // Negative stored values are floored at 0 and targetRank is clamped to 1..8, so a
        // targetRank of 12 ascends to rank 8.
        int oldMaxLevel = Math.max(0, data.m_128451_("IsekaiMaxLevel"));
        int boundedRank = Math.max(1, Math.min(8, targetRank));
        int newLevel = TitleProgression.startLevelForRank(boundedRank);
        String newTitle = TitleProgression.titleForRank(boundedRank);

        // Mana above the formula value for the old max level counts as an external bonus and is
        // carried over: a max of 500 against a formula value of 400 gives a bonus of 100, added to
        // the formula value at newLevel.
        int oldProgressionMana = MagicUtil.calculateMaxMana(oldMaxLevel);
        int externalManaBonus = Math.max(0, MagicUtil.getMaxMana(player) - oldProgressionMana);
        int newMaxMana = Math.max(0, MagicUtil.calculateMaxMana(newLevel) + externalManaBonus);
        // Current mana is read before the level is rebuilt so it can be restored afterwards,
        // capped at the new max.
        int remainingPersonalMana = MagicUtil.getMahouMana(player);

        player.m_9174_(0);
        player.m_8985_(0);
        player.m_6749_(newLevel);
        int[] newSpells = rollStartingSpells(player, newLevel);
        data.m_128359_("IsekaiTitle", newTitle);
        data.m_128359_("IsekaiTitleOrigin", "ascended");
        // A missing or negative ascension count restarts from 0, so the first ascension stores 1.
        data.m_128405_("IsekaiAscensions", Math.max(0, data.m_128451_("IsekaiAscensions")) + 1);
        data.m_128405_("IsekaiStartLevel", newLevel);
        data.m_128405_("IsekaiMaxLevel", newLevel);
        data.m_128405_("IsekaiBonusSpellsEarned", 0);
        data.m_128385_("IsekaiSpells", newSpells);
        MagicUtil.setMaxMana(player, newMaxMana);
        MagicUtil.setMana(player, Math.min(remainingPersonalMana, newMaxMana));
        PacketHandler.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> player),
                new PacketHandler.SyncTitlePacket(newTitle, true, data.m_128451_("IsekaiAscensions"))
        );
        PacketHandler.syncPublicTitle(player);
        GrimoireManager.sync(player);
        MagicUtil.sendMsg(player, Component.m_237110_("message.mahouisekai.ascension_complete", Component.m_237115_(newTitle), newLevel, newSpells.length));
        MagicUtil.sendMsg(player, Component.m_237110_("message.mahouisekai.lineage_ascended",
                8));
    }
    /**
     * Draws starting spells from the registered ones not already practiced, ranked by how close
     * their required level is to level, then merges the practiced spells back in through
     * SpellPracticeManager.
     */
    private static int[] rollStartingSpells(ServerPlayer player, int level) {
        List<Integer> availableSpells = SpellRegistry.getRegisteredSpellIds();
        // Unregistered ids are dropped first, so the comparator below can call getRequiredLevel
        // without a null check.
        availableSpells.removeIf(id -> SpellRegistry.getSpell(id) == null);
        int[] practicedSpells = SpellPracticeManager.getPracticedSpellIds(player);
        availableSpells.removeIf(id -> contains(practicedSpells, id));
        // Shuffling before the stable sort randomises order among equal keys; at level 20, spells
        // needing 18 and 22 tie on distance 2 and the one at or below level (18) sorts first,
        // while two spells both needing 18 come out in random order.
        Collections.shuffle(availableSpells, RANDOM);
        availableSpells.sort((id1, id2) -> {
            int requiredLevel1 = SpellRegistry.getSpell(id1).getRequiredLevel();
            int requiredLevel2 = SpellRegistry.getSpell(id2).getRequiredLevel();
            int proximityComparison = Integer.compare(Math.abs(requiredLevel1 - level), Math.abs(requiredLevel2 - level));
            if (proximityComparison != 0) {
                return proximityComparison;
            }
            return Integer.compare(requiredLevel1 > level ? 1 : 0, requiredLevel2 > level ? 1 : 0);
        });
        // At level 81 and above, 60% of the candidates are taken, rounded up (10 candidates give
        // 6); otherwise the per-level count applies, at least 1; either way the count is capped by
        // how many candidates remain.
        int desiredCount = level >= 81
                ? (int) Math.ceil(availableSpells.size() * 0.6)
                : Math.max(1, getSpellsCountForLevel(level));
        int actualCount = Math.min(desiredCount, availableSpells.size());
        int[] rolledSpells = new int[actualCount];
        for (int i = 0; i < actualCount; i++) {
            rolledSpells[i] = availableSpells.get(i);
        }
        return SpellPracticeManager.mergePracticedSpells(player, rolledSpells);
    }
    /**
     * Grants bonus spells one at a time until the earned counter reaches the number the levels
     * gained allow, persisting each grant at once; start 10 and max 40 give 30 levels gained and 2
     * expected bonuses, the first aimed at level 25 and the second at 39.
     */
    public static void checkLevelUnlocks(ServerPlayer player) {
        CompoundTag persistentData = player.getPersistentData();
        int maxLevel = persistentData.m_128451_("IsekaiMaxLevel");
        int startLevel = persistentData.m_128451_("IsekaiStartLevel");
        int levelsGained = Math.max(0, maxLevel - startLevel);
        int expectedBonusSpells = getExpectedBonusSpellCount(levelsGained);
        int currentBonusSpellsEarned = persistentData.m_128451_("IsekaiBonusSpellsEarned");
        
        List<Integer> allSpells = SpellRegistry.getRegisteredSpellIds();
        
        while (expectedBonusSpells > currentBonusSpellsEarned) {
            int[] currentSpells = persistentData.m_128465_("IsekaiSpells");
            // Once the player holds as many spells as are registered, the counter jumps to the
            // expected value so later calls stop looping here.
            if (currentSpells.length >= allSpells.size()) {
                persistentData.m_128405_("IsekaiBonusSpellsEarned", expectedBonusSpells);
                break;
            }

            int unlockLevel = startLevel + getLevelsRequiredForBonusCount(currentBonusSpellsEarned + 1);
            int newSpellId = findProgressionSpell(currentSpells, allSpells, unlockLevel);
            // When no candidate is found the loop ends without touching the counter, so the grant
            // is retried on a later call.
            if (newSpellId != -1) {
                int[] newSpells = new int[currentSpells.length + 1];
                System.arraycopy(currentSpells, 0, newSpells, 0, currentSpells.length);
                newSpells[currentSpells.length] = newSpellId;
                // The new spell is appended, then the whole list is reordered by spell weight.
                newSpells = sortSpellIds(newSpells);
                persistentData.m_128385_("IsekaiSpells", newSpells);
                currentBonusSpellsEarned++;
                persistentData.m_128405_("IsekaiBonusSpellsEarned", currentBonusSpellsEarned);
                ISpell newSpell = SpellRegistry.getSpell(newSpellId);
                if (newSpell != null) {
                    MagicUtil.sendMsg(player, Component.m_237110_("message.mahouisekai.spell_unlocked", Component.m_237115_(newSpell.getTranslationKey())));
                }
                // The sound depends only on the numeric id band: 14 and up, 11 to 13, or below 11.
                if (newSpellId >= 14) {
                    player.m_9236_().m_5594_(null, player.m_20183_(), net.minecraft.sounds.SoundEvents.f_12496_, net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);
                } else if (newSpellId >= 11) {
                    player.m_9236_().m_5594_(null, player.m_20183_(), net.minecraft.sounds.SoundEvents.f_12275_, net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.2F);
                } else {
                    player.m_9236_().m_5594_(null, player.m_20183_(), net.minecraft.sounds.SoundEvents.f_144243_, net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.1F);
                }
                GrimoireManager.sync(player);
            } else {
                break;
            }
        }
    }
    /**
     * Picks one spell the player lacks: with even odds it chooses at random among spells requiring
     * at most playerLevel, otherwise from the lowest tier above it; if the chosen side is empty it
     * falls back to the other side, and it returns -1 only when both are empty.
     */
    private static int findProgressionSpell(int[] currentSpells, List<Integer> allSpells, int playerLevel) {
        List<Integer> lowerOrEqual = new ArrayList<>();
        List<Integer> higher = new ArrayList<>();
        for (int spellId : allSpells) {
            ISpell spell = SpellRegistry.getSpell(spellId);
            if (spell == null) continue;

            boolean has = false;
            for (int s : currentSpells) if (s == spellId) { has = true; break; }
            if (has) continue;

            if (spell.getRequiredLevel() <= playerLevel) {
                lowerOrEqual.add(spellId);
            } else {
                higher.add(spellId);
            }
        }

        boolean chooseLower = RANDOM.nextBoolean();

        if (chooseLower && !lowerOrEqual.isEmpty()) {
            return lowerOrEqual.get(RANDOM.nextInt(lowerOrEqual.size()));
        } else if (!higher.isEmpty()) {
            return findNearestHigherSpell(higher);
        } else if (!lowerOrEqual.isEmpty()) {
            return lowerOrEqual.get(RANDOM.nextInt(lowerOrEqual.size()));
        }
        return -1;
    }

    /**
     * Finds the smallest required level in the list and picks at random among all spells that
     * share it; each id must resolve to a spell, which findProgressionSpell ensures.
     */
    private static int findNearestHigherSpell(List<Integer> higher) {
        int nearestLevel = Integer.MAX_VALUE;
        List<Integer> nearest = new ArrayList<>();

        for (int spellId : higher) {
            int requiredLevel = SpellRegistry.getSpell(spellId).getRequiredLevel();
            if (requiredLevel < nearestLevel) {
                nearestLevel = requiredLevel;
                nearest.clear();
                nearest.add(spellId);
            } else if (requiredLevel == nearestLevel) {
                nearest.add(spellId);
            }
        }

        return nearest.isEmpty() ? -1 : nearest.get(RANDOM.nextInt(nearest.size()));
    }

    private static int rollTalentLevel() {
        return TitleChanceConfig.rollTalentLevel(RANDOM);
    }

    /**
     * Levels up to 10 give 2 starting spells, 11 to 40 give 3, 41 to 70 give 4 and 71 or more give
     * 5.
     */
    public static int getSpellsCountForLevel(int level) {
        if (level >= 71) return 5;
        if (level >= 41) return 4;
        if (level >= 11) return 3;
        return 2;
    }

    /**
     * The interval shrinks by one level per bonus already earned: 15 at zero, down to a floor of 5
     * once 10 have been earned; negative input counts as zero.
     */
    public static int getLevelIntervalForNextSpell(int alreadyEarned) {
        return Math.max(5, 15 - Math.max(0, alreadyEarned));
    }

    /**
     * Sums the intervals of the first bonusCount bonuses: 1 bonus needs 15 levels, 2 need 29 and 3
     * need 42; zero or negative gives 0.
     */
    public static int getLevelsRequiredForBonusCount(int bonusCount) {
        int total = 0;
        for (int earned = 0; earned < Math.max(0, bonusCount); earned++) {
            total += getLevelIntervalForNextSpell(earned);
        }
        return total;
    }

    /**
     * Counts how many bonuses fit in levelsGained; 30 levels allow 2, since the third needs 42.
     * The 4096 bound caps the loop for very large inputs.
     */
    private static int getExpectedBonusSpellCount(int levelsGained) {
        int count = 0;
        while (count < 4096 && getLevelsRequiredForBonusCount(count + 1) <= levelsGained) {
            count++;
        }
        return count;
    }
    private static boolean contains(int[] values, int wanted) {
        for (int value : values) {
            if (value == wanted) return true;
        }
        return false;
    }
    
    /**
     * Orders ids by ascending spell weight, giving unregistered ids 999; the sort is stable, so
     * ids of equal weight keep their prior order.
     */
    static int[] sortSpellIds(int[] arr) {
        java.util.List<Integer> list = new java.util.ArrayList<>();
        for (int i : arr) list.add(i);
        list.sort((id1, id2) -> {
            ISpell spell1 = SpellRegistry.getSpell(id1);
            ISpell spell2 = SpellRegistry.getSpell(id2);
            int w1 = spell1 != null ? spell1.getSpellWeight() : 999;
            int w2 = spell2 != null ? spell2.getSpellWeight() : 999;
            return Integer.compare(w1, w2);
        });
        int[] res = new int[arr.length];
        for (int i = 0; i < list.size(); i++) {
            res[i] = list.get(i);
        }
        return res;
    }
    /**
     * Does nothing for an unknown id or when the m_8193_ check on the progress is true; otherwise
     * every criterion that m_8219_ lists is passed to m_135988_.
     */
    private static void awardAdvancement(ServerPlayer player, String advId) {
        Advancement adv = player.m_20194_().m_129889_().m_136041_(new ResourceLocation(advId));
        if (adv != null) {
            AdvancementProgress progress = player.m_8960_().m_135996_(adv);
            if (!progress.m_8193_()) {
                for (String criterion : progress.m_8219_()) {
                    player.m_8960_().m_135988_(adv, criterion);
                }
            }
        }
    }
}
