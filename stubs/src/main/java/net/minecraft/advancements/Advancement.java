// Stand-in for Minecraft 1.20.1: Advancement, written from the mod's calls.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * An advancement: its id, title, criteria names and requirements (groups of criteria; it is done
 * when every group has one done criterion; by default each criterion is its own group, so all must
 * be done).
 */
public class Advancement {
    private final ResourceLocation id;
    private final Component title;
    private final List<String> criteria;
    private final List<List<String>> requirements;

    public Advancement(ResourceLocation id, Component title, List<String> criteria, List<List<String>> requirements) {
        this.id = id;
        this.title = title;
        this.criteria = List.copyOf(criteria);
        if (requirements == null || requirements.isEmpty()) {
            List<List<String>> each = new ArrayList<>();
            for (String c : criteria) {
                each.add(List.of(c));
            }
            requirements = each;
        }
        this.requirements = List.copyOf(requirements);
    }

    /** getId */
    public ResourceLocation m_138327_() {
        return id;
    }

    /** The display title, or the id as text when the advancement has no display. */
    public Component title() {
        return title != null ? title : Component.m_237113_(id.toString());
    }

    public List<String> criteria() {
        return criteria;
    }

    public List<List<String>> requirements() {
        return requirements;
    }

    @Override
    public String toString() {
        return "Advancement[" + id + "]";
    }
}
