/*
 * Registers two chat commands when Forge fires its command registration event: a toggle that mutes
 * or unmutes the mod's messages for the calling player, and an operator-only /isekaidebug tree
 * that edits magic state stored in each target player's persistent data. Every debug branch
 * resolves its targets either to the caller alone or to a player selector. It then passes that
 * collection to a private handler, which loops over the players, writes data keys, calls sync
 * helpers and reports a translated count back to the source. Spell input is resolved through
 * SpellRegistry, and title and affinity input is checked against fixed name lists before anything
 * is stored.
 */
package com.garvelin.mahouisekai.command;

import com.garvelin.mahouisekai.network.PacketHandler;
import com.garvelin.mahouisekai.spell.ISpell;
import com.garvelin.mahouisekai.spell.SpellRegistry;
import com.garvelin.mahouisekai.util.GrimoireManager;
import com.garvelin.mahouisekai.util.MagicUtil;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "mahouisekai")
public class IsekaiDebugCommand {
    /**
     * These names only feed tab suggestions for the affinity argument. The values actually
     * accepted are checked separately, in upper case, inside that command, so adding an element
     * means editing both places.
     */
    private static final String[] AFFINITIES = {"fire", "water", "earth", "air", "void"};
    // Titres attribuables via la commande settitle
    private static final String[] TITLE_NAMES = {"villager", "novice_mage", "gifted", "adventurer", "adept_mage", "mage_master", "high_mage", "archmage", "hero"};

