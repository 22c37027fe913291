// Stand-in for Brigadier's SuggestionsBuilder: only what this project calls.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    public String getInput() { return input; }
    public int getStart() { return start; }
    public String getRemaining() { return input.substring(start); }
    public String getRemainingLowerCase() { return getRemaining().toLowerCase(java.util.Locale.ROOT); }

    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(getRemaining())) result.add(new Suggestion(start, text));
        return this;
    }

    public SuggestionsBuilder suggest(int value) { return suggest(Integer.toString(value)); }

    public SuggestionsBuilder add(SuggestionsBuilder other) {
        result.addAll(other.result);
        return this;
    }

    public SuggestionsBuilder createOffset(int start) { return new SuggestionsBuilder(input, start); }

    /**
     * Keeps suggestions in the order added, duplicates included, unlike Brigadier, which removes
     * duplicates and sorts them when building.
     */
    public Suggestions build() { return new Suggestions(List.copyOf(result)); }

    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }
}
