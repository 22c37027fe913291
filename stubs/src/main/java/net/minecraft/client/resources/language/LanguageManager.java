// Stand-in for Minecraft's LanguageManager: only what this project calls.
package net.minecraft.client.resources.language;

/** The chosen language code. */
public class LanguageManager {
    private final String currentCode;

    public LanguageManager(String currentCode) {
        this.currentCode = currentCode;
    }
}