    /**
     * The upper bound for learn random is read from the registry here, once per registration,
     * while spell name suggestions are recomputed each time they are requested.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        var dispatcher = event.getDispatcher();

        // --- COMMANDE UTILISATEUR : /mahoumessages ---
        // Permet à n'importe quel joueur de masquer ou réafficher les messages du mod
        dispatcher.register(Commands.m_82127_("mahoumessages")
                .executes(ctx -> {
                    // No permission requirement is attached, so any player can run this, and it
                    // only ever changes the caller's own flag.
                    ServerPlayer player = ctx.getSource().m_81375_();
                    // A missing key reads as false, so a player who has never used the command
                    // starts unmuted and the first call mutes.
                    boolean currentState = player.getPersistentData().m_128471_("IsekaiMessagesMuted");
                    player.getPersistentData().m_128379_("IsekaiMessagesMuted", !currentState);

                    // The test uses the state before the flip: false means the flag was just set
                    // to true, so the muted message is the one sent.
                    if (!currentState) {
                        player.m_213846_(Component.m_237115_("message.mahouisekai.messages_muted"));
                    } else {
                        player.m_213846_(Component.m_237115_("message.mahouisekai.messages_unmuted"));
                    }
                    return 1;
                }));

        // --- COMMANDES DE DEBUG (Opérateurs uniquement) ---
        dispatcher.register(
                Commands.m_82127_("isekaidebug")
                        .requires(s -> s.m_6761_(2)) 
                        
                        .then(Commands.m_82127_("affinity")
                                .then(Commands.m_82129_("element", StringArgumentType.word())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.m_82967_(AFFINITIES, b))
                                        .executes(ctx -> {
                                            // With no targets given, the player running the
                                            // command is the one changed.
                                            ServerPlayer p = ctx.getSource().m_81375_();
                                            // The root locale is used so that "Fire" and "fire"
                                            // both become "FIRE". Only one of the five upper-case
                                            // names is ever stored.
                                            String el = StringArgumentType.getString(ctx, "element").toUpperCase(Locale.ROOT);
                                            if (el.equals("FIRE") || el.equals("WATER") || el.equals("EARTH") || el.equals("AIR") || el.equals("VOID")) {
                                                p.getPersistentData().m_128359_("IsekaiAffinity", el);
                                                ctx.getSource().m_288197_(() -> Component.m_237110_("command.mahouisekai.debug.element_changed", el), false);
                                            } else {
                                                // An unknown element stores nothing, but the command
                                                // still returns 1.
                                                ctx.getSource().m_81352_(Component.m_237115_("command.mahouisekai.debug.element_allowed"));
                                            }
                                            return 1;
                                        })))

                        .then(Commands.m_82127_("restore")
                                .executes(ctx -> restoreMana(ctx.getSource(), java.util.List.of(ctx.getSource().m_81375_())))
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .executes(ctx -> restoreMana(ctx.getSource(), EntityArgument.m_91477_(ctx, "targets")))))

                        .then(Commands.m_82127_("reset")
                                .executes(ctx -> resetPlayers(ctx.getSource(), java.util.List.of(ctx.getSource().m_81375_())))
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .executes(ctx -> resetPlayers(ctx.getSource(), EntityArgument.m_91477_(ctx, "targets")))))

                        .then(Commands.m_82127_("awaken")
                                .executes(ctx -> awakenPlayers(ctx.getSource(), java.util.List.of(ctx.getSource().m_81375_()), -1, false))
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .executes(ctx -> awakenPlayers(ctx.getSource(), EntityArgument.m_91477_(ctx, "targets"), -1, false))))

                        .then(Commands.m_82127_("forceawaken")
                                .then(Commands.m_82129_("level", IntegerArgumentType.integer(1, 100))
                                        .executes(ctx -> awakenPlayers(ctx.getSource(), java.util.List.of(ctx.getSource().m_81375_()), IntegerArgumentType.getInteger(ctx, "level"), true))
                                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                .executes(ctx -> awakenPlayers(ctx.getSource(), EntityArgument.m_91477_(ctx, "targets"), IntegerArgumentType.getInteger(ctx, "level"), true)))))

                        .then(Commands.m_82127_("settitle")
                                .then(Commands.m_82129_("titleKey", StringArgumentType.word())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.m_82967_(TITLE_NAMES, b))
                                        .executes(ctx -> setTitles(ctx.getSource(), java.util.List.of(ctx.getSource().m_81375_()), StringArgumentType.getString(ctx, "titleKey")))
                                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                .executes(ctx -> setTitles(ctx.getSource(), EntityArgument.m_91477_(ctx, "targets"), StringArgumentType.getString(ctx, "titleKey"))))))

                        .then(Commands.m_82127_("learn")
                                .then(Commands.m_82127_("all")
                                        .executes(ctx -> learnAll(ctx.getSource(), java.util.List.of(ctx.getSource().m_81375_())))
                                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                .executes(ctx -> learnAll(ctx.getSource(), EntityArgument.m_91477_(ctx, "targets")))))
                                .then(Commands.m_82127_("random")
                                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, SpellRegistry.getRegisteredSpellIds().size()))
                                                .executes(ctx -> learnRandom(ctx.getSource(), java.util.List.of(ctx.getSource().m_81375_()), IntegerArgumentType.getInteger(ctx, "count")))
                                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                        .executes(ctx -> learnRandom(ctx.getSource(), EntityArgument.m_91477_(ctx, "targets"), IntegerArgumentType.getInteger(ctx, "count"))))))
                                .then(Commands.m_82129_("spell", StringArgumentType.word())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(spellCommandNames(), b))
                                        .executes(ctx -> learnSpell(ctx.getSource(), java.util.List.of(ctx.getSource().m_81375_()), StringArgumentType.getString(ctx, "spell")))
                                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                .executes(ctx -> learnSpell(ctx.getSource(), EntityArgument.m_91477_(ctx, "targets"), StringArgumentType.getString(ctx, "spell"))))))

                        .then(Commands.m_82127_("nocooldown")
                                .executes(ctx -> toggleNoCooldown(ctx.getSource(), java.util.List.of(ctx.getSource().m_81375_())))
                                .then(Commands.m_82129_("active", BoolArgumentType.bool())
                                        .executes(ctx -> setNoCooldown(ctx.getSource(), java.util.List.of(ctx.getSource().m_81375_()), BoolArgumentType.getBool(ctx, "active")))
                                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                                .executes(ctx -> setNoCooldown(ctx.getSource(), EntityArgument.m_91477_(ctx, "targets"), BoolArgumentType.getBool(ctx, "active")))))
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .executes(ctx -> toggleNoCooldown(ctx.getSource(), EntityArgument.m_91477_(ctx, "targets"))))));
    }

    /**
     * Sets each target's mana to the maximum MagicUtil reports for that player and tells each one.
     * It then reports how many players were restored, and returns that same count.
     */
    private static int restoreMana(CommandSourceStack source, java.util.Collection<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            int maxMana = MagicUtil.getMaxMana(player);
            MagicUtil.setMana(player, maxMana);
            MagicUtil.sendMsg(player, Component.m_237115_("message.mahouisekai.mana_restored_admin"));
        }

