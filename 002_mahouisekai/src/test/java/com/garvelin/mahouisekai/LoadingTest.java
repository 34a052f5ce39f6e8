package com.garvelin.mahouisekai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvelin.mahouisekai.block.IsekaiScrollMahoujin;
import com.garvelin.mahouisekai.spell.SpellRegistry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryManager;

import org.junit.jupiter.api.Test;

import stepsword.mahoutsukai.block.spells.Mahoujin;
import stepsword.mahoutsukai.block.spells.MahoujinRecipeRegistrar;
import stepsword.mahoutsukai.config.MTConfig;
import stepsword.mahoutsukai.util.UnorderedList;

/** L1: what the mod's loading leaves behind in the registries, MT's recipe table and MT's config. */
class LoadingTest extends IsekaiTestBase {
    private static ResourceLocation id(String path) {
        return new ResourceLocation("mahouisekai", path);
    }

    @Test
    void L1_modLoads() {
        // blocks, items, block entity and creative tab
        assertInstanceOf(IsekaiScrollMahoujin.class, ForgeRegistries.BLOCKS.getValue(id("mahoujin_isekai_scroll")));
        for (String item : new String[] {"seal_of_rebirth", "crushed_rebirth_crystal", "scroll_invisibility",
                "scroll_magic_echo"}) {
            assertTrue(ForgeRegistries.ITEMS.containsKey(id(item)), item);
        }
        assertNotNull(ForgeRegistries.BLOCK_ENTITY_TYPES.getValue(id("mahoujin_isekai_scroll")));
        assertNotNull(RegistryManager.ACTIVE.getRegistry(Registries.f_279569_).getValue(id("isekai_tab")));

        // packet channel
        assertEquals("16", NetworkRegistry.getChannel(id("main")).getProtocolVersion());

        // recipes in MT's registrar: all 28 set to the mod's block with cloth
        UnorderedList eyeIronIron = MahoujinRecipeRegistrar.makeRecipe(MahoujinRecipeRegistrar.POWDERED_EYE,
            MahoujinRecipeRegistrar.POWDERED_IRON, MahoujinRecipeRegistrar.POWDERED_IRON);
        assertEquals(ForgeRegistries.BLOCKS.getValue(id("mahoujin_isekai_scroll")),
            MahoujinRecipeRegistrar.recipes.get(eyeIronIron));
        assertEquals(Boolean.TRUE, MahoujinRecipeRegistrar.needsCloth.get(eyeIronIron));
        assertEquals(28, MahoujinRecipeRegistrar.recipes.values().stream()
            .filter(b -> b instanceof IsekaiScrollMahoujin).count());

        // spells registered beside the static table, counted by learn random's bound
        for (int spell : new int[] {11, 12, 33, 35, 40, 13, 60}) {
            assertTrue(SpellRegistry.hasSpell(spell), "spell " + spell);
        }
        int all = SpellRegistry.getRegisteredSpellIds().size();
        run("/isekaidebug learn random " + all);
        assertEquals(all, data().m_128465_("IsekaiSpells").length);

        // mixins: MT's config bake raises the cap, MT's school lookup answers the recipe's school
        MTConfig.bakeConfigServer();
        assertEquals(500000, MTConfig.MAX_MANA_CAP);
        assertEquals("mahoutsukai_mystic_eyes", Mahoujin.getClassOfSpell(eyeIronIron));
    }
}
