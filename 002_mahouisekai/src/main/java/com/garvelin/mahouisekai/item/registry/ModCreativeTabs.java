/*
 * Registers one creative tab in the mahouisekai namespace, placed after the tab from ModTabs, with
 * a rank 7 seal as its icon. The tab shows eight seal variants, then the crushed crystal, then the
 * scrolls. Entries are taken from ModItems holders inside suppliers, so they are resolved only
 * when the game builds the tab rather than when this class loads. The tab exists only after
 * register has attached the deferred register to an event bus.
 */
package com.garvelin.mahouisekai.item.registry;

import com.garvelin.mahouisekai.item.SealOfRebirthItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

import stepsword.mahoutsukai.creativetabs.ModTabs;

public class ModCreativeTabs {
    /**
     * Tabs go into the vanilla creative tab registry under this mod's namespace, the same one
     * ModItems uses.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.f_279569_, "mahouisekai");

    /**
     * withTabsBefore names the mahoutsukai tab as coming before this one, which ties the ordering
     * to that other mod's tab key.
     */
    public static final RegistryObject<CreativeModeTab> ISEKAI_TAB = CREATIVE_MODE_TABS.register("isekai_tab",
            () -> CreativeModeTab.builder()
                    .withTabsBefore(ModTabs.MAHOU_TAB.getKey())
                    .m_257737_(() -> SealOfRebirthItem.createCreativeVariant(7, ModItems.SEAL_OF_REBIRTH.get()))
                    .m_257941_(Component.m_237115_("creativetab.mahouisekai.isekai_tab"))
                    .m_257501_((parameters, output) -> {
                        // The bound of 8 covers the clamp range 0..7 exactly, giving seals from 0
                        // to 1 through 7 to 8. Raising the bound adds only more 7 to 8 copies
                        // because of the clamp.
                        for (int rank = 0; rank < 8; rank++) {
                            output.m_246342_(SealOfRebirthItem.createCreativeVariant(rank, ModItems.SEAL_OF_REBIRTH.get()));
                        }
                        // Entries appear in the order they are added here. A scroll added to
                        // ModItems but not listed here is registered but does not show in this
                        // tab.
                        output.m_246326_(ModItems.CRUSHED_REBIRTH_CRYSTAL.get());
                        // These 28 scroll entries match the 28 scroll holders in ModItems, though
                        // the order differs.
                        output.m_246326_(ModItems.SCROLL_INVISIBILITY.get());
                        output.m_246326_(ModItems.SCROLL_LIGHTNING_STRIKE.get());
                        output.m_246326_(ModItems.SCROLL_GRAVITY_WELL.get());
                        output.m_246326_(ModItems.SCROLL_FROST_NOVA.get());
                        output.m_246326_(ModItems.SCROLL_TIME_STOP.get());
                        output.m_246326_(ModItems.SCROLL_CHRONO_STASIS.get());
                        output.m_246326_(ModItems.SCROLL_BLOOD_RAGE.get());
                        output.m_246326_(ModItems.SCROLL_SPATIAL_SLASH.get());
                        output.m_246326_(ModItems.SCROLL_ELEMENTAL_STRIKE.get());
                        output.m_246326_(ModItems.SCROLL_VECTOR_INVERSION.get());
                        output.m_246326_(ModItems.SCROLL_DEATH_HALLUCINATION.get());
                        output.m_246326_(ModItems.SCROLL_HARVEST_AURA.get());
                        output.m_246326_(ModItems.SCROLL_DAMAGE_DEFERRAL.get());
                        output.m_246326_(ModItems.SCROLL_POCKET_DIMENSION.get());
                        output.m_246326_(ModItems.SCROLL_FLASH_STEP.get());
                        output.m_246326_(ModItems.SCROLL_AETHER_WALK.get());
                        output.m_246326_(ModItems.SCROLL_TRANSPOSITION.get());
                        output.m_246326_(ModItems.SCROLL_RAILGUN_CHARGE.get());
                        output.m_246326_(ModItems.SCROLL_DOMAIN_EXPANSION.get());
                        output.m_246326_(ModItems.SCROLL_MANA_LINK.get());
                        output.m_246326_(ModItems.SCROLL_SPATIAL_SHIFT.get());
                        output.m_246326_(ModItems.SCROLL_ENCHANT_SILENCE.get());
                        output.m_246326_(ModItems.SCROLL_DESYNC_SLASH.get());
                        output.m_246326_(ModItems.SCROLL_LEYLINE_NAVIGATION.get());
                        output.m_246326_(ModItems.SCROLL_GRAVITY_TAX.get());
                        output.m_246326_(ModItems.SCROLL_ANNIHILATION_SPHERE.get());
                        output.m_246326_(ModItems.SCROLL_REJUVENATION_AURA.get());
                        output.m_246326_(ModItems.SCROLL_MAGIC_ECHO.get());
                    })
                    .m_257652_());

    /**
     * Should be called with the same event bus as ModItems.register, so the item holders are
     * filled before the tab supplier asks for them.
     */
    public static void register(IEventBus eventBus) {
        CREATIVE_MODE_TABS.register(eventBus);
    }
}
