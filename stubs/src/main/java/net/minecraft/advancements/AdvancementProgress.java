// Stand-in for Minecraft 1.20.1: AdvancementProgress, written from the mod's calls.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Which criteria of one advancement a player has done. */
public class AdvancementProgress {
    private final Advancement advancement;
    private final Set<String> done = new LinkedHashSet<>();

    public AdvancementProgress(Advancement advancement) {
        this.advancement = advancement;
    }

    /** isDone: every requirement group has a done criterion (and there is at least one). */
    public boolean m_8193_() {
        if (advancement.requirements().isEmpty()) {
            return false;
        }
        for (List<String> group : advancement.requirements()) {
            if (group.stream().noneMatch(done::contains)) {
                return false;
            }
        }
        return true;
    }

    /** getRemainingCriteria: the criteria not done yet. */
    public Iterable<String> m_8219_() {
        List<String> remaining = new ArrayList<>();
        for (String c : advancement.criteria()) {
            if (!done.contains(c)) {
                remaining.add(c);
            }
        }
        return remaining;
    }

    /** The done criteria. */
    public Set<String> completed() {
        return done;
    }

    /** Marks a criterion done; false when unknown or already done. */
    public boolean grant(String criterion) {
        return advancement.criteria().contains(criterion) && done.add(criterion);
    }

    /** Marks a criterion not done; false when it was not done. */
    public boolean revoke(String criterion) {
        return done.remove(criterion);
    }
}
