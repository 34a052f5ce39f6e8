/*
 * Runs the debug and message commands as a player who holds operator level 4 by default, then
 * checks the player's data tags, stored mana, attributes and the client's synced state.
 * suggestions asks the server's Brigadier dispatcher for tab completions at the player's current
 * permission level. allSpellsSorted gives the registry's ids in ascending order for comparison
 * with learn all. Error cases and a drop to permission level 0 check that refused commands leave
 * the data as it was.
 */
package com.garvelin.mahouisekai;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvelin.mahouisekai.client.ClientMagicUI;
import com.garvelin.mahouisekai.spell.SpellRegistry;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;

import stepsword.mahoutsukai.util.Utils;

/** C1-C8: the commands of command/IsekaiDebugCommand, then their error paths and permission gate. */
class CommandTest extends IsekaiTestBase {
    /**
     * Fixed modifier id placed on max health before a reset, so the test can look the modifier up
     * by id afterwards.
     */
    private static final UUID HEALTH_MOD = UUID.fromString("BBBB0000-0000-0000-0000-000000000001");

    private List<String> suggestions(String line) {
        CommandDispatcher<CommandSourceStack> d = game.server().m_129892_().dispatcher();
        // The source uses the player's current permission level, so completions follow the same
        // gate as the commands; the result callback ignores its arguments.
        CommandSourceStack source = new CommandSourceStack(game.server(), player, player.standinPermissionLevel, (m, e) -> { });
        // join waits on the completion future, and only the suggested texts are kept.
        return d.getCompletionSuggestions(d.parse(line, source)).join().getList().stream()
            .map(Suggestion::getText).toList();
    }

    private int[] allSpellsSorted() {
        // Ascending order matches how learn all stores IsekaiSpells, since C7 compares the arrays
        // element by element.
        return SpellRegistry.getRegisteredSpellIds().stream().sorted().mapToInt(Integer::intValue).toArray();
    }

    @Test
    void C1_mahoumessagesMutesAndUnmutes() {
        assertTrue(run("/mahoumessages").contains("Mahou Isekai messages hidden. Use /mahoumessages to show them again."));
        assertTrue(data().m_128471_("IsekaiMessagesMuted"));
        assertTrue(run("/mahoumessages").contains("Mahou Isekai messages are shown again."));
        assertFalse(data().m_128471_("IsekaiMessagesMuted"));
    }

    @Test
    void C2_affinitySetsElement() {
        // Completions are sorted here because their order is not under test.
        assertEquals(List.of("air", "earth", "fire", "void", "water"),
            suggestions("isekaidebug affinity ").stream().sorted().toList());
        run("/isekaidebug affinity Void");
        // Mixed-case Void is accepted and stored as VOID.
        assertEquals("VOID", data().m_128461_("IsekaiAffinity"));
    }

    @Test
    void C3_restoreFillsMana() {
        Utils.getPlayerMahou(player).setStoredMana(5);
        run("/isekaidebug restore");
        assertEquals(100000, mana());

        // A second player, Alex, with a maximum of 300, shows that restore fills to the target's
        // own maximum and leaves the caller's 5 untouched.
        run("join Alex");
        ServerPlayer alex = game.server().m_6846_().m_11314_().stream()
            .filter(p -> p.m_36316_().getName().equals("Alex")).findFirst().orElseThrow();
        Utils.getPlayerMahou(alex).setMaxMana(300);
        Utils.getPlayerMahou(alex).setStoredMana(0);
        Utils.getPlayerMahou(player).setStoredMana(5);
        String out = run("/isekaidebug restore Alex");
        assertEquals(300, Utils.getPlayerMahou(alex).getStoredMana());
        assertEquals(5, mana(), "only the named target");
        assertTrue(out.contains("Restored the mana of 1 player(s)."), out);
    }

    @Test
    void C4_resetClearsProgress() {
        run("/isekaidebug settitle hero", "/isekaidebug learn all", "/isekaidebug nocooldown true",
            "/isekaidebug affinity fire");
        AttributeInstance maxHp = player.m_21051_(Attributes.f_22276_);
        // Adds a -50% multiplier to max health under HEALTH_MOD so that the reset has a modifier
        // to remove.
        maxHp.m_22118_(new AttributeModifier(HEALTH_MOD, "BloodRagePenalty", -0.5,
            AttributeModifier.Operation.MULTIPLY_TOTAL));

        run("/isekaidebug reset");

        for (String key : new String[] {"IsekaiAwakened", "IsekaiTitle", "IsekaiNoCooldown", "IsekaiGrimoireUnlocked"}) {
            assertFalse(data().m_128441_(key), key);
        }
        assertEquals(0, data().m_128465_("IsekaiSpells").length);
        assertNull(maxHp.m_22111_(HEALTH_MOD));
        // Everything set above is gone except the affinity, and the client copies of the title and
        // known spells are emptied too.
        assertEquals("FIRE", data().m_128461_("IsekaiAffinity"), "affinity survives a reset");
        assertEquals("", ClientMagicUI.playerTitle);
        assertEquals(0, ClientMagicUI.getKnownSpells().length);
    }

