/*
 * Keeps the client's copy of the player's spell state and turns key presses into spell casts and a
 * HUD. Server data arrives through setLearnedSpells, triggerCooldown and the public playerTitle
 * field. The key handler moves currentSpellPointer through learnedSpells, the tick handler sends a
 * press packet and a release packet for the selected spell, and the overlay draws the title and
 * the selected spell's icon, name, position and remaining cooldown. SPELL_KEYS, ITEM_IDS and
 * REQUIRED_LEVELS are all indexed by spell id and have 51 entries each, for ids 0 to 50, so a new
 * spell needs an entry at the same index in every table.
 */
package com.garvelin.mahouisekai;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import org.lwjgl.glfw.GLFW;

/**
 * Runs on the mod event bus on the client only, because key mapping and overlay registration
 * events are fired there.
 */
@Mod.EventBusSubscriber(modid = "mahouisekai", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientMagicUI {

    /**
     * Default bindings are R to cast, Z to cycle forward and X to cycle back; players can rebind
     * them, and all three appear under one shared controls category.
     */
    public static final KeyMapping MAGIC_KEY = new KeyMapping("key.mahouisekai.cast_magic", GLFW.GLFW_KEY_R, "key.categories.mahouisekai");
    public static final KeyMapping SWITCH_KEY = new KeyMapping("key.mahouisekai.switch_magic", GLFW.GLFW_KEY_Z, "key.categories.mahouisekai");
    public static final KeyMapping SWITCH_BACKWARD_KEY = new KeyMapping("key.mahouisekai.switch_magic_backward", GLFW.GLFW_KEY_X, "key.categories.mahouisekai");

    /**
     * Key state seen on the previous tick; comparing it with the current state finds the moment a
     * press starts and the moment it ends.
     */
    private static boolean wasMagicKeyDown = false;
    /** The spell started by the current press, so its release names the same spell. */
    private static int castingSpellId = 0;

    /**
     * Translation key of the rank title; while it is empty the HUD draws no title line.
     */
    public static String playerTitle = ""; 
    /**
     * Spell ids the player knows, in the order they are cycled through; while it is empty the HUD
     * is hidden and casting and switching do nothing.
     */
    public static int[] learnedSpells = new int[0];
    /**
     * Index into learnedSpells, not a spell id; it must stay below learnedSpells.length, which
     * setLearnedSpells and the logout reset keep true by setting it back to 0.
     */
    public static int currentSpellPointer = 0; 
    /**
     * Game tick at which each spell id's cooldown ends; a zero entry counts as ready because the
     * current game time is never below it.
     */
    public static long[] cooldownEndTimes = new long[100]; 

    /**
     * Translation keys for spell names, indexed by spell id.
     */
    public static final String[] SPELL_KEYS = {
            "spell.mahouisekai.fay_sight", "spell.mahouisekai.gandr", "spell.mahouisekai.rho_aias", 
            "spell.mahouisekai.boundary", "spell.mahouisekai.possess_entity",
            "spell.mahouisekai.disorientation", "spell.mahouisekai.prediction", "spell.mahouisekai.mystic_staff", 
            "spell.mahouisekai.black_flame", "spell.mahouisekai.fallen_down", "spell.mahouisekai.reality_marble", 
            "spell.mahouisekai.pocket_dimension", "spell.mahouisekai.flash_step", "spell.mahouisekai.invisibility", 
            "spell.mahouisekai.lightning_strike", "spell.mahouisekai.gravity_well", "spell.mahouisekai.aether_walk", 
            "spell.mahouisekai.transposition", "spell.mahouisekai.frost_nova", "spell.mahouisekai.railgun", 
            "spell.mahouisekai.domain_expansion", "spell.mahouisekai.recall", "spell.mahouisekai.za_warudo", 
            "spell.mahouisekai.mana_link", "spell.mahouisekai.annihilation_sphere", "spell.mahouisekai.chrono_stasis", 
            "spell.mahouisekai.mana_shield", "spell.mahouisekai.blood_rage", "spell.mahouisekai.spatial_slash", 
            "spell.mahouisekai.fortune_gift", "spell.mahouisekai.vampiric_touch", "spell.mahouisekai.elemental_strike", 
            "spell.mahouisekai.spatial_shift", "spell.mahouisekai.magic_echo", "spell.mahouisekai.mana_mending", 
            "spell.mahouisekai.rejuvenation_aura", 
            "spell.mahouisekai.vector_inversion", 
            "spell.mahouisekai.enchant_silence", 
            "spell.mahouisekai.death_hallucination",
            "spell.mahouisekai.desync_slash", 
            "spell.mahouisekai.shadow_summons",
            "spell.mahouisekai.leyline_navigation",
            "spell.mahouisekai.harvest_aura",
            "spell.mahouisekai.explosion",
            "spell.mahouisekai.damage_deferral",
            "spell.mahouisekai.gravity_tax",
            "spell.mahouisekai.treasury_projection",
            "spell.mahouisekai.projection",
            "spell.mahouisekai.damage_replication", 
            "spell.mahouisekai.borrowed_authority", 
            "spell.mahouisekai.mystic_eyes"         
    };

    /**
     * Item registry ids drawn as each spell's icon, indexed by spell id; a repeated id only means
     * two spells share an icon.
     */
    public static final String[] ITEM_IDS = {
            "mahoutsukai:scroll_fay_sight", "mahoutsukai:scroll_gandr", "mahoutsukai:scroll_rho_aias", 
            "mahoutsukai:scroll_boundary_raise_enclosure", "mahoutsukai:scroll_possess_entity",
            "mahoutsukai:spatial_disorientation_staff", "mahoutsukai:scroll_prediction", "mahoutsukai:mystic_staff", 
            "mahoutsukai:scroll_black_flame", "mahoutsukai:scroll_fallen_down", "mahoutsukai:scroll_reality_marble",
            "minecraft:ender_chest", "minecraft:feather", "minecraft:phantom_membrane", 
            "minecraft:lightning_rod", "minecraft:end_crystal", "minecraft:glass",
            "minecraft:ender_pearl", "minecraft:blue_ice", "minecraft:end_rod", 
            "minecraft:nether_star", "minecraft:clock", "minecraft:recovery_compass",
            "minecraft:lead", "minecraft:coal_block", "minecraft:totem_of_undying",
            "minecraft:shield", "minecraft:redstone", "minecraft:amethyst_shard",
            "minecraft:emerald", "minecraft:ghast_tear", "minecraft:fire_charge",
            "minecraft:ender_pearl", "minecraft:echo_shard", "minecraft:iron_ingot",
            "minecraft:golden_apple", "minecraft:compass", "minecraft:grindstone",
            "minecraft:skeleton_skull", "minecraft:clock", "minecraft:sculk_sensor",
            "minecraft:amethyst_cluster", "minecraft:golden_hoe", "minecraft:tnt",
            "minecraft:paper", "minecraft:anvil", "mahoutsukai:treasury_projection_gauntlet",
            "mahoutsukai:scroll_projection",
            "mahoutsukai:scroll_damage_replication", 
            "mahoutsukai:scroll_borrowed_authority", 
            "mahoutsukai:scroll_mystic_eyes"         

    };

    // Required level per spell id; decides the HUD border colour
    private static final int[] REQUIRED_LEVELS = { 
        5, 10, 15, 20, 30, 40, 50, 60, 70, 80, 
        100, 
        10, 
        5, 
        20, 40, 50, 25, 35, 20, 60, 
        80, 30, 90, 
        45, 55, 70, 
        35, 65, 85, 
        50, 
        60, 
        15, 25, 50, 20, 30, 40, 65, 50, 75, 55, 50, 20, 60, 70,
        30, 50,
        30, 50, 60, 70
    };

    /**
     * Registering the keys makes them appear in the controls screen and lets the handlers below
     * poll them.
     */
    @SubscribeEvent
    public static void onKeyRegister(RegisterKeyMappingsEvent event) {
        event.register(MAGIC_KEY);
        event.register(SWITCH_KEY);
        event.register(SWITCH_BACKWARD_KEY); 
    }

    @SubscribeEvent
    public static void registerOverlays(RegisterGuiOverlaysEvent event) {
        // MAGIC_HUD is declared further down but is set during class initialization, so it is
        // ready before this event can call the method.
        event.registerAboveAll("magic_hud", MAGIC_HUD);
    }

    /**
     * Nested handler on the Forge bus, which carries the in-game logout, key and tick events that
     * the mod bus does not.
     */
    @Mod.EventBusSubscriber(modid = "mahouisekai", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static class ClientForgeEvents {
        
        @SubscribeEvent
        public static void onPlayerLogOut(ClientPlayerNetworkEvent.LoggingOut event) {
            // Replaces the cooldown array as well, so end times from one world's clock are never
            // compared with another world's game time.
            playerTitle = ""; learnedSpells = new int[0]; currentSpellPointer = 0; cooldownEndTimes = new long[100];
        }

        @SubscribeEvent
        public static void onKeyInput(InputEvent.Key event) {
            // Ignores keys while any screen is open, so typing in chat or a menu does not change
            // the selection.
            if (Minecraft.m_91087_().f_91080_ != null) return;
            // Each event consumes one queued click. The forward step wraps with modulo: with 3
            // spells, pointer 2 becomes 0.
            if (SWITCH_KEY.m_90859_()) {
                // Without this return, the modulo below would divide by zero and throw when no
                // spells are known.
                if (learnedSpells.length == 0) return;
                currentSpellPointer = (currentSpellPointer + 1) % learnedSpells.length;
                if (Minecraft.m_91087_().f_91074_ != null) Minecraft.m_91087_().f_91074_.m_5496_(SoundEvents.f_11713_, 1.0f, 1.2f);
            }
            if (SWITCH_BACKWARD_KEY.m_90859_()) {
                if (learnedSpells.length == 0) return;
                // Adding the length first keeps the result non-negative, because Java's % keeps
                // the sign of the left operand. With 4 spells, pointer 0 gives (0 - 1 + 4) % 4 = 3
                // instead of -1.
                currentSpellPointer = (currentSpellPointer - 1 + learnedSpells.length) % learnedSpells.length;
                // Same sound as the forward step but at pitch 1.0 instead of 1.2, so the two
                // directions sound different.
                if (Minecraft.m_91087_().f_91074_ != null) Minecraft.m_91087_().f_91074_.m_5496_(SoundEvents.f_11713_, 1.0f, 1.0f);
            }
        }

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            // Runs once per tick, in the END phase, and only while a player exists.
            if (event.phase == TickEvent.Phase.END && Minecraft.m_91087_().f_91074_ != null) {
                if (learnedSpells.length == 0) return;
                // Polls whether the key is held instead of reading clicks, because the release has
                // to be detected too.
                boolean isKeyDown = MAGIC_KEY.m_90857_();
                // The press sends true and the release sends false, so one press-and-hold produces
                // exactly one pair of packets. The release carries the spell the press started.
                if (isKeyDown && !wasMagicKeyDown) {
                    // The spell id is captured at press time. If the selection changes while the
                    // key is held, the release still names the spell that was started.
                    castingSpellId = learnedSpells[currentSpellPointer];
                    PacketHandler.INSTANCE.sendToServer(new CastSpellPacket(castingSpellId, true));
                    wasMagicKeyDown = true;
                } else if (!isKeyDown && wasMagicKeyDown) {
                    PacketHandler.INSTANCE.sendToServer(new CastSpellPacket(castingSpellId, false));
                    wasMagicKeyDown = false;
                }
            }
        }
    }

    /**
     * Resetting the pointer keeps an index from an older, longer list from pointing past the end
     * of the new one.
     */
    public static void setLearnedSpells(int[] spells) { learnedSpells = spells; currentSpellPointer = 0; }
    /**
     * Stores an absolute end tick: game time 1000 plus 200 ticks gives 1200. Nothing is stored
     * while no world is loaded.
     */
    public static void triggerCooldown(int spellId, int ticks) { if (Minecraft.m_91087_().f_91073_ != null) cooldownEndTimes[spellId] = Minecraft.m_91087_().f_91073_.m_46467_() + ticks; }

    /**
     * Runs every frame and reads only the static state above.
     */
    public static final IGuiOverlay MAGIC_HUD = (gui, guiGraphics, partialTick, width, height) -> {
        Minecraft mc = Minecraft.m_91087_();
        // Draws nothing when the GUI is hidden or no player exists.
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) return;
        if (learnedSpells.length == 0) return;

        Font font = mc.f_91062_;
        if (!playerTitle.isEmpty()) {
            String rankPrefix = I18n.m_118938_("ui.mahouisekai.rank_prefix");
            String titleTranslated = I18n.m_118938_(playerTitle);
            guiGraphics.m_280056_(font, rankPrefix + " " + titleTranslated, 10, 10, 0xFFFFFF, true);
        }

        // The pointer picks a slot, and the id in that slot indexes all three tables.
        int actualSpellId = learnedSpells[currentSpellPointer];
        int x = 10; int y = height - 25;
        int borderColor = 0xFF888888; 
        
        // Spell id 13 has its own border regardless of level. Otherwise levels of 80 or more take
        // the first colour and levels of 40 to 79 take the second. For example, id 22 needs 90 and
        // takes the first, while id 1 needs 10 and keeps the default. Ids beyond the table also
        // keep the default.
        if (actualSpellId == 13) borderColor = 0xFFAA00AA; 
        else if (actualSpellId < REQUIRED_LEVELS.length) {
            if (REQUIRED_LEVELS[actualSpellId] >= 80) borderColor = 0xFFFFFF00; 
            else if (REQUIRED_LEVELS[actualSpellId] >= 40) borderColor = 0xFFFF5555; 
        }
        
        // The outer fill uses the border colour and the inner black fill is one pixel smaller,
        // which leaves a one-pixel frame around the 16x16 icon at (x, y).
        guiGraphics.m_280509_(x - 2, y - 2, x + 18, y + 18, borderColor); 
        guiGraphics.m_280509_(x - 1, y - 1, x + 17, y + 17, 0xFF000000);   
        
        // These bounds checks make an id outside the tables draw no icon or name instead of
        // throwing.
        if (actualSpellId < ITEM_IDS.length) {
            ResourceLocation itemLoc = new ResourceLocation(ITEM_IDS[actualSpellId]);
            Item item = ForgeRegistries.ITEMS.getValue(itemLoc);
            if (item != null) guiGraphics.m_280480_(new ItemStack(item), x, y);
        }
        
        if (actualSpellId < SPELL_KEYS.length) {
            String spellName = I18n.m_118938_(SPELL_KEYS[actualSpellId]);
            String magicPrefix = I18n.m_118938_("ui.mahouisekai.magic_prefix");
            // The § codes set grey, aqua and white text. The pointer is shown 1-based, so the
            // second of five spells reads [2/5].
            String displayStr = "§7[" + (currentSpellPointer + 1) + "/" + learnedSpells.length + "] " + "§b" + magicPrefix + " " + "§f" + spellName;
            guiGraphics.m_280056_(font, displayStr, x + 25, y + 4, 0xFFFFFF, true);
        }

        long currentTime = mc.f_91073_.m_46467_();
        if (actualSpellId < cooldownEndTimes.length && currentTime < cooldownEndTimes[actualSpellId]) {
            // Divides by 20 ticks per second: an end of 1250 at time 1200 gives 50 / 20 = 2.5,
            // shown as "2.5s". Locale.US forces a decimal point whatever the system locale is.
            double secondsLeft = (cooldownEndTimes[actualSpellId] - currentTime) / 20.0;
            String cdText = String.format(Locale.US, "%.1f", secondsLeft) + "s";
            guiGraphics.m_280056_(font, cdText, x + 2, y - 12, 0xFF5555, true);
        }
    };
}