        source.m_288197_(() -> Component.m_237110_(
                "command.mahouisekai.debug.mana_restored_players",
                players.size()
        ), true);

        return players.size();
    }

    /**
     * Each target is cleared through resetPlayerMagic, and the result is the number of players
     * passed in.
     */
    private static int resetPlayers(CommandSourceStack source, java.util.Collection<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            resetPlayerMagic(player);
        }

        source.m_288197_(() -> Component.m_237110_(
                "command.mahouisekai.debug.reset",
                players.size()
        ), true);

        return players.size();
    }

    /**
     * The level is -1 for the plain awaken branches and 1 to 100 for forceawaken. The force flag
     * only picks the feedback message; the level itself decides, inside triggerAwakeningAnimation,
     * whether pending levels are stored.
     */
    private static int awakenPlayers(CommandSourceStack source, java.util.Collection<ServerPlayer> players, int level, boolean force) {
        for (ServerPlayer player : players) {
            triggerAwakeningAnimation(player, level);
        }

        if (force) {
            source.m_288197_(() -> Component.m_237110_(
                    "command.mahouisekai.debug.forceawaken",
                    level,
                    players.size()
            ), true);
        } else {
            source.m_288197_(() -> Component.m_237110_(
                    "command.mahouisekai.debug.awaken",
                    players.size()
            ), true);
        }

        return players.size();
    }

    /**
     * The title is validated once, before the loop, so an unknown key changes no player and
     * returns 0 after the failure message.
     */
    private static int setTitles(CommandSourceStack source, java.util.Collection<ServerPlayer> players, String titleKey) {
        String normalizedKey = normalizeTitleKey(titleKey);

        if (normalizedKey == null) {
            source.m_81352_(Component.m_237110_(
                    "command.mahouisekai.debug.title_unknown",
                    titleKey
            ));

            return 0;
        }

        for (ServerPlayer player : players) {
            setCustomTitle(player, normalizedKey);
        }

        // The feedback passes the full key as a translatable component, so the title name appears
        // in the reader's language.
        source.m_288197_(() -> Component.m_237110_(
                "command.mahouisekai.debug.settitle",
                Component.m_237115_(normalizedKey),
                players.size()
        ), true);

        return players.size();
    }

    /**
     * Every target gets the same complete list, sorted by id, which replaces whatever spells were
     * stored before, including ids the registry no longer knows.
     */
    private static int learnAll(CommandSourceStack source, java.util.Collection<ServerPlayer> players) {
        int[] allSpells = SpellRegistry.getRegisteredSpellIds().stream()
                .sorted()
                .mapToInt(Integer::intValue)
                .toArray();

        for (ServerPlayer player : players) {
            player.getPersistentData().m_128385_("IsekaiSpells", allSpells);
            GrimoireManager.sync(player);
        }

        source.m_288197_(() -> Component.m_237110_(
                "command.mahouisekai.debug.learnall",
                allSpells.length,
                players.size()
        ), true);

        return players.size();
    }

    /**
     * Adds one spell, given as a numeric id or a command name, to each target that lacks it. Only
     * players whose set actually grew get their stored list rewritten and are counted as changed.
     */
    private static int learnSpell(CommandSourceStack source, java.util.Collection<ServerPlayer> players, String rawSpell) {
        Integer spellId = resolveSpellId(rawSpell);

        if (spellId == null) {
            source.m_81352_(Component.m_237110_(
                    "command.mahouisekai.debug.spell_unknown",
                    rawSpell
            ));

            return 0;
        }

        int changed = 0;

        for (ServerPlayer player : players) {
            Set<Integer> known = knownSpellSet(player);

            // Example: a player has [3, 99] stored, 99 is unregistered, and spell 5 is requested.
            // knownSpellSet gives {3}, add returns true, and [3, 5] is written, so the stale 99 is
            // dropped. A player who already has 5 keeps their stored array untouched.
            if (known.add(spellId)) {
                player.getPersistentData().m_128385_(
                        "IsekaiSpells",
                        known.stream().mapToInt(Integer::intValue).toArray()
                );

                changed++;
            }

            // The grimoire is synced for every target, whether its list changed or not.
            GrimoireManager.sync(player);
        }

        // resolveSpellId only returns registered ids, so this lookup always has a spell whose
        // translation key can be shown.
        ISpell spell = SpellRegistry.getSpell(spellId);
        // The counter is copied into an effectively final local because the feedback lambda cannot
        // capture a variable that is still being changed.
        int finalChanged = changed;

        source.m_288197_(() -> Component.m_237110_(
                "command.mahouisekai.debug.learn_spell",
                Component.m_237115_(spell.getTranslationKey()),
                spellId,
                finalChanged,
                players.size()
        ), true);

        // Returns at least 1, even when every target already knew the spell.
        return Math.max(1, changed);
    }

    /**
     * Each target draws only from its own unknown spells, so players with different lists can
     * learn different spells in different amounts.
     */
    private static int learnRandom(CommandSourceStack source, java.util.Collection<ServerPlayer> players, int requestedCount) {
        int totalLearned = 0;

        for (ServerPlayer player : players) {
            Set<Integer> known = knownSpellSet(player);

            List<Integer> unknown = new ArrayList<>(SpellRegistry.getRegisteredSpellIds());
            // Example: with 10 registered spells, a player knowing 8 and a request of 5, unknown
            // holds 2 ids and toLearn is min(5, 2) = 2, so both are learned. A player who knows
            // all 10 learns 0.
            unknown.removeIf(known::contains);
            // Shuffling and then taking a prefix picks toLearn distinct spells with no repeats.
            Collections.shuffle(unknown);

            int toLearn = Math.min(requestedCount, unknown.size());

            for (int i = 0; i < toLearn; i++) {
                known.add(unknown.get(i));
            }

            totalLearned += toLearn;

            // When nothing is learned, the stored array is left exactly as it was, so any
            // unregistered ids in it survive.
            if (toLearn > 0) {
                player.getPersistentData().m_128385_(
                        "IsekaiSpells",
                        known.stream().mapToInt(Integer::intValue).toArray()
                );
            }

            GrimoireManager.sync(player);
        }

        // The feedback shows the total summed over all targets, not a per-player count, next to
        // the requested number.
        int finalTotal = totalLearned;

        source.m_288197_(() -> Component.m_237110_(
                "command.mahouisekai.debug.learn_random",
                finalTotal,
                players.size(),
                requestedCount
        ), true);

        // As in learnSpell, the command reports at least 1 even if no spell was added.
        return Math.max(1, totalLearned);
    }

    /**
     * Rebuilds the stored spell ids as an ordered set: stored order is kept, duplicates collapse
     * into one, and ids the registry does not know are skipped. Ids added later go to the end. A
     * missing key gives an empty set.
     */
    private static Set<Integer> knownSpellSet(ServerPlayer player) {
        Set<Integer> known = new LinkedHashSet<>();

        for (int spellId : player.getPersistentData().m_128465_("IsekaiSpells")) {
            if (SpellRegistry.hasSpell(spellId)) {
                known.add(spellId);
            }
        }

        return known;
    }

    /**
     * Supplies the lower-case names accepted by resolveSpellId. distinct removes a name that two
     * spells would share, and the list is sorted alphabetically.
     */
    private static List<String> spellCommandNames() {
        return SpellRegistry.getRegisteredSpellIds().stream()
                .map(SpellRegistry::getSpell)
                .map(IsekaiDebugCommand::spellCommandName)
                .distinct()
                .sorted(Comparator.naturalOrder())
                .toList();
    }

    /**
     * The text is tried as a number first and accepted only if that id is registered. Anything
     * else, including a number with no spell behind it, falls back to comparing the lower-cased
     * text with each spell's command name, and null means no match at all.
     */
    private static Integer resolveSpellId(String rawSpell) {
        try {
            int numericId = Integer.parseInt(rawSpell);

            if (SpellRegistry.hasSpell(numericId)) {
                return numericId;
            }
        } catch (NumberFormatException ignored) {
        }

        String normalized = rawSpell.toLowerCase(Locale.ROOT);

        // When two spells share a command name, the first id in the registry's iteration order
        // wins.
        for (int spellId : SpellRegistry.getRegisteredSpellIds()) {
            String commandName = spellCommandName(SpellRegistry.getSpell(spellId));

            if (commandName.equals(normalized)) {
                return spellId;
            }
        }

        return null;
    }

    /**
     * Example: the key "spell.mahouisekai.Ice_Lance" becomes "ice_lance". The prefix test is
     * case-sensitive, so a key that lacks the exact lower-case prefix is only lower-cased.
     */
    private static String spellCommandName(ISpell spell) {
        String key = spell.getTranslationKey();
        String prefix = "spell.mahouisekai.";

        if (key.startsWith(prefix)) {
            key = key.substring(prefix.length());
        }

        return key.toLowerCase(Locale.ROOT);
    }

    /**
     * Lower-casing happens before the prefix is stripped, so both "HERO" and
     * "Title.Mahouisekai.Hero" map to "title.mahouisekai.hero". Any name outside TITLE_NAMES
     * yields null.
     */
    private static String normalizeTitleKey(String raw) {
        String normalized = raw.toLowerCase(Locale.ROOT);
        if (normalized.startsWith("title.mahouisekai.")) {
            normalized = normalized.substring("title.mahouisekai.".length());
        }

        for (String allowed : TITLE_NAMES) {
            if (allowed.equals(normalized)) {
                return "title.mahouisekai." + allowed;
            }
        }

        return null;
    }

    /**
     * Each target's own flag is flipped. With two players, one on and one off, the toggle turns
     * the first off and the second on rather than setting both alike.
     */
    private static int toggleNoCooldown(CommandSourceStack source, java.util.Collection<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            boolean current = player.getPersistentData().m_128471_("IsekaiNoCooldown");
            setNoCooldownStatus(player, !current);
        }

        source.m_288197_(() -> Component.m_237110_(
                "command.mahouisekai.debug.nocooldown_toggle",
                players.size()
        ), true);

        return players.size();
    }

    /**
     * Sets the same value on every target, whatever its previous state.
     */
    private static int setNoCooldown(CommandSourceStack source, java.util.Collection<ServerPlayer> players, boolean active) {
        for (ServerPlayer player : players) {
            setNoCooldownStatus(player, active);
        }

        source.m_288197_(() -> Component.m_237110_(
                "command.mahouisekai.debug.nocooldown_set",
                active,
                players.size()
        ), true);

        return players.size();
    }

    /**
     * Only the keys named below are removed. Persistent data under any other key survives a reset,
     * including the affinity set by the affinity command and the message mute flag.
     */
    private static void resetPlayerMagic(ServerPlayer p) {
        net.minecraft.nbt.CompoundTag data = p.getPersistentData();

        data.m_128473_("IsekaiAwakened");
        data.m_128473_("IsekaiTitle");
        data.m_128473_("IsekaiTitleOrigin");
        data.m_128473_("IsekaiAscensions");
        data.m_128473_("IsekaiSpells");
        data.m_128473_("IsekaiStartLevel");
        data.m_128473_("IsekaiBonusSpellsEarned");
        data.m_128473_("IsekaiScrollPractice");
        data.m_128473_("IsekaiPracticedSpells");
        data.m_128473_("AwakeningTimer");
        data.m_128473_("IsekaiPendingLevels");
        data.m_128473_("IsekaiCommandReawakening");
        data.m_128473_("IsekaiBeamTimer");
        data.m_128473_("IsekaiNoCooldown");
        data.m_128473_("IsekaiSpellLoadout");
        data.m_128473_("IsekaiGrimoireUnlocked");
        data.m_128473_("IsekaiChronoStasis");
        data.m_128473_("IsekaiBloodRage");
        data.m_128473_("IsekaiFortuneGift");

        // The attribute may be absent, hence the null check. Only the modifier with this fixed
        // UUID is removed, and any others stay in place.
        var maxHp = p.m_21051_(Attributes.f_22276_);
        if (maxHp != null) {
            maxHp.m_22120_(java.util.UUID.fromString("BBBB0000-0000-0000-0000-000000000001"));
        }

        // The player is sent an empty title, and then the public title and grimoire syncs run. All
        // three happen after every key has been removed.
        PacketHandler.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> p),
                new PacketHandler.SyncTitlePacket("")
        );

        PacketHandler.syncPublicTitle(p);
        GrimoireManager.sync(p);
    }

    /**
     * Forces a fresh awakening even on a player who is already awakened. It replaces the spell
     * list with the result of merging practiced spells into an empty array, zeroes the bonus spell
     * count, and starts the timer.
     */
    private static void triggerAwakeningAnimation(ServerPlayer p, int forceLevels) {
        net.minecraft.nbt.CompoundTag data = p.getPersistentData();

        // Prépare un réveil propre, même si le joueur a déjà un titre/sorts.
        data.m_128473_("IsekaiAwakened");
        // Pending levels are cleared first, so a plain awaken does not keep a level left over from
        // an earlier forceawaken.
        data.m_128473_("IsekaiPendingLevels");
        // The reawakening marker is set together with the two removals above, before the spell
        // list is replaced.
        data.m_128379_("IsekaiCommandReawakening", true);
        // On conserve les sorts déjà pratiqués.
        int[] preserved = com.garvelin.mahouisekai.util.SpellPracticeManager.mergePracticedSpells(p, new int[0]);

        data.m_128385_("IsekaiSpells", preserved);
        data.m_128405_("IsekaiBonusSpellsEarned", 0);
        // The grimoire sync runs right after the new spell list and the zeroed bonus count are
        // written.
        GrimoireManager.sync(p);

        // -1 is the value the plain awaken branches pass. Any other value, which is 1 to 100 from
        // forceawaken, is stored as pending levels.
        if (forceLevels != -1) {
            data.m_128405_("IsekaiPendingLevels", forceLevels);
        }

        data.m_128405_("AwakeningTimer", 100);

        // Passing null as the excluded player lets the sound reach the awakened player too. It
        // plays at their block position with volume 0.5 and pitch 1.0.
        p.m_9236_().m_5594_(null, p.m_20183_(),
                net.minecraft.sounds.SoundEvents.f_12288_,
                net.minecraft.sounds.SoundSource.PLAYERS,
                0.5F,
                1.0F);

        p.m_213846_(Component.m_237115_("message.mahouisekai.resonance"));
    }

    /**
     * Sets the title origin to "natural" and sends the owner a title packet before the public
     * title sync runs.
     */
    private static void setCustomTitle(ServerPlayer player, String titleKey) {
        // Un titre personnalisé marque le joueur comme éveillé
        // et réinitialise ses ascensions.
        net.minecraft.nbt.CompoundTag data = player.getPersistentData();

        data.m_128379_("IsekaiAwakened", true);
        data.m_128359_("IsekaiTitle", titleKey);
        data.m_128359_("IsekaiTitleOrigin", "natural");
        data.m_128405_("IsekaiAscensions", 0);

        PacketHandler.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> player),
                new PacketHandler.SyncTitlePacket(titleKey, false, 0)
        );

        PacketHandler.syncPublicTitle(player);
    }

    /**
     * Writes the flag and tells the affected player which state it now has. The calling command
     * sends its own feedback to the command source.
     */
    private static void setNoCooldownStatus(ServerPlayer p, boolean active) {
        p.getPersistentData().m_128379_("IsekaiNoCooldown", active);
        p.m_213846_(Component.m_237115_(active
                ? "message.mahouisekai.debug.nocooldown_on"
                : "message.mahouisekai.debug.nocooldown_off"));
    }
}
