/*
 * Maps integer spell ids to ISpell instances in one static HashMap that is filled once, when the
 * class loads. A lookup by id returns the shared instance, so every cast of an id goes through the
 * same object, and registerSpell can add or replace an entry at any later time. Many ids map to
 * VirtualMahouSpell, which is built with the same id as its key plus a name string.
 */
package com.garvelin.mahouisekai.spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpellRegistry {
    /**
     * Keyed by spell id. The ids need not be contiguous: the static block leaves 11, 12, 33, 35
     * and 40 unassigned, and a lookup of those ids finds nothing.
     */
    private static final Map<Integer, ISpell> SPELLS = new HashMap<>();

    static {
        SPELLS.put(13, new InvisibilitySpell());
        SPELLS.put(14, new LightningStrikeSpell());
        SPELLS.put(17, new TranspositionSpell()); 
        SPELLS.put(18, new FrostNovaSpell());
        SPELLS.put(32, new SpatialShiftSpell());
        SPELLS.put(25, new ChronoStasisSpell());
        SPELLS.put(27, new BloodRageSpell());
        SPELLS.put(29, new FortuneGiftSpell());
        SPELLS.put(36, new VectorInversionSpell());
        SPELLS.put(37, new EnchantSilenceSpell());
        SPELLS.put(20, new DomainExpansionSpell());
        SPELLS.put(38, new DeathHallucinationSpell()); 
        
        SPELLS.put(41, new LeylineNavigationSpell()); 
        SPELLS.put(42, new HarvestAuraSpell());       
        SPELLS.put(43, new SelfSacrificeSpell());   
        SPELLS.put(44, new DamageDeferralSpell());
        SPELLS.put(16, new AetherWalkSpell());    
        SPELLS.put(19, new RailgunChargeSpell());
        SPELLS.put(21, new RecallSpell());
        SPELLS.put(22, new TimeStopSpell());
        SPELLS.put(23, new ManaLinkSpell());
        SPELLS.put(24, new AnnihilationSphereSpell());
        SPELLS.put(26, new ManaShieldSpell());
        SPELLS.put(30, new VampiricTouchSpell());
        SPELLS.put(34, new ManaMendingSpell());
        SPELLS.put(39, new DesyncSlashSpell());
        
        SPELLS.put(15, new GravityWellSpell());
        SPELLS.put(28, new SpatialSlashSpell());
        SPELLS.put(31, new ElementalStrikeSpell());      
        SPELLS.put(45, new GravityTaxSpell());        

        // Scroll and item spells backed by VirtualMahouSpell
        SPELLS.put(0, new VirtualMahouSpell(0, "scroll_fay_sight"));
        // Each VirtualMahouSpell gets the same number as its map key, so the id it holds agrees
        // with the id it is looked up by.
        SPELLS.put(1, new VirtualMahouSpell(1, "scroll_gandr"));
        SPELLS.put(2, new VirtualMahouSpell(2, "scroll_rho_aias"));
        SPELLS.put(3, new VirtualMahouSpell(3, "scroll_boundary_raise_enclosure"));
        SPELLS.put(4, new VirtualMahouSpell(4, "scroll_possess_entity"));
        SPELLS.put(5, new VirtualMahouSpell(5, "spatial_disorientation_staff"));
        SPELLS.put(6, new VirtualMahouSpell(6, "scroll_prediction"));
        SPELLS.put(7, new VirtualMahouSpell(7, "mystic_staff"));
        SPELLS.put(8, new VirtualMahouSpell(8, "scroll_black_flame"));
        SPELLS.put(9, new VirtualMahouSpell(9, "scroll_fallen_down"));
        SPELLS.put(10, new VirtualMahouSpell(10, "scroll_reality_marble"));
        

        SPELLS.put(46, new VirtualMahouSpell(46, "treasury_projection_gauntlet"));
        SPELLS.put(47, new VirtualMahouSpell(47, "scroll_projection"));
        SPELLS.put(48, new VirtualMahouSpell(48, "scroll_damage_replication"));
        SPELLS.put(49, new VirtualMahouSpell(49, "scroll_borrowed_authority"));
        SPELLS.put(50, new VirtualMahouSpell(50, "scroll_mystic_eyes"));
        SPELLS.put(51, new VirtualMahouSpell(51, "scroll_boundary_displacement"));
        SPELLS.put(52, new VirtualMahouSpell(52, "scroll_boundary_alarm"));
        SPELLS.put(53, new ProximityProjectionStrikeSpell());
        SPELLS.put(54, new VirtualMahouSpell(54, "scroll_projectile_displacement"));
        SPELLS.put(55, new VirtualMahouSpell(55, "scroll_insight"));
        SPELLS.put(56, new VirtualMahouSpell(56, "scroll_strengthening"));
        SPELLS.put(57, new VirtualMahouSpell(57, "scroll_reversion_eyes"));
        SPELLS.put(58, new CatalystExchangeSpell());
        SPELLS.put(59, new VirtualMahouSpell(59, "scroll_retribution"));
        SPELLS.put(60, new SelectiveDisplacementSpell());
    }

    /**
     * Overwrites any spell already stored under the id, including entries from the static block.
     */
    public static void registerSpell(int id, ISpell spell) {
        SPELLS.put(id, spell);
    }

    /**
     * Returns null for an id with no entry; a caller that cannot accept null can test hasSpell
     * first.
     */
    public static ISpell getSpell(int id) {
        return SPELLS.get(id);
    }

    public static boolean hasSpell(int id) {
        return SPELLS.containsKey(id);
    }
    
    /**
     * Returns a new list copied from the key set, so changing it leaves the registry unchanged.
     * The order follows HashMap iteration, not numeric order.
     */
    public static List<Integer> getRegisteredSpellIds() {
        return new ArrayList<>(SPELLS.keySet());
    }
}
