// Stand-in for Minecraft 1.20.1: Items (the vanilla items the mod names, its icon items, and the blocks' items), written from the mod's calls.
package net.minecraft.world.item;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

public class Items {
    private static final Map<String, Item> BY_ID = new LinkedHashMap<>();
    /** Stand-in only: every vanilla item created here by id ("minecraft:diamond"), for the registries and the host. */
    public static final Map<String, Item> VANILLA = Collections.unmodifiableMap(BY_ID);

    public static final Item f_41852_ = reg("air", new Item(new Item.Properties()));
    /** The rebirth ritual's catalysts: star, diamond and gold block. */
    public static final Item f_42686_ = reg("nether_star", new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42616_ = reg("diamond", new Item(new Item.Properties()));
    public static final Item f_42417_ = reg("gold_block", new Item(new Item.Properties()));

    static {
        // Items the mod names by id (spell and school icons).
        for (String path : new String[] {"amethyst_shard", "anvil", "arrow", "beacon", "chorus_fruit", "clock", "compass",
                "dragon_breath", "echo_shard", "emerald", "ender_chest", "ender_pearl", "experience_bottle", "feather",
                "ghast_tear", "golden_apple", "lead", "light_blue_stained_glass", "lightning_rod", "phantom_membrane",
                "redstone", "respawn_anchor", "sculk_catalyst", "skeleton_skull", "tnt", "totem_of_undying", "wheat",
                "wither_rose", "wheat_seeds"}) {
            reg(path, new Item(new Item.Properties()));
        }
        reg("netherite_sword", new Item(new Item.Properties().m_41503_(2031).m_41486_()));
        reg("iron_chestplate", new ArmorItem(new Item.Properties().m_41503_(240)));
        reg("diamond_chestplate", new ArmorItem(new Item.Properties().m_41503_(528)));
        reg("shield", new Item(new Item.Properties().m_41503_(336)));
        // One item per vanilla block that has none yet.
        for (String id : Blocks.VANILLA.keySet()) {
            String path = id.substring(id.indexOf(':') + 1);
            if (!BY_ID.containsKey(id) && !path.startsWith("f_") && !path.equals("water") && !path.equals("lava")
                    && !path.equals("fire")) {
                reg(path, new Item(new Item.Properties()));
            }
        }
    }

    private static Item reg(String path, Item item) {
        String id = "minecraft:" + path;
        BY_ID.put(id, item);
        ForgeRegistries.ITEMS.register(id, item);
        return item;
    }
}
