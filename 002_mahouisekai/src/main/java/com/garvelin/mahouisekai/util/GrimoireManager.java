/*
 * Keeps a player's known spells, a sticky grimoire unlock flag and the chosen spell loadout in
 * persistent tag data, and pushes them to that player's client. sync cleans the known list, sets
 * the unlock flag once enough spells are known, rebuilds the loadout, grants progress advancements
 * and sends two packets. clear and a rejected updateLoadout both end in sync. canCastFromLoadout
 * only reads the stored loadout.
 */
package com.garvelin.mahouisekai.util;

import com.garvelin.mahouisekai.network.PacketHandler;
import com.garvelin.mahouisekai.spell.SpellRegistry;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

public final class GrimoireManager {
    public static final String LOADOUT_TAG = "IsekaiSpellLoadout";
    public static final String UNLOCKED_TAG = "IsekaiGrimoireUnlocked";
    /**
     * Unlocking at 11 known spells is one more than the 10 loadout slots, so at the moment of
     * unlock the player has more spells than slots.
     */
    public static final int UNLOCK_SPELL_COUNT = 11;
    public static final int MAX_LOADOUT_SIZE = 10;

    private GrimoireManager() {
    }

    public static void sync(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        int[] known = sanitizeKnown(data.m_128465_("IsekaiSpells"));
        // Writes the cleaned list back, so unregistered and repeated ids are dropped from storage
        // as well.
        data.m_128385_("IsekaiSpells", known);
        boolean wasUnlocked = data.m_128471_(UNLOCKED_TAG);
        // Once set, the flag stays set even if the known list later shrinks. announce is true only
        // on the call that first sets it.
        boolean unlocked = wasUnlocked || known.length >= UNLOCK_SPELL_COUNT;
        boolean announce = unlocked && !wasUnlocked;
        if (unlocked) {
            data.m_128379_(UNLOCKED_TAG, true);
        }

        int[] loadout = reconcileLoadout(data, known, unlocked, wasUnlocked);
        data.m_128385_(LOADOUT_TAG, loadout);
        awardProgressAdvancements(player, known.length, unlocked);

        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new PacketHandler.SyncSpellsPacket(known));
        // The loadout packet carries the unlock state and the one-time announce flag alongside the
        // ids.
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new PacketHandler.SyncSpellLoadoutPacket(loadout, unlocked, announce));
    }

    private static void awardProgressAdvancements(ServerPlayer player, int knownSpellCount, boolean unlocked) {
        if (unlocked) {
            awardAdvancement(player, "mahouisekai:grimoire_awakened");
        }
        if (knownSpellCount >= 25) {
            awardAdvancement(player, "mahouisekai:spells_25");
        }
        if (knownSpellCount >= 50) {
            awardAdvancement(player, "mahouisekai:spells_50");
        }
    }

    public static void awardAdvancement(ServerPlayer player, String id) {
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(new ResourceLocation(id));
        // An id with no matching advancement is ignored, and a completed one is left alone, so
        // repeated syncs grant nothing twice.
        if (advancement == null) return;
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        if (progress.m_8193_()) return;
        for (String criterion : progress.m_8219_()) {
            player.m_8960_().m_135988_(advancement, criterion);
        }
    }

    /**
     * Removing both tags and then syncing rebuilds the loadout from scratch. A player who still
     * knows 11 or more spells is unlocked again at once, with announce set.
     */
    public static void clear(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.m_128473_(LOADOUT_TAG);
        data.m_128473_(UNLOCKED_TAG);
        sync(player);
    }

    public static boolean updateLoadout(ServerPlayer player, int[] requested) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128471_(UNLOCKED_TAG)) return false;
        int[] known = sanitizeKnown(data.m_128465_("IsekaiSpells"));
        int[] validated = validateRequested(requested, known);
        if (validated == null) {
            // A rejected request resends the server's state, so the client's view drops the edit.
            sync(player);
            return false;
        }
        data.m_128385_(LOADOUT_TAG, validated);
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new PacketHandler.SyncSpellLoadoutPacket(validated, true, false));
        return true;
    }

    public static boolean canCastFromLoadout(ServerPlayer player, int spellId) {
        for (int id : player.getPersistentData().m_128465_(LOADOUT_TAG)) {
            if (id == spellId) return true;
        }
        return false;
    }

    private static int[] reconcileLoadout(CompoundTag data, int[] known, boolean unlocked, boolean wasUnlocked) {
        if (known.length == 0) return new int[0];
        // Below unlock, the loadout is just the first ten known spells in stored order.
        if (!unlocked) return Arrays.copyOf(known, Math.min(known.length, MAX_LOADOUT_SIZE));

        int[] stored = data.m_128441_(LOADOUT_TAG) ? data.m_128465_(LOADOUT_TAG) : new int[0];
        Set<Integer> valid = new LinkedHashSet<>();
        for (int id : stored) {
            if (valid.size() >= MAX_LOADOUT_SIZE) break;
            if (contains(known, id)) valid.add(id);
        }

        // Stored choices survive only when the player was unlocked before this call and had a
        // stored loadout. On the unlocking call itself, the loadout resets to the first ten known
        // spells. Example: known [3,5,7], stored [9], already unlocked: 9 is unknown, so valid is
        // empty but stored is not. The branch keeps it, and the fallback below yields [3].
        if ((wasUnlocked && (!valid.isEmpty() || stored.length != 0))) {
            // Preserve player choices after unlock.
        } else {
            valid.clear();
            for (int id : known) {
                valid.add(id);
                if (valid.size() >= MAX_LOADOUT_SIZE) break;
            }
        }

        if (valid.isEmpty()) valid.add(known[0]);
        return valid.stream().mapToInt(Integer::intValue).toArray();
    }

    private static int[] validateRequested(int[] requested, int[] known) {
        // Requests are all-or-nothing: one to ten ids, each registered, known and distinct,
        // otherwise null.
        if (requested == null || requested.length < 1 || requested.length > MAX_LOADOUT_SIZE) return null;
        Set<Integer> unique = new LinkedHashSet<>();
        for (int id : requested) {
            if (!SpellRegistry.hasSpell(id) || !contains(known, id) || !unique.add(id)) return null;
        }
        return unique.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Keeps first occurrences in order and drops ids SpellRegistry lacks, so [4,9,4] with 9
     * unregistered gives [4].
     */
    private static int[] sanitizeKnown(int[] source) {
        Set<Integer> unique = new LinkedHashSet<>();
        for (int id : source) {
            if (SpellRegistry.hasSpell(id)) unique.add(id);
        }
        return unique.stream().mapToInt(Integer::intValue).toArray();
    }

    private static boolean contains(int[] values, int wanted) {
        for (int value : values) {
            if (value == wanted) return true;
        }
        return false;
    }
}
