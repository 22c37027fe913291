package dev.decimated.soldier

import dev.decimated.Decimated
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack

/**
 * Combat numbers of a gun item, read by reflection from the item: the fire
 * mode's `getRpm()` and `getDamage()` (mode from a static
 * `getFireModeInstance(ItemStack)`), the item's own `getRpm()`,
 * `getMaxAmmoCapacity(ItemStack, mode)` and the `reloadCooldownTime` field
 * (milliseconds) on the item class or one of its superclasses. Whatever can't
 * be read, or reads as out of range, falls back to the defaults below.
 *
 * Stats are read once per item type and cached, so per-stack differences are
 * ignored.
 *
 * @param rpm rounds per minute
 * @param damage damage of a shot
 * @param magazine magazine capacity
 * @param reloadTicks reload time in ticks (milliseconds divided by 50,
 *        rounded down)
 */
data class GunStats(
    val rpm: Int,
    val damage: Float,
    val magazine: Int,
    val reloadTicks: Int,
) {

    /** Ticks between shots at the stated rate of fire, never less than one. */
    val ticksPerShot: Int get() = maxOf(1, Math.round(1200f / maxOf(1, rpm)))

    companion object {

        /** Fallback stats used when a gun's numbers can't be read. */
        private val DEFAULT = GunStats(rpm = 600, damage = 6f, magazine = 30, reloadTicks = 50)

        // Entries are never removed, and a failed read's defaults are cached too, so that item is
        // not read again.
        private val byItem = ConcurrentHashMap<Item, GunStats>()

        /** Stats for [stack]'s item, read once per item and cached; the defaults for an empty stack. */
        fun of(stack: ItemStack): GunStats =
            if (stack.isEmpty) DEFAULT else byItem.getOrPut(stack.item) { read(stack) }

        private fun read(stack: ItemStack): GunStats {
            val item = stack.item
            val type = item.javaClass
            return try {
                // If this static call throws, every stat falls back to the defaults, not just the
                // ones tied to the fire mode.
                val mode = type.findMethod("getFireModeInstance", ItemStack::class.java)
                    ?.invoke(null, stack)
                val modeRpm = mode?.run {
                    // A result that isn't an Int throws here and reads as null.
                    runCatching { javaClass.getMethod("getRpm").invoke(this) as Int }.getOrNull()
                }
                val gunRpm = runCatching { type.findMethod("getRpm")?.invoke(item) as? Int }.getOrNull()
                val damage = mode?.run {
                    runCatching { javaClass.getMethod("getDamage").invoke(this) as Float }.getOrNull()
                }
                val mag = if (mode != null) runCatching {
                    // Parameter types must match exactly, so the lookup uses the mode's runtime
                    // class; when none matches, the magazine falls back to 30.
                    type.findMethod("getMaxAmmoCapacity", ItemStack::class.java, mode.javaClass)
                        ?.invoke(item, stack, mode) as? Int
                }.getOrNull() else null
                // getDeclaredField sees only one class's own fields, hence the walk up to Object;
                // the first class declaring the field wins.
                val reloadMs = generateSequence<Class<*>>(type) { it.superclass }.firstNotNullOfOrNull { c ->
                    runCatching { c.getDeclaredField("reloadCooldownTime").apply { isAccessible = true }.getLong(item) }
                        .getOrNull()
                }
                // Reload example: 2500 ms gives 50 ticks, and 300 ms gives 6, raised to 10. An
                // out-of-range magazine is replaced by 30, not clamped.
                GunStats(
                    rpm = (modeRpm?.takeIf { it > 0 } ?: gunRpm.takeIf { it != null && it > 0 } ?: DEFAULT.rpm)
                        .coerceIn(30, 1200),
                    damage = (damage?.takeIf { it > 0f } ?: DEFAULT.damage).coerceIn(1f, 60f),
                    magazine = mag.takeIf { it != null && it in 1..500 } ?: DEFAULT.magazine,
                    reloadTicks = (reloadMs?.takeIf { it > 0L }?.let { (it / 50L).toInt() } ?: DEFAULT.reloadTicks)
                        .coerceIn(10, 200),
                ).also { Decimated.LOG.debug("[Soldiers] {}: {}", BuiltInRegistries.ITEM.getKey(item), it) }
            } catch (e: Exception) {
                Decimated.LOG.debug("[Soldiers] Couldn't read {}'s numbers: {}", BuiltInRegistries.ITEM.getKey(item), e.toString())
                DEFAULT
            }
        }

        /** `getMethod` tried on this class and then on each of its superclasses in turn. */
        private fun Class<*>.findMethod(name: String, vararg args: Class<*>): Method? =
            generateSequence(this) { it.superclass }
                .firstNotNullOfOrNull { runCatching { it.getMethod(name, *args) }.getOrNull() }
    }
}
