package dev.decimated.server.core

// Cooldowns by key (usually a player's UUID), counted in milliseconds of wall time.
class Cooldowns {

    /**
     * Maps each key to its end time in epoch milliseconds. An expired key is dropped only when
     * remaining() reads it.
     */
    private val until = HashMap<String, Long>()

    fun start(key: String, millis: Long) {
        until[key] = System.currentTimeMillis() + millis
    }

    // Milliseconds left, or 0 once the cooldown is over.
    fun remaining(key: String): Long {
        val end = until[key] ?: return 0
        val left = end - System.currentTimeMillis()
        if (left <= 0) until.remove(key)
        return left.coerceAtLeast(0)
    }
}
