// Stand-in for Mahou Tsukai: ModItems, written from the ids the mod names.
package stepsword.mahoutsukai.item;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import stepsword.mahoutsukai.block.ModBlocks;
import stepsword.mahoutsukai.config.MTConfig;
import stepsword.mahoutsukai.item.spells.EffectSpellScroll;
import stepsword.mahoutsukai.item.spells.SpellScroll;
import stepsword.mahoutsukai.item.spells.secret.RealityMarbleSpellScroll;
import stepsword.mahoutsukai.item.spells.boundary.BoundarySpellScroll;
import stepsword.mahoutsukai.item.spells.mystic.MysticStaff.MysticStaff;
import stepsword.mahoutsukai.item.spells.mystic.SpatialDisorientation.SpatialDisorientationStaff;
import stepsword.mahoutsukai.item.spells.projection.ProximityProjection.ProximityProjectionKeys;
import stepsword.mahoutsukai.item.spells.projection.TreasuryProjection.TreasuryProjectionGauntlet;
import stepsword.mahoutsukai.item.spells.secret.FallenDownSpellScroll;
import stepsword.mahoutsukai.item.spells.secret.GandrSpellScroll;
import stepsword.mahoutsukai.potion.ModEffects;

public class ModItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "mahoutsukai");

    public static final RegistryObject<Item> powdered_iron = plain("powdered_iron", 64);
    public static final RegistryObject<Item> powdered_quartz = plain("powdered_quartz", 64);
    public static final RegistryObject<Item> powdered_emerald = plain("powdered_emerald", 64);
    public static final RegistryObject<Item> powdered_diamond = plain("powdered_diamond", 64);
    public static final RegistryObject<Item> powdered_gold = plain("powdered_gold", 64);
    public static final RegistryObject<Item> powdered_ender = plain("powdered_ender", 64);
    public static final RegistryObject<Item> powdered_eye = plain("powdered_eye", 64);
    public static final RegistryObject<Item> spell_cloth = plain("spell_cloth", 64);
    public static final RegistryObject<Item> mystic_code = plain("mystic_code", 1);
    public static final RegistryObject<Item> mystic_code_first_sorcery = plain("mystic_code_first_sorcery", 1);

    public static final RegistryObject<Item> scroll_fay_sight = ITEMS.register("scroll_fay_sight",
            () -> new EffectSpellScroll("fay_sight", 50, ModEffects.FAY_SIGHT_EYES, () -> MTConfig.FAY_SIGHT_TIME));
    public static final RegistryObject<Item> scroll_gandr = ITEMS.register("scroll_gandr", GandrSpellScroll::new);
    public static final RegistryObject<Item> scroll_fallen_down = ITEMS.register("scroll_fallen_down", FallenDownSpellScroll::new);
    public static final RegistryObject<Item> scroll_boundary_raise_enclosure = ITEMS.register("scroll_boundary_raise_enclosure",
            () -> new BoundarySpellScroll("boundary_raise_enclosure", 300, ModBlocks.boundaryRaiseEnclosure));
    public static final RegistryObject<Item> scroll_boundary_displacement = ITEMS.register("scroll_boundary_displacement",
            () -> new BoundarySpellScroll("boundary_displacement", MTConfig.DISPLACEMENT_BARRIER_MANA_COST, ModBlocks.boundaryDisplacement));
    public static final RegistryObject<Item> scroll_boundary_alarm = ITEMS.register("scroll_boundary_alarm",
            () -> new BoundarySpellScroll("boundary_alarm", MTConfig.ALARM_BARRIER_MANA_COST, ModBlocks.boundaryAlarm));
    public static final RegistryObject<Item> scroll_rho_aias = scroll("rho_aias", 200);
    public static final RegistryObject<Item> scroll_possess_entity = scroll("possess_entity", 400);
    public static final RegistryObject<Item> scroll_prediction = scroll("prediction", 600);
    public static final RegistryObject<Item> scroll_black_flame = scroll("black_flame", 1000);
    public static final RegistryObject<Item> scroll_reality_marble = ITEMS.register("scroll_reality_marble",
            () -> new RealityMarbleSpellScroll("reality_marble", 5000));
    public static final RegistryObject<Item> scroll_projection = scroll("projection", 200);
    public static final RegistryObject<Item> scroll_damage_replication = scroll("damage_replication", 600);
    public static final RegistryObject<Item> scroll_borrowed_authority = scroll("borrowed_authority", 1000);
    public static final RegistryObject<Item> scroll_mystic_eyes = scroll("mystic_eyes", 1500);
    public static final RegistryObject<Item> scroll_projectile_displacement = scroll("projectile_displacement",
            MTConfig.PROJECTILE_DISPLACEMENT_MANA_COST);
    public static final RegistryObject<Item> scroll_insight = scroll("insight", MTConfig.INSIGHT_MANA_COST);
    public static final RegistryObject<Item> scroll_strengthening = scroll("strengthening", MTConfig.STRENGTHENING_MANA_COST);
    public static final RegistryObject<Item> scroll_reversion_eyes = scroll("reversion_eyes", MTConfig.REVERSION_EYES_MANA_COST);
    public static final RegistryObject<Item> scroll_retribution = scroll("retribution", MTConfig.RETRIBUTION_MANA_PER_DIFFERENCE);
    public static final RegistryObject<Item> scroll_selective_displacement = scroll("selective_displacement",
            MTConfig.SELECTIVE_DISPLACEMENT_MANA_COST);
    public static final RegistryObject<Item> scroll_proximity_projection = scroll("proximity_projection",
            MTConfig.PROXIMITY_PROJECTION_MANA_COST);
    public static final RegistryObject<Item> mystic_staff = ITEMS.register("mystic_staff", MysticStaff::new);
    public static final RegistryObject<Item> spatial_disorientation_staff =
            ITEMS.register("spatial_disorientation_staff", SpatialDisorientationStaff::new);
    public static final RegistryObject<Item> treasury_projection_gauntlet =
            ITEMS.register("treasury_projection_gauntlet", TreasuryProjectionGauntlet::new);
    public static final RegistryObject<Item> proximity_projection_keys =
            ITEMS.register("proximity_projection_keys", ProximityProjectionKeys::new);

    private static RegistryObject<Item> plain(String name, int stackSize) {
        return ITEMS.register(name, () -> new Item(new Item.Properties().m_41487_(stackSize)));
    }

    private static RegistryObject<Item> scroll(String name, int manaCost) {
        Supplier<Item> supplier = () -> new SpellScroll(name, manaCost);
        return ITEMS.register("scroll_" + name, supplier);
    }

    public static void register(IEventBus bus) {
        ITEMS.register(bus);
    }
}