    @Test
    void C5_awakenCompletesAfterTimer() {
        // The 40-level awakening is still running at 50 ticks and done by 110.
        run("/isekaidebug forceawaken 40", "tick 50");
        assertFalse(data().m_128471_("IsekaiAwakened"), "not before the timer ends");
        run("tick 60");
        assertTrue(data().m_128471_("IsekaiAwakened"));
        assertEquals(40, data().m_128451_("IsekaiMaxLevel"));
        assertEquals("title.mahouisekai.adventurer", data().m_128461_("IsekaiTitle"));

        data().m_128473_("IsekaiTitle");
        // Plain awaken queues no pending levels and, once its timer runs out, sets some
        // title.mahouisekai. key.
        run("/isekaidebug awaken");
        assertFalse(data().m_128441_("IsekaiPendingLevels"));
        run("tick 110");
        assertTrue(data().m_128471_("IsekaiAwakened"));
        assertTrue(data().m_128461_("IsekaiTitle").startsWith("title.mahouisekai."));
    }

    @Test
    void C6_settitleSetsTitle() {
        // Ascensions start at 3 to show that settitle clears them to 0.
        data().m_128405_("IsekaiAscensions", 3);
        // The short name ArchMage becomes the key title.mahouisekai.archmage; a full key followed
        // by a selector is accepted as well.
        run("/isekaidebug settitle ArchMage");
        assertTrue(data().m_128471_("IsekaiAwakened"));
        assertEquals("title.mahouisekai.archmage", data().m_128461_("IsekaiTitle"));
        assertEquals("natural", data().m_128461_("IsekaiTitleOrigin"));
        assertEquals(0, data().m_128451_("IsekaiAscensions"));
        assertEquals("title.mahouisekai.archmage", ClientMagicUI.playerTitle);

        run("/isekaidebug settitle title.mahouisekai.hero @s");
        assertEquals("title.mahouisekai.hero", data().m_128461_("IsekaiTitle"));
    }

    @Test
    void C7_learnAllRandomAndOne() {
        run("/isekaidebug learn all");
        assertArrayEquals(allSpellsSorted(), data().m_128465_("IsekaiSpells"));

        data().m_128473_("IsekaiSpells");
        run("/isekaidebug learn random 3");
        int[] three = data().m_128465_("IsekaiSpells");
        // Three ids with no repeats; which three is not checked.
        assertEquals(3, Arrays.stream(three).distinct().count());

        // Spells can be named by the string flash_step or by the number 40 together with a target
        // player.
        run("/isekaidebug learn flash_step", "/isekaidebug learn 40 Dev");
        int[] known = data().m_128465_("IsekaiSpells");
        assertTrue(Arrays.stream(known).anyMatch(id -> id == 12), Arrays.toString(known));
        assertTrue(Arrays.stream(known).anyMatch(id -> id == 40), Arrays.toString(known));
        assertTrue(Arrays.stream(ClientMagicUI.getKnownSpells()).anyMatch(id -> id == 12), "synced to the client");
    }

    @Test
    void C8_nocooldownTogglesAndSets() {
        assertTrue(run("/isekaidebug nocooldown").contains("No-cooldown mode is on."));
        assertTrue(data().m_128471_("IsekaiNoCooldown"));
        assertTrue(run("/isekaidebug nocooldown").contains("No-cooldown mode is off."));
        assertFalse(data().m_128471_("IsekaiNoCooldown"));
        run("/isekaidebug nocooldown true Dev");
        assertTrue(data().m_128471_("IsekaiNoCooldown"));

        // the flag lifts a running cooldown: the spell casts again at once
        loadout(13);
        // A cooldown end 10000 ticks ahead is stored by hand; with the flag on, mana still drops
        // on cast.
        data().m_128356_("IsekaiSummonCooldown_13", player.m_9236_().m_46467_() + 10000);
        int before = mana();
        run("key cast_magic");
        assertTrue(mana() < before, "cast despite the stored cooldown");
    }

    @Test
    void commandErrorsChangeNothing() {
        data().m_128359_("IsekaiAffinity", "AIR");
        assertTrue(run("/isekaidebug affinity lava").contains("Unknown element. Use fire, water, earth, air or void."));
        assertEquals("AIR", data().m_128461_("IsekaiAffinity"));

        assertTrue(run("/isekaidebug settitle king").contains("Unknown title: king"));
        assertFalse(data().m_128441_("IsekaiTitle"));
        assertFalse(data().m_128471_("IsekaiAwakened"));

        assertTrue(run("/isekaidebug learn fireball").contains("Unknown spell: fireball"));
        assertTrue(run("/isekaidebug learn 999").contains("Unknown spell: 999"));
        assertEquals(0, data().m_128465_("IsekaiSpells").length);

        // A count of 0 learns nothing and does not make the command fail the test.
        run("/isekaidebug learn random 0");
        assertEquals(0, data().m_128465_("IsekaiSpells").length);
    }

    @Test
    void debugCommandsNeedPermissionTwo() {
        Utils.getPlayerMahou(player).setStoredMana(5);
        // At level 0 the debug commands change nothing and offer no completions, while
        // /mahoumessages still works; finally restores level 4.
        player.standinPermissionLevel = 0;
        try {
            run("/isekaidebug restore", "/isekaidebug settitle hero");
            assertEquals(5, mana());
            assertFalse(data().m_128441_("IsekaiTitle"));
            assertTrue(suggestions("isekaidebug affinity ").isEmpty());
            run("/mahoumessages");
            assertTrue(data().m_128471_("IsekaiMessagesMuted"), "anyone may mute");
        } finally {
            player.standinPermissionLevel = 4;
        }
        run("/isekaidebug restore");
        assertEquals(100000, mana());
    }
}
