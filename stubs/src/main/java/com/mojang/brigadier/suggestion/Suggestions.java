// Stand-in for brigadier: Suggestions, written from the mod's calls.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The proposals for one place in a command line, sorted. */
public class Suggestions {
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        this.list = list;
    }

    public List<Suggestion> getList() {
        return list;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
