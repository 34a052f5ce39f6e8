/*
 * Edits one percentage chance per TitleChanceConfig tier, in columns of five rows. Saving parses
 * every field, treats blanks as zero and rescales the values to add up to 100. It then either
 * writes them into TitleChanceConfig and ClientConfigState (local mode) or sends them to the
 * server as a packet. In server mode, m_7856_ requests the current chances, and m_86600_ refills
 * the fields when the revision in ClientConfigState changes, which also confirms a pending save.
 * The header shows the running total of the typed values, coloured by whether it is within 0.01 of
 * 100.
 */
package com.garvelin.mahouisekai.client.screen;

import com.garvelin.mahouisekai.client.config.ClientConfigState;
import com.garvelin.mahouisekai.config.TitleChanceConfig;
import com.garvelin.mahouisekai.network.PacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class TitleChanceConfigScreen extends Screen {
    private final Screen parent;
    private final boolean localConfigAccess;
    private final List<EditBox> fields = new ArrayList<>();

    private boolean updating;
    private boolean dirty;
    private boolean awaitingSave;
    private int observedRevision;
    /**
     * In server mode this stays at loading until a revision change replaces it, since m_7856_ sets
     * no status there.
     */
    private Component status = Component.m_237115_("screen.mahouisekai.title_chances.loading");

    public TitleChanceConfigScreen(Screen parent) {
        this(parent, false);
    }

    public TitleChanceConfigScreen(Screen parent, boolean localConfigAccess) {
        super(Component.m_237115_("screen.mahouisekai.title_chances.title"));
        this.parent = parent;
        this.localConfigAccess = localConfigAccess;
    }

    @Override
    protected void m_7856_() {
        fields.clear();

        int panelWidth = Math.min(440, this.f_96543_ - 18);
        // With f_96543_ = 480 the panel is 440 wide at panelX = 20, with 220-wide columns.
        int columnWidth = panelWidth / 2;
        int panelX = (this.f_96543_ - panelWidth) / 2;

        for (int i = 0; i < TitleChanceConfig.TIERS.size(); i++) {
            // Tiers fill columns five at a time: tier 7 lands in column 1, row 2, so its field
            // sits at x = 20 + 220 + 146 = 386, y = 94, and its label at x = 240, y = 99.
            int column = i / 5;
            int row = i % 5;
            // Fields are right-aligned in their column: 74 from the column edge, minus the 68
            // width, leaves a 6-pixel gap.
            int x = panelX + column * columnWidth + columnWidth - 74;
            int y = 48 + row * 23;

            EditBox field = new EditBox(
                    this.f_96547_,
                    x,
                    y,
                    68,
                    18,
                    Component.m_237115_(TitleChanceConfig.TIERS.get(i).translationKey())
            );
            field.m_94199_(12);
            // Accepts digits with at most one '.' or ',' followed by digits, such as "12,5"; a
            // lone "." also passes and only fails when saved.
            field.m_94153_(value -> value.isEmpty() || value.matches("[0-9]*([\\.,][0-9]*)?"));
            field.m_94151_(value -> {
                if (!updating) {
                    dirty = true;
                }
            });
            fields.add(this.m_142416_(field));
        }

        int buttonWidth = Math.min(120, (this.f_96543_ - 24) / 3);
        int buttonsY = this.f_96544_ - 27;

        this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.mahouisekai.title_chances.defaults"),
                b -> loadDefaultsForEditing()
        ).m_252987_(this.f_96543_ / 2 - buttonWidth - 3, buttonsY, buttonWidth, 20).m_253136_());

        this.m_142416_(Button.m_253074_(
                Component.m_237115_("screen.mahouisekai.title_chances.save"),
                b -> saveValues()
        ).m_252987_(this.f_96543_ / 2 + 3, buttonsY, buttonWidth, 20).m_253136_());

        this.m_142416_(Button.m_253074_(
                Component.m_237115_("gui.back"),
                b -> m_7379_()
        ).m_252987_(6, buttonsY, Math.min(90, this.f_96543_ / 4), 20).m_253136_());

        if (localConfigAccess) {
            populate(TitleChanceConfig.getChances());
            status = Component.m_237115_("screen.mahouisekai.title_chances.local_mode");
        } else {
            double[] cached = ClientConfigState.getTitleChances();
            // Cached chances are used only with one entry per field; otherwise tier defaults show
            // until the server replies.
            populate(cached.length == fields.size() ? cached : defaults());
            PacketHandler.INSTANCE.sendToServer(new PacketHandler.RequestTitleConfigPacket());
        }

        dirty = false;
        // Captured after the request goes out, so only later revision changes refill the fields.
        observedRevision = ClientConfigState.getRevision();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();

        if (localConfigAccess) {
            return;
        }

        int revision = ClientConfigState.getRevision();
        if (revision != observedRevision) {
            // Recorded even when lengths mismatch, so that update is skipped rather than retried
            // on each later call.
            observedRevision = revision;
            double[] synced = ClientConfigState.getTitleChances();

            if (synced.length == fields.size()) {
                populate(synced);
                dirty = false;
                status = Component.m_237115_(awaitingSave
                        ? "screen.mahouisekai.title_chances.saved"
                        : "screen.mahouisekai.title_chances.synced");
                awaitingSave = false;
            }
        }
    }

    private void saveValues() {
        if (!localConfigAccess) {
            // Server mode requires f_91074_ to exist and pass m_20310_(2); local mode skips this.
            if (this.f_96541_.f_91074_ == null || !this.f_96541_.f_91074_.m_20310_(2)) {
                status = Component.m_237115_("screen.mahouisekai.config.cheats_required");
                return;
            }
        }

        double[] values = new double[fields.size()];
        double total = 0.0;

        try {
            for (int i = 0; i < fields.size(); i++) {
                // Commas become dots, so "12,5" parses as 12.5; blank fields count as 0.
                String raw = fields.get(i).m_94155_().replace(',', '.');
                values[i] = raw.isBlank() ? 0.0 : Double.parseDouble(raw);
                if (!Double.isFinite(values[i]) || values[i] < 0.0) {
                    // Non-finite or negative values reuse the parse-failure path, giving the same
                    // invalid status as text like ".".
                    throw new NumberFormatException();
                }
                total += values[i];
            }
        } catch (NumberFormatException exception) {
            status = Component.m_237115_("screen.mahouisekai.title_chances.invalid");
            return;
        }

        // An all-zero or all-blank form has nothing to rescale, and dividing by a zero total would
        // not give finite chances.
        if (total <= 0.0) {
            status = Component.m_237115_("screen.mahouisekai.title_chances.zero_total");
            return;
        }

        // Normalise so the chances add up to 100
        for (int i = 0; i < values.length; i++) {
            // Entries 1, 1 and 2 with the rest 0 give a total of 4 and become 25, 25 and 50, which
            // populate() then shows.
            values[i] = values[i] * 100.0 / total;
        }

        populate(values);
        dirty = false;

        if (localConfigAccess) {
            TitleChanceConfig.setChances(values);
            // Reads the stored chances back so ClientConfigState holds what TitleChanceConfig
            // kept.
            ClientConfigState.acceptTitleChances(TitleChanceConfig.getChances());
            status = Component.m_237115_("screen.mahouisekai.title_chances.local_saved");
        } else {
            awaitingSave = true;
            status = Component.m_237115_("screen.mahouisekai.title_chances.saving");
            PacketHandler.INSTANCE.sendToServer(new PacketHandler.SaveTitleConfigPacket(values));
        }
    }

    private void populate(double[] values) {
        updating = true;
        for (int i = 0; i < fields.size(); i++) {
            fields.get(i).m_94144_(format(values[i]));
        }
        updating = false;
    }

    private void loadDefaultsForEditing() {
        populate(defaults());
        dirty = true;
        status = Component.m_237115_("screen.mahouisekai.title_chances.defaults_loaded");
    }

    private double[] defaults() {
        double[] values = new double[TitleChanceConfig.TIERS.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = TitleChanceConfig.TIERS.get(i).defaultChance();
        }
        return values;
    }

    /**
     * Values within 0.00001 of a whole number print as integers, so 99.999999 becomes "100".
     * Others get four decimals with trailing zeros and a bare dot stripped: 12.5 becomes "12.5"
     * and 100/3 becomes "33.3333". Locale.US keeps '.' as the separator the parser expects.
     */
    private String format(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.00001D) {
            return Long.toString(Math.round(value));
        }
        return String.format(Locale.US, "%.4f", value)
                .replaceAll("0+$", "")
                .replaceAll("\\.$", "");
    }

    /**
     * Blank fields add nothing, and any unparsable field makes the result -1.0, which the header
     * shows as "-1". Negative entries are summed here, although saving rejects them.
     */
    private double currentTotal() {
        double total = 0.0;
        try {
            for (EditBox field : fields) {
                String raw = field.m_94155_().replace(',', '.');
                if (!raw.isBlank()) {
                    total += Double.parseDouble(raw);
                }
            }
            return total;
        } catch (NumberFormatException ignored) {
            return -1.0;
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 16, 0xFFFFFF);
        // currentTotal() runs twice per draw: once for the text and once to pick 0x55FF77 within
        // 0.01 of 100, or 0xFFD755 otherwise.
        graphics.m_280653_(
                this.f_96547_,
                Component.m_237110_("screen.mahouisekai.title_chances.total", format(currentTotal())),
                this.f_96543_ / 2,
                30,
                Math.abs(currentTotal() - 100.0) < 0.01 ? 0x55FF77 : 0xFFD755
        );

        int panelWidth = Math.min(440, this.f_96543_ - 18);
        int columnWidth = panelWidth / 2;
        int panelX = (this.f_96543_ - panelWidth) / 2;

        for (int i = 0; i < TitleChanceConfig.TIERS.size(); i++) {
            int column = i / 5;
            int row = i % 5;
            int x = panelX + column * columnWidth;
            // Labels sit at the column's left edge, 5 below their field's y, to line up with the
            // boxes.
            int y = 53 + row * 23;
            graphics.m_280614_(
                    this.f_96547_,
                    Component.m_237115_(TitleChanceConfig.TIERS.get(i).translationKey()),
                    x,
                    y,
                    0xFFFFFF,
                    true
            );
        }

        graphics.m_280653_(
                this.f_96547_,
                status,
                this.f_96543_ / 2,
                this.f_96544_ - 39,
                dirty ? 0xFFD755 : 0xAACCFF
        );

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
