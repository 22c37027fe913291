package dev.decimated.server.core

// Adds up the time spent in each named task and listener, in milliseconds, until it is taken.
object Profiler {

    /**
     * Touched only inside the synchronized methods, which share the object's lock.
     */
    private val totals = HashMap<String, Double>()

    @Synchronized
    fun add(label: String, millis: Double) {
        totals[label] = (totals[label] ?: 0.0) + millis
    }

    // The totals since the last take(), heaviest first.
    @Synchronized
    fun peek(): List<Pair<String, Double>> = totals.entries.map { it.key to it.value }.sortedByDescending { it.second }

    // As peek(), then starts counting afresh.
    @Synchronized
    fun take(): List<Pair<String, Double>> = peek().also { totals.clear() }
}
