package dev.decimated.server.core

import net.minecraft.network.chat.Component

// Converts the '&' colour codes used in config strings into '§' codes and chat components.
internal object Text {

    /**
     * Only valid code characters match; "&z" stays as written.
     */
    private val CODE = Regex("&([0-9a-fk-orA-FK-OR])")

    fun colour(text: String): String = CODE.replace(text, "§\$1")

    fun of(text: String): Component = Component.literal(colour(text))

    // Strips '&' and '§' colour codes.
    fun plain(text: String): String = text.replace(Regex("[&§][0-9a-fk-orA-FK-OR]"), "")
}
