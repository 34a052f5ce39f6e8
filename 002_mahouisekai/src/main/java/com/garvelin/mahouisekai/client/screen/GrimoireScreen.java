/*
 * Draws a scaled book screen with the player's known spells in a paged, school-filtered grid, a
 * detail page for the selected spell and a ten-slot spell hotbar, and lets the player edit that
 * hotbar by clicking, double-clicking or dragging. All drawing and hit-testing happen in a fixed
 * 512 by 256 book space: updateLayout maps it onto the screen, and localX and localY map pointer
 * positions back into it. Every hotbar edit goes through commitLoadout, which queues slide and
 * return animations, replaces the loadout list, pushes it to ClientMagicUI and sends it to the
 * server. acceptServerLoadout lets a server copy overwrite the local list and drops pending
 * animations. Hover state is rebuilt during each draw pass and read afterwards to pick a tooltip.
 */
package com.garvelin.mahouisekai.client.screen;

import com.garvelin.mahouisekai.client.ClientMagicUI;
import com.garvelin.mahouisekai.client.config.ClientPreferenceConfig;
import com.garvelin.mahouisekai.network.PacketHandler;
import com.garvelin.mahouisekai.spell.GrimoireSpellData;
import com.garvelin.mahouisekai.spell.ISpell;
import com.garvelin.mahouisekai.spell.SpellRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class GrimoireScreen extends Screen {
    private static final ResourceLocation BACKGROUND = texture("grimoire_background.png");
    private static final ResourceLocation PAPER = texture("paper_background.png");
    private static final ResourceLocation SPELL_SLOTS = texture("grimoire_spell_slot.png");
    private static final ResourceLocation SELECTION = texture("grimoire_selection.png");
    private static final ResourceLocation HOTBAR_SLOTS = texture("grimoire_hotbar_slot.png");
    private static final ResourceLocation NAVIGATION = texture("grimoire_navigation.png");
    /**
     * Size of the book space in which every coordinate in this class is expressed;
     * drawLargeTexture draws the 1024 by 512 backgrounds at half scale to fill it exactly.
     */
    private static final int BOOK_WIDTH = 512;
    private static final int BOOK_HEIGHT = 256;
    /**
     * Upper bound on the fitted scale before the user preference factor from
     * ClientPreferenceConfig is applied.
     */
    private static final float DEFAULT_INTERFACE_SCALE = 2.0F;
    private static final int GRID_COLUMNS = 8;
    private static final int GRID_ROWS = 6;
    /**
     * 48 cells per grid page; rendering, hit-testing, page navigation and gridPosition all slice
     * the spell list with this value.
     */
    private static final int PAGE_SIZE = GRID_COLUMNS * GRID_ROWS;
    private static final int GRID_X = 40;

    /**
     * Each 23-unit step leaves a 7-unit gap between 16-unit cells, so cell n sits at GRID_X + (n %
     * 8) * 23, GRID_Y + (n / 8) * 23; cell 10 is at 86, 61.
     */
    private static final int GRID_Y = 38;
    private static final int GRID_STEP_X = 23;
    private static final int GRID_STEP_Y = 23;
    /**
     * Hotbar slot i starts at 158 + 19 * i, so slot 0 is at 158 and slot 9 at 329, all on row y
     * 214.
     */
    private static final int HOTBAR_X = 158;
    private static final int HOTBAR_Y = 214;
    private static final int HOTBAR_STEP = 19;
    /**
     * Both durations are compared with differences between Util.m_137550_ readings.
     */
    private static final long DOUBLE_CLICK_MS = 300L;
    private static final long MOVE_ANIMATION_MS = 280L;

    /**
     * One animated move of a spell icon between two book-space points, with its start time and
     * length in the same units as Util.m_137550_.
     */
    private record Motion(
            int spellId,
            float fromX,
            float fromY,
            float toX,
            float toY,
            long started,
            long duration
    ) {
        /**
         * Elapsed time over duration, passed through m_14036_ with bounds 0 and 1; callers treat a
         * value of 1 or more as finished and drop the motion.
         */
        float progress(long now) {
            return Mth.m_14036_((now - started) / (float) duration, 0.0F, 1.0F);
        }
    }

    /**
     * Spell ids in hotbar order, where the list index is the hotbar slot. commitLoadout stores at
     * most ten distinct ids, while the constructor and acceptServerLoadout copy whatever ids they
     * are given.
     */
    private final List<Integer> loadout = new ArrayList<>();
    /**
     * Active slide animations keyed by spell id, so a new move for a spell replaces its old one;
     * renderHotbar removes each entry once it finishes.
     */
    private final Map<Integer, Motion> motions = new HashMap<>();

    private GrimoireSpellData.School filter = GrimoireSpellData.School.ALL;
    private int page;
    /**
     * -1 means nothing selected; any id without a registry entry makes the detail page show the
     * empty message.
     */
    private int selectedSpellId = -1;
    /**
     * Both hover fields are cleared at the start of each draw and refilled by the grid, hotbar and
     * tab passes.
     */
    private int hoveredSpellId = -1;
    private GrimoireSpellData.School hoveredSchool;

    /**
     * Press-and-drag state in book coordinates: pendingSpellId is the pressed spell, -1 when none,
     * and pendingSourceSlot is its hotbar slot, or -1 when it was pressed in the grid.
     */
    private int pendingSpellId = -1;
    private int pendingSourceSlot = -1;
    private double pressX;
    private double pressY;
    /**
     * Stays false until the pointer has moved at least 3 units from the press point, so a plain
     * click never counts as a drop.
     */
    private boolean dragging;
    private double dragX;
    private double dragY;
    /**
     * Last grid spell clicked and when, used for double-click detection; reset to -1 after a quick
     * add so a third fast click starts over.
     */
    private int lastClickedSpell = -1;
    private long lastClickTime;

    /**
     * Start times of the hotbar shake after an edit and of the rejection pulse; they begin at
     * zero, so neither effect plays until one is set.
     */
    private long hotbarImpactStart;
    private long hotbarRejectStart;
    /**
     * The single in-flight animation of a spell leaving the hotbar toward its grid cell; a newer
     * removal replaces it.
     */
    private Motion returningMotion;

    /**
     * Book-to-screen transform: a screen position equals origin plus book position times
     * interfaceScale.
     */
    private float interfaceScale = 1.0F;
    private float originX;
    private float originY;

    /**
     * Seeds the hotbar from ClientMagicUI; when that is empty the first known spell is placed in
     * it locally only, since nothing is sent to the server until commitLoadout runs.
     */
    public GrimoireScreen() {
        super(Component.m_237115_("ui.mahouisekai.grimoire.title"));

        for (final int spellId : ClientMagicUI.getSpellLoadout()) {
            loadout.add(spellId);
        }
        final int[] known = ClientMagicUI.getKnownSpells();
        if (loadout.isEmpty() && known.length > 0) {
            loadout.add(known[0]);
        }

        // Selection falls back in order: the server's selected id when non-negative, then the
        // first hotbar spell, then the first known spell, then -1.
        final int serverSelected = ClientMagicUI.getSelectedSpellId();
        selectedSpellId = serverSelected >= 0 ? serverSelected
                : !loadout.isEmpty() ? loadout.get(0) : known.length == 0 ? -1 : known[0];
    }

    /**
     * Replaces the local hotbar with the server's copy unless the two arrays already match, so an
     * echo of this screen's own update keeps its running animations.
     */
    public void acceptServerLoadout(final int[] serverLoadout) {
        final int[] local = loadout.stream().mapToInt(Integer::intValue).toArray();
        if (Arrays.equals(local, serverLoadout)) {
            return;
        }
        loadout.clear();
        for (final int spellId : serverLoadout) {
            loadout.add(spellId);
        }
        // Queued animations refer to the old slot order, so they are dropped instead of being
        // played against the new one.
        motions.clear();
        returningMotion = null;
    }

    private static ResourceLocation texture(final String name) {
        return new ResourceLocation("mahouisekai", "textures/gui/grimoire/" + name);
    }

    @Override
    protected void m_7856_() {
        updateLayout();
    }

    /**
     * Fits the book into f_96543_ by f_96544_ less an 8-unit margin, capped at 2, then applies the
     * preference factor with a floor of 0.2 and centers the result. Example: with 1000 and 600 the
     * fits are 992 / 512 = 1.9375 and 592 / 256 = 2.3125, so at factor 1 the scale is 1.9375,
     * originX is 4 and originY is 52. A factor above 1 can make the book larger than the screen,
     * which gives negative origins.
     */
    private void updateLayout() {
        final float fittingDefault = Math.min(
                DEFAULT_INTERFACE_SCALE,
                Math.min((f_96543_ - 8.0F) / BOOK_WIDTH, (f_96544_ - 8.0F) / BOOK_HEIGHT)
        );
        interfaceScale = fittingDefault * ClientPreferenceConfig.grimoireScaleFactor();
        interfaceScale = Math.max(0.2F, interfaceScale);
        originX = (f_96543_ - BOOK_WIDTH * interfaceScale) * 0.5F;
        originY = (f_96544_ - BOOK_HEIGHT * interfaceScale) * 0.5F;
    }

    @Override
    public void m_88315_(
            final GuiGraphics graphics,
            final int mouseX,
            final int mouseY,
            final float partialTick
    ) {
        m_280273_(graphics);
        // Layout is recomputed every frame, so a size change takes effect on the next draw and the
        // click handlers use the same scale and origin.
        updateLayout();

        // The pointer is converted to book space once, so every pass in renderBook compares it
        // with the same unscaled coordinates it draws at.
        final double localMouseX = (mouseX - originX) / interfaceScale;
        final double localMouseY = (mouseY - originY) / interfaceScale;
        // Cleared here so a hover from an earlier frame cannot linger after the pointer leaves.
        hoveredSpellId = -1;
        hoveredSchool = null;

        final PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(originX, originY, 0.0F);
        pose.m_85841_(interfaceScale, interfaceScale, 1.0F);

        renderBook(graphics, localMouseX, localMouseY);

        // Tooltips are drawn after the transform is popped, so they appear at the real pointer
        // position and unscaled; a spell hover wins over a tab hover, and neither shows while
        // dragging.
        pose.m_85849_();

        if (hoveredSpellId >= 0 && !dragging) {
            renderSpellTooltip(graphics, hoveredSpellId, mouseX, mouseY);
        } else if (hoveredSchool != null && !dragging) {
            graphics.m_280557_(
                    f_96547_,
                    Component.m_237115_(hoveredSchool.translationKey()),
                    mouseX,
                    mouseY
            );
        }
    }

    /**
     * Draw order matters: tab backgrounds go under the paper texture while tab icons go over it,
     * hover fields are set by the grid, tab and hotbar passes, and the dragged icon is drawn last
     * on top.
     */
    private void renderBook(
            final GuiGraphics graphics,
            final double mouseX,
            final double mouseY
    ) {
        drawLargeTexture(graphics, BACKGROUND);
        renderTabBackgrounds(graphics, mouseX, mouseY);
        drawLargeTexture(graphics, PAPER);
        renderTabIcons(graphics, mouseX, mouseY);
        renderUnlockedCount(graphics);
        renderSpellGrid(graphics, mouseX, mouseY);
        renderDetailPage(graphics);
        renderPageNavigation(graphics, mouseX, mouseY);
        renderHotbar(graphics, mouseX, mouseY);
        renderReturningSpell(graphics);
        if (dragging && pendingSpellId >= 0) {
            renderFloatingSpell(graphics, pendingSpellId, dragX, dragY);
        }
    }

    /**
     * Draws the whole 1024 by 512 source at half scale, so it fills exactly the 512 by 256 book
     * space.
     */
    private void drawLargeTexture(
            final GuiGraphics graphics,
            final ResourceLocation texture
    ) {
        final PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_85841_(0.5F, 0.5F, 1.0F);
        graphics.m_280163_(texture, 0, 0, 0.0F, 0.0F, 1024, 512, 1024, 512);
        pose.m_85849_();
    }

    /**
     * Draws one 32 by 32 cell of a sprite sheet at half scale, so every frame covers 16 by 16 book
     * units to match the 16-unit hit boxes; textureWidth and textureHeight give the sheet size
     * used to locate the cell at frameX, frameY.
     */
    private void drawFrame(
            final GuiGraphics graphics,
            final ResourceLocation texture,
            final int x,
            final int y,
            final int frameX,
            final int frameY,
            final int textureWidth,
            final int textureHeight
    ) {
        final PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x, y, 0.0F);
        pose.m_85841_(0.5F, 0.5F, 1.0F);
        graphics.m_280163_(
                texture,
                0,
                0,
                frameX,
                frameY,
                32,
                32,
                textureWidth,
                textureHeight
        );
        pose.m_85849_();
    }

    /**
     * Same cell drawing as drawFrame with a caller-chosen scale; 1.5 gives the 48-unit frame
     * behind the detail page icon.
     */
    private void drawScaledFrame(
            final GuiGraphics graphics,
            final ResourceLocation texture,
            final int x,
            final int y,
            final float scale,
            final int frameX,
            final int frameY,
            final int textureWidth,
            final int textureHeight
    ) {
        final PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x, y, 0.0F);
        pose.m_85841_(scale, scale, 1.0F);
        graphics.m_280163_(
                texture,
                0,
                0,
                frameX,
                frameY,
                32,
                32,
                textureWidth,
                textureHeight
        );
        pose.m_85849_();
    }

    /**
     * The active tab sits at x 1 and inactive tabs 6 units further right at x 7; the sheet cell is
     * 0 for an idle tab and 32 when active or hovered. The hover box moves with the tab.
     */
    private void renderTabBackgrounds(
            final GuiGraphics graphics,
            final double mouseX,
            final double mouseY
    ) {
        final GrimoireSpellData.School[] schools = GrimoireSpellData.School.values();
        for (int i = 0; i < schools.length; i++) {
            final int y = tabY(i);
            final boolean active = filter == schools[i];
            final boolean hovered = contains(mouseX, mouseY, active ? 1 : 7, y, 18, 16);
            final int x = active ? 1 : 7;
            drawFrame(graphics, NAVIGATION, x, y, !active && !hovered ? 0 : 32, 0, 128, 128);
        }
    }

    private void renderTabIcons(
            final GuiGraphics graphics,
            final double mouseX,
            final double mouseY
    ) {
        final GrimoireSpellData.School[] schools = GrimoireSpellData.School.values();
        for (int i = 0; i < schools.length; i++) {
            final int y = tabY(i);
            final boolean active = filter == schools[i];
            final int x = active ? 1 : 7;
            // Icons are laid out four per row in the navigation sheet starting at v 32, so school
            // index 5 uses the cell at 32, 64.
            final int iconX = i % 4 * 32;
            final int iconY = 32 + i / 4 * 32;
            drawFrame(graphics, NAVIGATION, x, y, iconX, iconY, 128, 128);
            if (contains(mouseX, mouseY, x, y, 18, 16)) {
                hoveredSchool = schools[i];
            }
        }
    }

    /**
     * Tabs are 20 units apart starting at y 31, so index 2 is at 71; the click handler uses the
     * same positions.
     */
    private int tabY(final int index) {
        return 31 + index * 20;
    }

    /**
     * Counts distinct known ids that the registry has, so duplicates or unregistered ids in the
     * known list do not inflate the number, and shows it against the count of registered ids.
     */
    private void renderUnlockedCount(final GuiGraphics graphics) {
        final int unlocked = (int) Arrays.stream(ClientMagicUI.getKnownSpells())
                .filter(SpellRegistry::hasSpell)
                .distinct()
                .count();
        final int total = SpellRegistry.getRegisteredSpellIds().size();
        drawCenteredNoShadow(graphics,
                Component.m_237110_("ui.mahouisekai.grimoire.unlocked_count", unlocked, total),
                133,
                23,
                0x684A30);
    }

    /**
     * Rebuilt on every call from ClientMagicUI's known list, keeping its order and skipping ids
     * the registry lacks or that do not belong to the current school filter.
     */
    private List<Integer> filteredSpells() {
        final List<Integer> result = new ArrayList<>();
        for (final int id : ClientMagicUI.getKnownSpells()) {
            if (SpellRegistry.hasSpell(id) && GrimoireSpellData.belongsTo(id, filter)) {
                result.add(id);
            }
        }
        return result;
    }

    private void renderSpellGrid(
            final GuiGraphics graphics,
            final double mouseX,
            final double mouseY
    ) {
        final List<Integer> spells = filteredSpells();
        // The page is corrected every frame because the known list or filter can shrink. Example:
        // 49 spells give maxPage (49 - 1) / 48 = 1; with none, -1 / 48 is 0 in integer division,
        // so page 0 remains.
        final int maxPage = Math.max(0, (spells.size() - 1) / PAGE_SIZE);
        page = Mth.m_14045_(page, 0, maxPage);
        final int start = page * PAGE_SIZE;
        final int end = Math.min(spells.size(), start + PAGE_SIZE);

        // Two translucent rectangles shade the grid area behind the cells.
        graphics.m_280509_(35, 32, 222, 171, 0x28674D2C);
        graphics.m_280509_(36, 33, 221, 170, 0x18FFF4D6);

        for (int listIndex = start; listIndex < end; listIndex++) {
            final int visibleIndex = listIndex - start;
            final int x = GRID_X + visibleIndex % GRID_COLUMNS * GRID_STEP_X;
            final int y = GRID_Y + visibleIndex / GRID_COLUMNS * GRID_STEP_Y;
            final int spellId = spells.get(listIndex);
            final boolean hovered = contains(mouseX, mouseY, x, y, 16, 16);
            final boolean selected = selectedSpellId == spellId;
            final boolean equipped = loadout.contains(spellId);
            final boolean isNew = ClientMagicUI.isNewGrimoireSpell(spellId);

            // Hovering a new spell marks it seen, so its glow stops from the next frame on.
            if (hovered) {
                hoveredSpellId = spellId;
                if (isNew) {
                    ClientMagicUI.markGrimoireSpellSeen(spellId);
                }
            }
            if (selected) {
                drawPulsingSelectionFrame(graphics, x, y);
            } else {
                // Cells in the slot sheet: 0 plain, 1 hovered, 3 equipped, 4 new; hover outranks
                // equipped, which outranks new, and a selected spell uses the pulsing selection
                // frame instead of any of them.
                final int state = hovered ? 1 : equipped ? 3 : isNew ? 4 : 0;
                if (state == 4) {
                    drawNewSpellGlow(graphics, x, y);
                }
                drawFrame(graphics, SPELL_SLOTS, x, y, state * 32, 0, 160, 32);
            }
            renderSpellItem(graphics, spellId, x, y, 1.0F);
        }
    }

    /**
     * Shows the selected spell's icon, name, required level, mana cost, cooldown, schools and
     * description at fixed places on the right-hand page.
     */
    private void renderDetailPage(final GuiGraphics graphics) {
        final ISpell spell = SpellRegistry.getSpell(selectedSpellId);
        if (spell == null) {
            graphics.m_280653_(
                    f_96547_,
                    Component.m_237115_("ui.mahouisekai.grimoire.empty"),
                    380,
                    110,
                    0x58452F
            );
            return;
        }

        drawScaledFrame(graphics, SELECTION, 284, 34, 1.5F, 0, 0, 32, 32);
        // Icon scale 3 turns the 16-unit item into 48 units, filling the 1.5-scaled selection
        // frame drawn just before.
        renderSpellItem(graphics, selectedSpellId, 284, 34, 3.0F);

        final Component name = cleanSpellName(spell);
        drawWrapped(graphics, name, 340, 38, 139, 0x3D2B1F, 2);

        graphics.m_280614_(
                f_96547_,
                Component.m_237110_("ui.mahouisekai.grimoire.level", spell.getRequiredLevel()),
                340,
                61,
                0x6D5235,
                false);
        graphics.m_280614_(
                f_96547_,
                Component.m_237110_("ui.mahouisekai.grimoire.mana", spell.getManaCost()),
                340,
                72,
                0x315C86,
                false);
        // A cooldown of zero or less shows the none text rather than a seconds value.
        final Component cooldown = spell.getCooldownTicks() <= 0
                ? Component.m_237115_("ui.mahouisekai.grimoire.cooldown.none")
                : Component.m_237110_(
                "ui.mahouisekai.grimoire.cooldown",
                formatSeconds(spell.getCooldownTicks()));
        graphics.m_280614_(
                f_96547_,
                cooldown,
                340,
                83,
                0x6D5235,
                false);

        // School names are translated and joined with a bullet separator; a spell in no school
        // shows a dash.
        final String schoolNames = GrimoireSpellData.schoolsFor(selectedSpellId).stream()
                .map(school -> I18n.m_118938_(school.translationKey()))
                .reduce((first, second) -> first + " • " + second)
                .orElse("—");
        drawWrapped(graphics,
                Component.m_237110_("ui.mahouisekai.grimoire.schools", schoolNames),
                284,
                98,
                194,
                0x74502D,
                2);

        graphics.m_280509_(284, 120, 478, 121, 0x55745A3A);
        // The description may take up to eight lines of 194 units before it is cut off with an
        // ellipsis.
        drawWrapped(graphics,
                Component.m_237115_(GrimoireSpellData.descriptionKey(selectedSpellId)),
                284,
                128,
                194,
                0x3D3025,
                8);
    }


    /**
     * Ticks are divided by 20; whole values print with no decimal and others with one digit in US
     * format, so the separator is a dot. Example: 40 ticks give 2 and 30 ticks give 1.5.
     */
    private String formatSeconds(final int ticks) {
        final float seconds = ticks / 20.0F;
        return seconds == Math.floor(seconds)
                ? Integer.toString((int) seconds)
                : String.format(Locale.US, "%.1f", seconds);
    }

    private void drawWrapped(
            final GuiGraphics graphics,
            final Component text,
            final int x,
            final int y,
            final int maxWidth,
            final int color,
            final int maxLines
    ) {
        final List<FormattedCharSequence> lines = f_96547_.m_92923_(text, maxWidth);
        final int visible = Math.min(lines.size(), maxLines);
        for (int i = 0; i < visible; i++) {
            final FormattedCharSequence line = lines.get(i);
            if (i == visible - 1 && lines.size() > visible) {
                graphics.m_280649_(f_96547_, line, x, y + i * 10, color, false);
                graphics.m_280056_(
                        f_96547_,
                        "…",
                        x + maxWidth - f_96547_.m_92895_("…"),
                        y + i * 10,
                        color,
                        false
                );
            } else {
                graphics.m_280649_(f_96547_, line, x, y + i * 10, color, false);
            }
        }
    }

    /**
     * The page count rounds up: 49 spells give (49 + 47) / 48 = 2, and an empty list still counts
     * as one page, so the counter reads 1/1.
     */
    private void renderPageNavigation(
            final GuiGraphics graphics,
            final double mouseX,
            final double mouseY
    ) {

        final List<Integer> spells = filteredSpells();
        final int pageCount = Math.max(1, (spells.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        final boolean leftEnabled = page > 0;
        final boolean rightEnabled = page + 1 < pageCount;
        // Arrows only show hover when they can move, and the click handler tests the same boxes at
        // 181 and 217 under the same conditions.
        final boolean leftHover = leftEnabled && contains(mouseX, mouseY, 181, 181, 16, 16);
        final boolean rightHover = rightEnabled && contains(mouseX, mouseY, 217, 181, 16, 16);

        drawFrame(graphics, NAVIGATION, 181, 181, leftHover ? 32 : 0, 96, 128, 128);
        drawFrame(graphics, NAVIGATION, 217, 181, rightHover ? 96 : 64, 96, 128, 128);
        drawCenteredNoShadow(
                graphics,
                Component.m_237113_((page + 1) + "/" + pageCount),
                207,
                185,
                0x5B432D);
    }
    private void renderHotbar(
            final GuiGraphics graphics,
            final double mouseX,
            final double mouseY
    ) {
        // The rejection glow strength falls from 1 to 0 over 560 units of time after
        // hotbarRejectStart.
        final long now = Util.m_137550_();
        final float reject = 1.0F - Mth.m_14036_((now - hotbarRejectStart) / 560.0F, 0.0F, 1.0F);

        // All ten slots are drawn even when the loadout is shorter; slots past its end use cell 0.
        for (int i = 0; i < 10; i++) {
            final int baseX = hotbarSlotX(i);
            final int shake = hotbarShake(i, now);
            final int x = baseX + shake;
            // Hover is tested at the unshaken position, so the hit box matches hotbarSlotAt while
            // the slots wobble.
            final boolean hovered = contains(mouseX, mouseY, baseX, HOTBAR_Y, 16, 16);

            if (hovered && i < loadout.size()) {
                hoveredSpellId = loadout.get(i);
            }
            final int state;
            // Cells: 2 hovered, 3 the filled slot that ClientMagicUI.currentSpellPointer points
            // at, 1 any other filled slot, 0 empty.
            if (hovered) {
                state = 2;
            } else if (i < loadout.size() && i == ClientMagicUI.currentSpellPointer) {
                state = 3;
            } else {
                state = i < loadout.size() ? 1 : 0;
            }

            if (reject > 0.0F) {
                // Alpha is 45 plus 75 times a time-varying term, scaled by the remaining reject
                // strength and shifted into the top byte to build an ARGB color.
                final int alpha = Math.round((45.0F + 75.0F * Mth.m_14154_(Mth.m_14031_(now * 0.025F))) * reject);
                graphics.m_280509_(x - 2, HOTBAR_Y - 2, x + 18, HOTBAR_Y + 18, alpha << 24 | 0xFFB31A);
            }

            drawFrame(graphics, HOTBAR_SLOTS, x, HOTBAR_Y, state * 32, 0, 128, 32);
        }

        // Equipped icons are drawn in a second pass over the slot frames; an icon with a motion is
        // placed along its path, otherwise at its own slot.
        for (int i = 0; i < loadout.size(); i++) {
            final int spellId = loadout.get(i);
            float targetX = hotbarSlotX(i);
            float targetY = HOTBAR_Y;

            final Motion motion = motions.get(spellId);
            if (motion != null) {
                final float progress = motion.progress(now);
                // A finished motion is removed on the frame it completes, and the icon is drawn at
                // its slot.
                if (progress >= 1.0F) {
                    motions.remove(spellId);
                } else {
                    // easeOutBack carries the icon slightly past its target before settling; at
                    // progress 0.5 the eased value is about 0.963.
                    final float eased = easeOutBack(progress);
                    targetX = Mth.m_14179_(eased, motion.fromX, motion.toX);
                    targetY = Mth.m_14179_(eased, motion.fromY, motion.toY);
                }
            }
            // The shake is added after the motion, so icons still sliding wobble together with the
            // slots.
            targetX += hotbarShake(i, now);

            drawFrame(graphics, SPELL_SLOTS, Math.round(targetX), Math.round(targetY), 96, 0, 160, 32);
            renderSpellItem(graphics, spellId, Math.round(targetX), Math.round(targetY), 1.0F);
        }
    }

    /**
     * Moves the spell leaving the hotbar toward its grid position with smooth easing, and clears
     * the motion once it is done.
     */
    private void renderReturningSpell(final GuiGraphics graphics) {
        if (returningMotion == null) {
            return;
        }
        final float progress = returningMotion.progress(Util.m_137550_());
        if (progress >= 1.0F) {
            returningMotion = null;
            return;
        }
        final float eased = smooth(progress);
        final int x = Math.round(Mth.m_14179_(eased, returningMotion.fromX, returningMotion.toX));
        final int y = Math.round(Mth.m_14179_(eased, returningMotion.fromY, returningMotion.toY));
        drawFrame(graphics, SELECTION, x, y, 0, 0, 32, 32);
        renderSpellItem(graphics, returningMotion.spellId, x, y, 1.0F);
    }

    /**
     * Draws the dragged icon under the pointer at z 350 so it sits over the rest of the book, with
     * a sway of 4 times m_14031_ of the time applied through Axis.f_252403_.
     */
    private void renderFloatingSpell(
            final GuiGraphics graphics,
            final int spellId,
            final double mouseX,
            final double mouseY
    ) {
        final float sway = Mth.m_14031_(Util.m_137550_() * 0.012F) * 4.0F;
        final PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_85837_(mouseX, mouseY, 350.0);
        pose.m_252781_(Axis.f_252403_.m_252977_(sway));
        // Shifting by -8 centers the 16-unit frame and icon on the pointer.
        pose.m_252880_(-8.0F, -8.0F, 0.0F);
        drawFrame(graphics, SELECTION, 0, 0, 0, 0, 32, 32);
        renderSpellItem(graphics, spellId, 0, 0, 1.0F);
        pose.m_85849_();
    }

    /**
     * Looks up the spell's icon item by its path in ForgeRegistries.ITEMS and draws it at z 120
     * above the frames; nothing is drawn when the spell or the item is missing.
     */
    private void renderSpellItem(
            final GuiGraphics graphics,
            final int spellId,
            final int x,
            final int y,
            final float scale
    ) {
        final ISpell spell = SpellRegistry.getSpell(spellId);
        if (spell == null) {
            return;
        }
        final Item item = ForgeRegistries.ITEMS.getValue(
                new ResourceLocation(spell.getIconItemPath())
        );
        if (item == null) {
            return;
        }
        final PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x, y, 120.0F);
        pose.m_85841_(scale, scale, 1.0F);
        graphics.m_280480_(new ItemStack(item), 0, 0);
        pose.m_85849_();
    }

    /**
     * The tooltip holds the cleaned spell name followed by the translated description wrapped at
     * 220 units.
     */
    private void renderSpellTooltip(
            final GuiGraphics graphics,
            final int spellId,
            final int mouseX,
            final int mouseY
    ) {
        final ISpell spell = SpellRegistry.getSpell(spellId);
        if (spell == null) {
            return;
        }
        final List<Component> tooltip = new ArrayList<>();
        tooltip.add(cleanSpellName(spell));
        tooltip.addAll(wrapTooltip(
                I18n.m_118938_(GrimoireSpellData.descriptionKey(spellId)),
                220));
        graphics.m_280677_(f_96547_, tooltip, Optional.empty(), mouseX, mouseY);
    }

    private Component cleanSpellName(final ISpell spell) {
        String translated = I18n.m_118938_(spell.getTranslationKey());
        // Strip a trailing level suffix such as "(Lv. 3)" from the translated name
        translated = translated.replaceFirst(
                "\\s*\\((?:Ур\\.|Lvl\\.?|Lv\\.?)\\s*\\d+\\)\\s*$", "");
        // Returns a literal component holding the already translated text, so it is not translated
        // again.
        return Component.m_237113_(translated);
    }

    /**
     * Greedy word wrap: words join the current line while it fits maxWidth, and a word that does
     * not fit starts a new line. A single word wider than maxWidth stays whole on its own line,
     * and empty text yields an empty list.
     */
    private List<Component> wrapTooltip(final String text, final int maxWidth) {
        final List<Component> result = new ArrayList<>();
        final StringBuilder line = new StringBuilder();
        for (final String word : text.split("\\s+")) {
            final String candidate = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && f_96547_.m_92895_(candidate) > maxWidth) {
                result.add(Component.m_237113_(line.toString()));
                line.setLength(0);
                line.append(word);
            } else {
                if (!line.isEmpty()) {
                    line.append(' ');
                }
                line.append(word);
            }
        }
        if (!line.isEmpty()) {
            result.add(Component.m_237113_(line.toString()));
        }
        return result;
    }

    /**
     * Left clicks are tested in order against tabs, page arrows, grid cells and hotbar slots, and
     * the first hit consumes the click; right clicks add a grid spell when m_96638_() is true or
     * remove a hotbar spell. Clicks that match nothing go to the superclass.
     */
    @Override
    public boolean m_6375_(
            final double mouseX,
            final double mouseY,
            final int button
    ) {
        final double x = localX(mouseX);
        final double y = localY(mouseY);
        if (button == 0) {
            final GrimoireSpellData.School[] schools = GrimoireSpellData.School.values();
            for (int i = 0; i < schools.length; i++) {
                final int tabX = filter == schools[i] ? 1 : 7;
                if (contains(x, y, tabX, tabY(i), 18, 16)) {
                    filter = schools[i];
                    // Switching school returns to the first page, since the old page may not exist
                    // in the new list.
                    page = 0;
                    playPageSound(1.0F);
                    return true;
                }
            }

            final int pageCount = Math.max(
                    1,
                    (filteredSpells().size() + PAGE_SIZE - 1) / PAGE_SIZE
            );
            if (page > 0 && contains(x, y, 181, 181, 16, 16)) {
                page--;
                playPageSound(0.9F);
                return true;
            }
            if (page + 1 < pageCount && contains(x, y, 217, 181, 16, 16)) {
                page++;
                playPageSound(1.1F);
                return true;
            }

            final SpellHit spellHit = spellAt(x, y);
            if (spellHit != null) {
                selectedSpellId = spellHit.spellId;
                ClientMagicUI.markGrimoireSpellSeen(spellHit.spellId);
                // With m_96638_() true a single click adds the spell straight away instead of
                // arming a drag.
                if (m_96638_()) {
                    quickAdd(spellHit.spellId, x, y);
                    lastClickedSpell = -1;
                    return true;
                }
                final long now = Util.m_137550_();
                // A second click on the same spell within 300 units of time adds it; clearing
                // lastClickedSpell stops a third fast click from counting as another double click.
                if (lastClickedSpell == spellHit.spellId
                        && now - lastClickTime <= DOUBLE_CLICK_MS) {
                    quickAdd(spellHit.spellId, x, y);
                    lastClickedSpell = -1;
                    return true;
                }
                lastClickedSpell = spellHit.spellId;
                lastClickTime = now;
                // Any other click arms a possible drag, which only becomes a drag after the
                // pointer moves.
                beginPendingDrag(spellHit.spellId, -1, x, y);
                return true;
            }

            final int hotbarSlot = hotbarSlotAt(x, y);
            if (hotbarSlot >= 0 && hotbarSlot < loadout.size()) {
                selectedSpellId = loadout.get(hotbarSlot);
                // Removal is skipped when it would leave the hotbar empty, and the click falls
                // through to the pointer and drag handling below.
                if (m_96638_() && loadout.size() > 1) {
                    removeFromHotbar(hotbarSlot);
                    return true;
                }
                // A plain click on a filled slot makes it the current spell and arms a drag from
                // that slot.
                ClientMagicUI.currentSpellPointer = hotbarSlot;
                ClientMagicUI.revealControlHints();
                beginPendingDrag(selectedSpellId, hotbarSlot, x, y);
                return true;
            }
        } else if (button == 1) {
            if (m_96638_()) {
                final SpellHit spellHit = spellAt(x, y);
                if (spellHit != null) {
                    selectedSpellId = spellHit.spellId;
                    ClientMagicUI.markGrimoireSpellSeen(spellHit.spellId);
                    quickAdd(spellHit.spellId, x, y);
                    return true;
                }
            }
            final int hotbarSlot = hotbarSlotAt(x, y);
            // Right-clicking a filled slot removes it unless it is the last spell.
            if (hotbarSlot >= 0 && hotbarSlot < loadout.size() && loadout.size() > 1) {
                removeFromHotbar(hotbarSlot);
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Records the press point in book coordinates and resets dragging; the drag and release
     * handlers read these fields.
     */
    private void beginPendingDrag(
            final int spellId,
            final int sourceSlot,
            final double x,
            final double y
    ) {
        pendingSpellId = spellId;
        pendingSourceSlot = sourceSlot;
        pressX = x;
        pressY = y;
        dragX = x;
        dragY = y;
        dragging = false;
    }

    @Override
    public boolean m_7979_(
            final double mouseX,
            final double mouseY,
            final int button,
            final double dragX,
            final double dragY
    ) {
        if (button == 0 && pendingSpellId >= 0) {
            this.dragX = localX(mouseX);
            this.dragY = localY(mouseY);
            // A drag starts once the pointer is 3 units from the press point: a move of 2, 2 is
            // about 2.83 and stays a click, while 3, 0 starts the drag.
            if (!dragging && Math.hypot(this.dragX - pressX, this.dragY - pressY) >= 3.0D) {
                dragging = true;
            }
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(
            final double mouseX,
            final double mouseY,
            final int button
    ) {
        // Ends a press: a drag onto a hotbar slot places or moves the spell, a drag of a hotbar
        // spell anywhere else removes it when more than one is equipped, and a press without a
        // drag does nothing further. The pending state is cleared in every case.
        if (button == 0 && pendingSpellId >= 0) {
            final double x = localX(mouseX);
            final double y = localY(mouseY);
            if (dragging) {
                final int target = hotbarSlotAt(x, y);
                if (target >= 0) {
                    dropIntoHotbar(pendingSpellId, pendingSourceSlot, target, x, y);
                } else if (pendingSourceSlot >= 0 && loadout.size() > 1) {
                    removeFromHotbar(pendingSourceSlot);
                }
            }
            pendingSpellId = -1;
            pendingSourceSlot = -1;
            dragging = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Adds a spell to the end of the hotbar. An already equipped spell only becomes the current
     * slot with a shake, and a hotbar of ten or more plays the rejection pulse and a sound at
     * pitch 0.7 instead.
     */
    private void quickAdd(
            final int spellId,
            final double fromX,
            final double fromY
    ) {
        final int existing = loadout.indexOf(spellId);
        if (existing >= 0) {
            ClientMagicUI.currentSpellPointer = existing;
            hotbarImpactStart = Util.m_137550_();
            playPageSound(1.25F);
            return;
        }
        if (loadout.size() >= 10) {
            hotbarRejectStart = Util.m_137550_();
            if (f_96541_ != null && f_96541_.f_91074_ != null) {
                f_96541_.f_91074_.m_5496_(SoundEvents.f_12209_.m_203334_(), 0.7F, 0.7F);
            }
            return;
        }
        final List<Integer> next = new ArrayList<>(loadout);
        next.add(spellId);
        // The 8-unit offset makes the 16-unit icon start its slide centered on the click point.
        commitLoadout(next, fromX - 8.0, fromY - 8.0, -1);
    }

    /**
     * Builds the next loadout for a drop on targetSlot. A hotbar spell is removed and reinserted,
     * so with [A, B, C, D] dropping A on slot 2 gives [B, C, A, D], and a target past the end
     * appends. A grid spell already equipped moves the same way; a new one is inserted, and with
     * ten equipped the spell at the target, slot 9 at most, is pushed out and animated back to the
     * grid.
     */
    private void dropIntoHotbar(
            final int spellId,
            final int sourceSlot,
            final int targetSlot,
            final double fromX,
            final double fromY
    ) {
        final List<Integer> next = new ArrayList<>(loadout);
        int displaced = -1;

        if (sourceSlot >= 0) {
            // A source slot past the end of the list cancels the drop with no change.
            if (sourceSlot >= next.size()) {
                return;
            }
            next.remove(sourceSlot);
            int insert = Math.min(targetSlot, next.size());
            if (sourceSlot < targetSlot) {
                insert = Math.max(0, insert);
            }
            next.add(insert, spellId);
        } else {
            final int existing = next.indexOf(spellId);
            if (existing >= 0) {
                next.remove(existing);
            }
            int insert = Math.min(Math.max(0, targetSlot), next.size());
            if (next.size() >= 10 && existing < 0) {
                insert = Math.min(insert, next.size() - 1);
                displaced = next.remove(insert);
            }
            next.add(insert, spellId);
        }

        commitLoadout(next, fromX - 8.0, fromY - 8.0, displaced);
    }

    /**
     * Removes one slot unless that would leave the hotbar empty, animating the removed spell back
     * from that slot.
     */
    private void removeFromHotbar(final int slot) {
        if (slot < 0 || slot >= loadout.size() || loadout.size() <= 1) {
            return;
        }
        final int removed = loadout.get(slot);
        final List<Integer> next = new ArrayList<>(loadout);
        next.remove(slot);
        commitLoadout(next, hotbarSlotX(slot), HOTBAR_Y, removed);
    }

    /**
     * Every hotbar edit ends here: it queues a slide for each spell whose slot changes, starting
     * new spells from the given point, queues the return animation for removedSpell (-1 for none),
     * then replaces the list, publishes it to ClientMagicUI and the server, and starts the impact
     * shake.
     */
    private void commitLoadout(
            final List<Integer> next,
            final double addedFromX,
            final double addedFromY,
            final int removedSpell
    ) {
        // The old order is copied first because animation start points come from each spell's
        // previous slot.
        final List<Integer> previous = new ArrayList<>(loadout);
        final long now = Util.m_137550_();

        for (int i = 0; i < next.size(); i++) {
            final int id = next.get(i);
            final int previousIndex = previous.indexOf(id);
            final float fromX = previousIndex >= 0 ? hotbarSlotX(previousIndex) : (float) addedFromX;
            final float fromY = previousIndex >= 0 ? HOTBAR_Y : (float) addedFromY;
            final float toX = hotbarSlotX(i);
            // Spells that keep their slot get no new motion, so any motion already running for
            // them continues.
            if (Math.abs(fromX - toX) > 0.1F || Math.abs(fromY - HOTBAR_Y) > 0.1F) {
                motions.put(id, new Motion(id, fromX, fromY, toX, HOTBAR_Y, now, MOVE_ANIMATION_MS));
            }
        }

        if (removedSpell >= 0) {
            final int oldIndex = previous.indexOf(removedSpell);
            // The return target is the spell's cell on the visible grid page, or a fixed point
            // when it is not shown there.
            final Point destination = gridPosition(removedSpell);
            returningMotion = new Motion(
                    removedSpell,
                    oldIndex >= 0 ? hotbarSlotX(oldIndex) : (float) addedFromX,
                    oldIndex >= 0 ? HOTBAR_Y : (float) addedFromY,
                    destination.x,
                    destination.y,
                    now,
                    360L
            );
        }

        loadout.clear();
        // Duplicates are dropped and the list is cut to ten before storing, so the stored loadout
        // can be shorter than next.
        loadout.addAll(next.stream().distinct().limit(10).toList());
        hotbarImpactStart = now;
        // ClientMagicUI and the server both receive arrays built from the stored list.
        ClientMagicUI.setSpellLoadout(loadout.stream().mapToInt(Integer::intValue).toArray(), true, false);
        PacketHandler.INSTANCE.sendToServer(
                new PacketHandler.UpdateSpellLoadoutPacket(loadout.stream().mapToInt(Integer::intValue).toArray()));
        playPageSound(1.35F);
    }

    /**
     * Mirrors the grid layout of renderSpellGrid; a spell outside the current filter or page gets
     * the point 48, 107.
     */
    private Point gridPosition(final int spellId) {
        final List<Integer> filtered = filteredSpells();
        final int index = filtered.indexOf(spellId);
        if (index < 0) {
            return new Point(48.0F, 107.0F);
        }
        final int visible = index - page * PAGE_SIZE;
        if (visible < 0 || visible >= PAGE_SIZE) {
            return new Point(48.0F, 107.0F);
        }
        return new Point(GRID_X + visible % GRID_COLUMNS * GRID_STEP_X,
                GRID_Y + visible / GRID_COLUMNS * GRID_STEP_Y);
    }

    /**
     * Uses the same page slice and cell geometry as renderSpellGrid, so the two must change
     * together; returns null when no cell contains the point.
     */
    private SpellHit spellAt(final double mouseX, final double mouseY) {
        final List<Integer> spells = filteredSpells();
        final int start = page * PAGE_SIZE;
        final int end = Math.min(spells.size(), start + PAGE_SIZE);
        for (int index = start; index < end; index++) {
            final int visible = index - start;
            final int x = GRID_X + visible % GRID_COLUMNS * GRID_STEP_X;
            final int y = GRID_Y + visible / GRID_COLUMNS * GRID_STEP_Y;
            if (contains(mouseX, mouseY, x, y, 16, 16)) {
                return new SpellHit(spells.get(index));
            }
        }
        return null;
    }

    /**
     * Tests all ten slot boxes whether filled or not, so callers compare the result with the
     * loadout size.
     */
    private int hotbarSlotAt(final double mouseX, final double mouseY) {
        for (int i = 0; i < 10; i++) {
            if (contains(mouseX, mouseY, hotbarSlotX(i), HOTBAR_Y, 16, 16)) {
                return i;
            }
        }
        return -1;
    }

    private int hotbarSlotX(final int index) {
        return HOTBAR_X + index * HOTBAR_STEP;
    }

    /**
     * Inverse of the book-to-screen transform used when drawing, so clicks and drags are tested in
     * book units.
     */
    private double localX(final double screenX) {
        return (screenX - originX) / interfaceScale;
    }

    private double localY(final double screenY) {
        return (screenY - originY) / interfaceScale;
    }

    /**
     * Half-open box test: left and top edges are inside, right and bottom are not, so adjacent
     * boxes never both match.
     */
    private static boolean contains(
            final double x,
            final double y,
            final int left,
            final int top,
            final int width,
            final int height
    ) {
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    /**
     * Does nothing when f_96541_ or its f_91074_ is null.
     */
    private void playPageSound(final float pitch) {
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            f_96541_.f_91074_.m_5496_(SoundEvents.f_11713_, 0.8F, pitch);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Book-space point used as the target of a return animation.
     */
    private record Point(float x, float y) {
    }

    /**
     * Grid hit result holding the id of the spell under the pointer.
     */
    private record SpellHit(int spellId) {
    }

    /**
     * Centers by subtracting half of m_92852_'s value for the text, rounded down by integer
     * division.
     */
    private void drawCenteredNoShadow(
            final GuiGraphics graphics,
            final Component text,
            final int centerX,
            final int y,
            final int color
    ) {
        graphics.m_280614_(
                f_96547_,
                text,
                centerX - f_96547_.m_92852_(text) / 2,
                y,
                color,
                false
        );
    }

    /**
     * The scale is 1 plus 0.055 times a time-varying pulse, applied around the frame center at x +
     * 8, y + 8; translating there, scaling and translating back keeps the frame from drifting away
     * from its cell.
     */
    private void drawPulsingSelectionFrame(
            final GuiGraphics graphics,
            final int x,
            final int y
    ) {
        final float scale = 1.0F + 0.055F
                * (0.5F + 0.5F * Mth.m_14031_(Util.m_137550_() * 0.006F));
        final PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x + 8.0F, y + 8.0F, 0.0F);
        pose.m_85841_(scale, scale, 1.0F);
        pose.m_252880_(-x - 8.0F, -y - 8.0F, 0.0F);
        drawFrame(graphics, SELECTION, x, y, 0, 0, 32, 32);
        pose.m_85849_();
    }

    /**
     * Alpha is 45 plus 75 times the pulse; the inner rectangle uses half that, and the small
     * top-right patch adds 80, capped at 220.
     */
    private void drawNewSpellGlow(
            final GuiGraphics graphics,
            final int x,
            final int y
    ) {
        final float pulse = 0.5F + 0.5F * Mth.m_14031_(Util.m_137550_() * 0.009F);
        final int alpha = Math.round(45.0F + pulse * 75.0F);
        graphics.m_280509_(x - 3, y - 3, x + 19, y + 19, alpha << 24 | 0xFFD84A);
        graphics.m_280509_(x - 1, y - 1, x + 17, y + 17, (alpha / 2) << 24 | 0xFFF0A0);

        graphics.m_280509_(x + 10, y - 3, x + 19, y + 7, alpha << 24 | 0xFFF3A3);
        graphics.m_280509_(x + 12, y - 1, x + 17, y + 5, Math.min(220, alpha + 80) << 24 | 0xFFFFD5);
    }

    /**
     * Sums two decaying wobbles, an edit shake with factor 2.2 fading over 380 units of time and a
     * rejection shake with factor 4.5 fading over 560, each phase-shifted per slot index by 0.8
     * and 1.15 so neighbouring slots move out of step. The result is rounded to whole units.
     */
    private int hotbarShake(final int index, final long now) {
        final float impact = 1.0F - Mth.m_14036_((now - hotbarImpactStart) / 380.0F, 0.0F, 1.0F);
        final float reject = 1.0F - Mth.m_14036_((now - hotbarRejectStart) / 560.0F, 0.0F, 1.0F);
        final float normalShake = impact <= 0.0F ? 0.0F
                : Mth.m_14031_((now - hotbarImpactStart) * 0.075F + index * 0.8F) * impact * 2.2F;
        final float rejectShake = reject <= 0.0F ? 0.0F
                : Mth.m_14031_((now - hotbarRejectStart) * 0.12F + index * 1.15F) * reject * 4.5F;
        return Math.round(normalShake + rejectShake);
    }

    /**
     * Smoothstep, 3t^2 - 2t^3 on the bounded input: 0.25 maps to 0.15625 and 0.5 stays 0.5.
     */
    private static float smooth(final float value) {
        final float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    // Ease-out curve that slightly overshoots the target before settling
    private static float easeOutBack(final float value) {
        final float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        final float shifted = clamped - 1.0F;
        // With s = t - 1 the value is 1 + 1.70158 s^3 + 0.70158 s^2, which is 0 at t = 0, 1 at t =
        // 1, and peaks at about 1.018 near t = 0.725.
        return 1.0F + 1.70158F * shifted * shifted * shifted + 0.70158F * shifted * shifted;
    }
}
