// Stand-in for Brigadier's Suggestion: only what this project calls.
package com.mojang.brigadier.suggestion;

public record Suggestion(int start, String text) {
    public String getText() { return text; }
    public int getStart() { return start; }
}
