package dev.decimated.client

import dev.decimated.Decimated
import dev.decimated.client.gfx.Hud
import dev.decimated.client.screen.DecimatedScreen
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.Screen
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent

/**
 * The fan-out for lifecycle events. It reports every event to all registered
 * [Feature]s, shielding each call so that one feature failing never takes down
 * another.
 */
object ClientEvents {

    /**
     * Dispatch order follows registration order.
     */
    private val features = ArrayList<Feature>()

    /** Declare the features. They are dispatched to in registration order. */
    fun register(vararg list: Feature) {
        // Duplicates are not filtered, so a feature registered twice receives every event twice.
        features.addAll(list)
    }

    /** Hand [task] to the game's executor to run on the game thread. */
    fun later(task: () -> Unit) {
        Client.mc.execute(task)
    }

    /* --- Dispatch ---
     *
     * [each] is for the calls that return nothing; [any] for the interactive ones that
     * report whether any feature consumed the event. */

    /** Draw the overlay on top of the menu. */
    fun menuOverlay(width: Int, height: Int, mouseX: Int, mouseY: Int) {
        each("menuOverlay") { it.menuOverlay(width, height, mouseX, mouseY) }
    }

    /** True when any feature consumed the click. */
    fun menuClick(x: Double, y: Double): Boolean =
        any("menuClick") { it.menuClick(x, y) }

    /** True when any feature consumed the scroll on the screen. */
    fun screenScroll(screen: Screen, x: Double, y: Double, amount: Double): Boolean =
        any("screenScroll") { it.screenScroll(screen, x, y, amount) }

    /** Keys pressed while a screen is open; true when any feature consumed the key. */
    fun screenKey(screen: Screen, key: Int, modifiers: Int): Boolean =
        any("screenKey") { it.screenKey(screen, key, modifiers) }

    /** Annotate item tooltips. */
    fun tooltip(event: ItemTooltipEvent) {
        each("tooltip") { it.tooltip(event) }
    }

    /** Run [action] on every feature, shielding each so one failing cannot take down another. */
    private inline fun each(what: String, action: (Feature) -> Unit) {
        for (feature in features) try {
            action(feature)
        } catch (t: Throwable) {
            warn(feature, what, t)
        }
    }

    /** [each] for the calls that report whether anything consumed the event. */
    private inline fun any(what: String, action: (Feature) -> Boolean): Boolean {
        var out = false
        for (feature in features) try {
            // Every feature still runs after one has consumed the event. The result is true if any
            // of them returned true, and a feature that threw counts as not consuming.
            if (action(feature)) out = true
        } catch (t: Throwable) {
            warn(feature, what, t)
        }
        return out
    }

    /** Warn at most three times per feature and event. */
    private val warned = HashMap<String, Int>()
    private fun warn(feature: Feature, what: String, t: Throwable) {
        // The key uses the simple class name, so two feature classes with the same simple name
        // share one warning budget.
        val key = feature.javaClass.simpleName + "/" + what
        val count = (warned[key] ?: 0) + 1
        warned[key] = count
        // Only the first three failures per key are logged. The count keeps rising after that, so
        // later failures are dropped silently.
        if (count <= 3) Decimated.LOG.warn("[Decimated] {} failed in {}", feature.javaClass.simpleName, what, t)
    }

    /** Broadcast a named event to every feature. @param data null when none. */
    fun event(name: String, data: Any? = null) {
        // The event name also serves as the warning key, so each named event gets its own
        // three-warning budget per feature.
        each(name) { it.event(name, data) }
    }

    /** Draw every feature's HUD layer. */
    fun render(graphics: GuiGraphics, partialTick: Float) {
        // Keep the outer graphics context so it can be restored in the finally below, even if
        // dispatch throws.
        val previous = Hud.graphics
        Hud.begin(graphics)
        try {
            each("render") { it.render(graphics.guiWidth(), graphics.guiHeight(), partialTick) }
        } finally {
            Hud.end(previous)
        }
    }

    /** Same hook *below* the open screen. @see Feature.renderUnder */
    fun renderUnder(graphics: GuiGraphics, partialTick: Float) {
        val previous = Hud.graphics
        Hud.begin(graphics)
        try {
            each("renderUnder") { it.renderUnder(graphics.guiWidth(), graphics.guiHeight(), partialTick) }
        } finally {
            Hud.end(previous)
        }
    }

    /** Same as [render] when drawing on a screen. */
    fun screenDraw(
        graphics: GuiGraphics, screen: Screen,
        mouseX: Int, mouseY: Int, partialTick: Float
    ) {
        val previous = Hud.graphics
        Hud.begin(graphics)
        try {
            each("screenDraw") { it.screenDraw(screen, mouseX, mouseY, partialTick) }
        } finally {
            Hud.end(previous)
        }
    }

    fun tick() {
        each("tick") { it.tick() }
    }

    fun join() {
        each("join") { it.join() }
    }

    fun leave() {
        each("leave") { it.leave() }
    }

    fun respawn() {
        each("respawn") { it.respawn() }
    }

    /** Swallow the key only when something claimed it. */
    fun key(key: Int, scancode: Int, action: Int, modifiers: Int): Boolean =
        any("key") { it.key(key, scancode, action, modifiers) }

    /** Swallow it only when something claimed it. */
    fun mouse(button: Int, action: Int, modifiers: Int): Boolean =
        any("mouse") { it.mouse(button, action, modifiers) }

    /** Swallow it only when something claimed it. */
    fun scroll(amount: Double): Boolean = any("scroll") { it.scroll(amount) }

    fun chat(text: String, actionBar: Boolean): Boolean =
        any("chat") { it.chat(text, actionBar) }

    /** Give the screen a feature-facing name, then broadcast to all of them. */
    fun screenOpen(screen: Screen) {
        // The name is computed once and handed to every feature, so all of them see the same key
        // for this screen.
        val name = screenName(screen)
        each("screenOpen") { it.screenOpen(name, screen) }
    }

    fun screenClosed(screen: Screen) {
        val name = screenName(screen)
        each("screenClosed") { it.screenClosed(name, screen) }
    }

    fun screenPress(screen: Screen, x: Double, y: Double, button: Int): Boolean =
        any("screenPress") { it.screenPress(screen, x, y, button) }

    /** Decimated screens carry their own id; other screens go by their class name. */
    fun screenName(screen: Screen?): String = when (screen) {
        // A null screen maps to an empty name rather than throwing.
        null -> ""
        is DecimatedScreen -> screen.id
        else -> screen.javaClass.simpleName
    }
}
