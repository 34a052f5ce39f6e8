// Stand-in for Minecraft 1.20.1: EntitySelector, written from the mod's calls.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** A parsed player target: a name, @s (the source), @a (everyone) or @p (the nearest). */
public class EntitySelector {
    private final String text;

    public EntitySelector(String text) {
        this.text = text;
    }

    public String text() {
        return text;
    }

    /** The online players this selector names, from the source's point of view. */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> all = source.m_81377_() == null ? List.of() : source.m_81377_().m_6846_().m_11314_();
        List<ServerPlayer> out = new ArrayList<>();
        switch (text) {
            case "@s" -> {
                if (source.m_81373_() instanceof ServerPlayer self) {
                    out.add(self);
                }
            }
            case "@a" -> out.addAll(all);
            case "@p" -> {
                if (source.m_81373_() != null) {
                    all.stream().min(Comparator.comparingDouble(p -> p.m_20280_(source.m_81373_()))).ifPresent(out::add);
                } else if (!all.isEmpty()) {
                    out.add(all.get(0));
                }
            }
            default -> {
                for (ServerPlayer p : all) {
                    if (p.m_36316_().getName().equalsIgnoreCase(text)) {
                        out.add(p);
                    }
                }
            }
        }
        return out;
    }
}
