// Stand-in for brigadier: Suggestion, written from the mod's calls.
package com.mojang.brigadier.suggestion;

/** One proposed text for the range starting at start. */
public class Suggestion {
    private final int start;
    private final String text;

    public Suggestion(int start, String text) {
        this.start = start;
        this.text = text;
    }

    public int getStart() {
        return start;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
