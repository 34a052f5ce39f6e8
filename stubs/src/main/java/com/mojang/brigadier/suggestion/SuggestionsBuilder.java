// Stand-in for brigadier: SuggestionsBuilder, written from the mod's calls.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Collects proposals for the text from start to the end of input. */
public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    public String getInput() {
        return input;
    }

    public int getStart() {
        return start;
    }

    /** The partial word being completed. */
    public String getRemaining() {
        return input.substring(start);
    }

    public String getRemainingLowerCase() {
        return getRemaining().toLowerCase(java.util.Locale.ROOT);
    }

    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(getRemaining()) && result.stream().noneMatch(s -> s.getText().equals(text))) {
            result.add(new Suggestion(start, text));
        }
        return this;
    }

    public SuggestionsBuilder suggest(int value) {
        // Unlike brigadier, which always adds it and sorts by value, this drops a value equal to
        // the typed text and sorts as text (10 before 9).
        return suggest(Integer.toString(value));
    }

    public Suggestions build() {
        List<Suggestion> sorted = new ArrayList<>(result);
        sorted.sort(Comparator.comparing(Suggestion::getText, String.CASE_INSENSITIVE_ORDER));
        return new Suggestions(sorted);
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
