/*
 * Detects the optional Point Blank mod through reflection and reads its guns without a
 * compile-time dependency on it. The first call to ready() looks up the classes and methods once
 * and stores them in the private fields; isGun, aiming and gun call ready() before they touch
 * those fields. gun() then combines the reflective calls with a scan of the player's inventory to
 * build a Gun snapshot for display. Read failures become false or null instead of exceptions.
 */
package dev.decimated.client.gfx

import dev.decimated.Decimated
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import net.minecraft.client.Minecraft
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack

// Reads Point Blank guns reflectively, so the mod stays optional.
// The classes are looked up once, on the first call that needs them.
object PointBlank {

    /**
     * A read-only snapshot taken by gun(): missing fire mode or message text is stored as an empty
     * string, and a missing client state gives ammo 0 and reloading false.
     */
    data class Gun(
        val id: String,        // registry id
        val name: String,
        val ammo: Int,
        val capacity: Int,     // max ammo capacity for the current fire mode
        val reserve: Int,      // matching ammo items carried in the inventory
        val fireMode: String,
        val fireType: String,
        val reloading: Boolean,
        val message: String,   // the gun's current status message
    )

    /**
     * Set before the probe runs, so a failed probe is not retried; present keeps its result.
     */
    private var looked = false
    private var present = false
    /**
     * Assigned only while ready() probes. Reading one before that throws
     * UninitializedPropertyAccessException, which is why each public method checks ready() first.
     */
    private lateinit var gunItem: Class<*>
    private lateinit var getFireMode: Method
    private lateinit var maxCapacity: Method
    private lateinit var resolveSlot: Method
    private lateinit var getState: Method
    private lateinit var ammoCount: Method
    private lateinit var isReloading: Method
    private lateinit var currentMessage: Method
    private lateinit var fireModeName: Method
    private lateinit var fireModeType: Method
    private lateinit var actualAmmo: Method
    /**
     * Nullable because their lookup may fail without failing the whole probe.
     */
    private var mainHeldState: Method? = null
    private var isAiming: Method? = null
    /**
     * Makes gun() log at most one warning for the lifetime of this object, however many reads
     * fail.
     */
    private var loggedReadError = false

    private fun ready(): Boolean {
        if (looked) return present
        looked = true
        // Catching Throwable also covers linkage errors as well as ClassNotFoundException and
        // NoSuchMethodException, so any failed required lookup makes present false.
        present = try {
            // Resolved against this class's loader, without initializing the classes.
            val cl = PointBlank::class.java.classLoader
            gunItem = Class.forName("com.vicmatskiv.pointblank.item.GunItem", false, cl)
            val fireModeInstance =
                Class.forName("com.vicmatskiv.pointblank.item.FireModeInstance", false, cl)
            val clientState =
                Class.forName("com.vicmatskiv.pointblank.client.GunClientState", false, cl)
            getFireMode = gunItem.getMethod("getFireModeInstance", ItemStack::class.java)
            maxCapacity = gunItem.getMethod("getMaxAmmoCapacity", ItemStack::class.java, fireModeInstance)
            resolveSlot = gunItem.getMethod("resolveSlotIndex", Player::class.java, ItemStack::class.java)
            // getMethod matches exact parameter types, so javaPrimitiveType supplies int and
            // boolean rather than their boxed classes.
            getState = clientState.getMethod(
                "getState",
                Player::class.java, ItemStack::class.java, Int::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
            )
            ammoCount = clientState.getMethod("getAmmoCount", fireModeInstance)
            isReloading = clientState.getMethod("isReloading")
            currentMessage = clientState.getMethod("getCurrentMessage")
            fireModeName = fireModeInstance.getMethod("getDisplayName")
            fireModeType = fireModeInstance.getMethod("getType")
            actualAmmo = fireModeInstance.getMethod("getActualAmmo")
            // Optional: if these are missing, aiming() just returns false.
            mainHeldState = runCatching { clientState.getMethod("getMainHeldState", Player::class.java) }.getOrNull()
            isAiming = runCatching { clientState.getMethod("isAiming") }.getOrNull()
            Decimated.LOG.info("[Decimated] Point Blank found: the gun panel can read ammo and fire modes")
            true
        } catch (e: Throwable) {
            Decimated.LOG.info("[Decimated] No Point Blank guns to read: {}", e.toString())
            false
        }
        return present
    }

    /**
     * Evaluated left to right: empty stacks return false without probing, and gunItem is read only
     * after ready() has returned true.
     */
    fun isGun(stack: ItemStack): Boolean = !stack.isEmpty && ready() && gunItem.isInstance(stack.item)

    /** True while the player's main-held Point Blank gun is being aimed. */
    fun aiming(player: Player): Boolean {
        if (!ready()) return false
        val state = try {
            // Passing null as the receiver calls a static method. A missing method or a thrown
            // exception ends in null, so the elvis returns false.
            mainHeldState?.invoke(null, player)
        } catch (_: Exception) {
            null
        } ?: return false
        return try {
            // Any result that isn't a Boolean, including null, counts as not aiming.
            isAiming?.invoke(state) as? Boolean ?: false
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The gun in the local player's main hand, or null if there isn't one (or Point Blank is
     * absent, or reading it failed).
     */
    fun gun(): Gun? {
        // With no local player there is nothing to read, so this returns before the probe runs.
        val player = Minecraft.getInstance().player ?: return null
        if (!ready()) return null
        val stack = player.mainHandItem
        if (!gunItem.isInstance(stack.item)) return null
        return try {
            val fireMode = getFireMode.invoke(null, stack)
            val slot = resolveSlot.invoke(null, player, stack) as Int
            // The last argument is true only when the resolved slot index equals 40.
            val state = getState.invoke(null, player, stack, slot, slot == 40)
            val ammo = if (state != null) ammoCount.invoke(state, fireMode) as Int else 0
            val capacity = maxCapacity.invoke(stack.item, stack, fireMode) as Int
            val reloading = if (state != null) isReloading.invoke(state) as Boolean else false
            val message = if (state != null) currentMessage.invoke(state) else null
            var reserve = 0
            // Reserve adds the counts of every non-empty inventory stack whose item is in the
            // accepted list. For example, stacks of 30 and 12 matching rounds give 42. If the
            // result is not a non-empty list, reserve stays 0.
            val accepted = if (fireMode != null) actualAmmo.invoke(fireMode) else null
            if (accepted is List<*> && accepted.isNotEmpty()) {
                val inv = player.inventory
                for (i in 0 until inv.containerSize) {
                    val s = inv.getItem(i)
                    if (!s.isEmpty && accepted.any { it == s.item }) reserve += s.count
                }
            }

            // The id is the registry key in namespace:path form. The name is the stack's hover
            // name as plain text.
            Gun(
                id = BuiltInRegistries.ITEM.getKey(stack.item).toString(),
                name = stack.hoverName.string,
                ammo = ammo,
                capacity = capacity,
                reserve = reserve,
                fireMode = (if (fireMode != null) fireModeName.invoke(fireMode) as? Component else null)?.string ?: "",
                fireType = if (fireMode != null) fireModeType.invoke(fireMode)?.toString() ?: "" else "",
                reloading = reloading,
                message = (message as? Component)?.string ?: "",
            )
        } catch (e: Throwable) {
            // Read failures are logged once and yield null.
            val cause = (e as? InvocationTargetException)?.cause ?: e
            if (!loggedReadError) {
                loggedReadError = true
                Decimated.LOG.warn("[Decimated] Couldn't read the held Point Blank gun", cause)
            }
            null
        }
    }
}
