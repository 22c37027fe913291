package dev.decimated.server.core

import net.minecraft.commands.CommandSourceStack
import net.minecraft.server.level.ServerPlayer

// One run (or tab completion) of a GameCommand: who sent it, the words after the command, and
// replies. It keeps its source, so replies still reach the sender from a later callback.
class CommandCtx(val source: CommandSourceStack, val args: List<String>) {

    // Splits the text after the command into words; while completing, a trailing space starts a
    // new, empty word (the one being typed).
    internal constructor(source: CommandSourceStack, input: String, completing: Boolean) :
        this(source, words(input, completing))

    /**
     * Null for the console and command blocks.
     */
    val player: ServerPlayer? get() = source.player

    /**
     * GameCommands shows the CommandError to the sender in red.
     */
    fun requirePlayer(): ServerPlayer = source.player ?: throw CommandError("Players only.")

    fun arg(index: Int): String? = args.getOrNull(index)

    fun reply(text: String) {
        source.sendSystemMessage(Text.of(text))
    }

    private companion object {
        fun words(input: String, completing: Boolean): List<String> {
            // Repeated spaces make no empty words: "a  b" gives [a, b].
            val words = input.split(' ').filter { it.isNotEmpty() }
            // While completing, "give " gives [give, ""] and "" gives [""], so the last word is
            // always the one being typed.
            return if (completing && (input.isEmpty() || input.endsWith(' '))) words + "" else words
        }
    }
}
