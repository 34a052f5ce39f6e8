/*
 * Declares all the mod's items in a single deferred register under the mahouisekai namespace: the
 * seal, a plain crystal item and 28 scrolls. Each scroll is built with one of three scroll classes
 * and given a spell id plus an integer whose meaning lies in those classes. The suppliers run only
 * after register attaches ITEMS to an event bus and registration fires. ModCreativeTabs reads
 * these holders later, so calling get on any of them before then finds nothing.
 */
package com.garvelin.mahouisekai.item.registry;

import com.garvelin.mahouisekai.item.SealOfRebirthItem;
import com.garvelin.mahouisekai.item.scroll.IsekaiHoldSpellScroll;
import com.garvelin.mahouisekai.item.scroll.IsekaiReleaseSpellScroll;
import com.garvelin.mahouisekai.item.scroll.IsekaiSpellScroll;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModItems {
    /**
     * Each item's id is this namespace plus the path given below. Changing a path gives the item a
     * new id, and stacks saved under the old id no longer resolve.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "mahouisekai");

    /**
     * The constructor reference serves as the supplier, so the seal is only constructed when
     * registration runs.
     */
    public static final RegistryObject<Item> SEAL_OF_REBIRTH = ITEMS.register("seal_of_rebirth",
            SealOfRebirthItem::new);

    /**
     * A plain Item with UNCOMMON rarity and no behavior of its own.
     */
    public static final RegistryObject<Item> CRUSHED_REBIRTH_CRYSTAL = ITEMS.register("crushed_rebirth_crystal",
            () -> new Item(new Item.Properties()
                    .m_41487_(16)
                    .m_41497_(Rarity.UNCOMMON)));

    /**
     * In every scroll the spell id equals the registry path without its scroll_ prefix. The
     * integers run from 11 to 45 and no two of the 28 scrolls share one. Keep both patterns in
     * mind when adding a scroll.
     */
    public static final RegistryObject<Item> SCROLL_INVISIBILITY = ITEMS.register("scroll_invisibility",
            () -> new IsekaiSpellScroll("invisibility", 13));
    /**
     * Through SCROLL_DAMAGE_DEFERRAL below, these are the 13 scrolls built with the base
     * IsekaiSpellScroll class.
     */
    public static final RegistryObject<Item> SCROLL_LIGHTNING_STRIKE = ITEMS.register("scroll_lightning_strike",
            () -> new IsekaiSpellScroll("lightning_strike", 14));
    public static final RegistryObject<Item> SCROLL_GRAVITY_WELL = ITEMS.register("scroll_gravity_well",
            () -> new IsekaiSpellScroll("gravity_well", 15));
    public static final RegistryObject<Item> SCROLL_FROST_NOVA = ITEMS.register("scroll_frost_nova",
            () -> new IsekaiSpellScroll("frost_nova", 18));
    public static final RegistryObject<Item> SCROLL_TIME_STOP = ITEMS.register("scroll_time_stop",
            () -> new IsekaiSpellScroll("time_stop", 22));
    public static final RegistryObject<Item> SCROLL_CHRONO_STASIS = ITEMS.register("scroll_chrono_stasis",
            () -> new IsekaiSpellScroll("chrono_stasis", 25));
    public static final RegistryObject<Item> SCROLL_BLOOD_RAGE = ITEMS.register("scroll_blood_rage",
            () -> new IsekaiSpellScroll("blood_rage", 27));
    public static final RegistryObject<Item> SCROLL_SPATIAL_SLASH = ITEMS.register("scroll_spatial_slash",
            () -> new IsekaiSpellScroll("spatial_slash", 28));
    public static final RegistryObject<Item> SCROLL_ELEMENTAL_STRIKE = ITEMS.register("scroll_elemental_strike",
            () -> new IsekaiSpellScroll("elemental_strike", 31));
    public static final RegistryObject<Item> SCROLL_VECTOR_INVERSION = ITEMS.register("scroll_vector_inversion",
            () -> new IsekaiSpellScroll("vector_inversion", 36));
    public static final RegistryObject<Item> SCROLL_DEATH_HALLUCINATION = ITEMS.register("scroll_death_hallucination",
            () -> new IsekaiSpellScroll("death_hallucination", 38));
    public static final RegistryObject<Item> SCROLL_HARVEST_AURA = ITEMS.register("scroll_harvest_aura",
            () -> new IsekaiSpellScroll("harvest_aura", 42));
    public static final RegistryObject<Item> SCROLL_DAMAGE_DEFERRAL = ITEMS.register("scroll_damage_deferral",
            () -> new IsekaiSpellScroll("damage_deferral", 44));

    /**
     * Pocket dimension also uses IsekaiSpellScroll, although it sits apart from that group and has
     * the lowest number, 11.
     */
    public static final RegistryObject<Item> SCROLL_POCKET_DIMENSION = ITEMS.register("scroll_pocket_dimension",
            () -> new IsekaiSpellScroll("pocket_dimension", 11));

    /**
     * These 11 scrolls, through SCROLL_GRAVITY_TAX, use IsekaiReleaseSpellScroll. Their numbers
     * are interleaved with the other groups rather than forming a separate range.
     */
    public static final RegistryObject<Item> SCROLL_FLASH_STEP = ITEMS.register("scroll_flash_step",
            () -> new IsekaiReleaseSpellScroll("flash_step", 12));
    public static final RegistryObject<Item> SCROLL_AETHER_WALK = ITEMS.register("scroll_aether_walk",
            () -> new IsekaiReleaseSpellScroll("aether_walk", 16));
    public static final RegistryObject<Item> SCROLL_TRANSPOSITION = ITEMS.register("scroll_transposition",
            () -> new IsekaiReleaseSpellScroll("transposition", 17));
    public static final RegistryObject<Item> SCROLL_RAILGUN_CHARGE = ITEMS.register("scroll_railgun_charge",
            () -> new IsekaiReleaseSpellScroll("railgun_charge", 19));
    public static final RegistryObject<Item> SCROLL_DOMAIN_EXPANSION = ITEMS.register("scroll_domain_expansion",
            () -> new IsekaiReleaseSpellScroll("domain_expansion", 20));
    public static final RegistryObject<Item> SCROLL_MANA_LINK = ITEMS.register("scroll_mana_link",
            () -> new IsekaiReleaseSpellScroll("mana_link", 23));
    public static final RegistryObject<Item> SCROLL_SPATIAL_SHIFT = ITEMS.register("scroll_spatial_shift",
            () -> new IsekaiReleaseSpellScroll("spatial_shift", 32));
    public static final RegistryObject<Item> SCROLL_ENCHANT_SILENCE = ITEMS.register("scroll_enchant_silence",
            () -> new IsekaiReleaseSpellScroll("enchant_silence", 37));
    public static final RegistryObject<Item> SCROLL_DESYNC_SLASH = ITEMS.register("scroll_desync_slash",
            () -> new IsekaiReleaseSpellScroll("desync_slash", 39));
    public static final RegistryObject<Item> SCROLL_LEYLINE_NAVIGATION = ITEMS.register("scroll_leyline_navigation",
            () -> new IsekaiReleaseSpellScroll("leyline_navigation", 41));
    public static final RegistryObject<Item> SCROLL_GRAVITY_TAX = ITEMS.register("scroll_gravity_tax",
            () -> new IsekaiReleaseSpellScroll("gravity_tax", 45));

    /**
     * Only these two scrolls use IsekaiHoldSpellScroll, with 24 and 35.
     */
    public static final RegistryObject<Item> SCROLL_ANNIHILATION_SPHERE = ITEMS.register("scroll_annihilation_sphere",
            () -> new IsekaiHoldSpellScroll("annihilation_sphere", 24));
    public static final RegistryObject<Item> SCROLL_REJUVENATION_AURA = ITEMS.register("scroll_rejuvenation_aura",
            () -> new IsekaiHoldSpellScroll("rejuvenation_aura", 35));

    /**
     * Magic echo is a base IsekaiSpellScroll like the first group, declared last here and listed
     * last in the creative tab.
     */
    public static final RegistryObject<Item> SCROLL_MAGIC_ECHO = ITEMS.register("scroll_magic_echo",
            () -> new IsekaiSpellScroll("magic_echo", 33));

    /**
     * Must run during mod setup with the mod event bus. Otherwise none of the holders above are
     * ever filled and ModCreativeTabs cannot resolve its entries.
     */
    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
