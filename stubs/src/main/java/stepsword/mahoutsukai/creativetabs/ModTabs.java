// Stand-in for Mahou Tsukai: ModTabs, written from the mod's calls.
package stepsword.mahoutsukai.creativetabs;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

import stepsword.mahoutsukai.item.ModItems;

public class ModTabs {
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.f_279569_, "mahoutsukai");

    public static final RegistryObject<CreativeModeTab> MAHOU_TAB = TABS.register("mahou_tab",
            () -> CreativeModeTab.builder()
                    .m_257737_(() -> new ItemStack(ModItems.spell_cloth.get()))
                    .m_257941_(Component.m_237115_("itemGroup.mahoutsukai"))
                    .m_257501_((parameters, output) -> ModItems.ITEMS.getEntries()
                            .forEach(item -> output.m_246326_(item.get())))
                    .m_257652_());

    public static void register(IEventBus bus) {
        TABS.register(bus);
    }
}
