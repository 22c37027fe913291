package dev.decimated.server.game

import com.mojang.math.Transformation
import dev.decimated.items.DecimatedItems
import dev.decimated.server.mixin.DisplayAccessor
import dev.decimated.server.mixin.InteractionAccessor
import dev.decimated.server.mixin.ItemDisplayAccessor
import kotlin.math.roundToInt
import net.minecraft.core.BlockPos
import net.minecraft.core.component.DataComponents
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.item.ItemDisplayContext
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.joml.Vector3f

/**
 * The custom models used by the looting systems — loot chests, backpacks, vehicles —
 * and the entities that render them.
 *
 * A model is an `ITEM_DISPLAY` showing the model's prop item, plus one or more
 * `INTERACTION` hitboxes. Every spawned entity carries the tag it was spawned with,
 * so [tagged] and [removeTagged] can find or clear a model again.
 *
 *  - **Vehicles** ([isVehicle]) — scaled 1.5x, with a row of hitboxes along their length.
 *    Cars are 2 blocks tall, trucks 3.
 *  - **Upgrades** ([upgrade]) — flint carrying one of the model ids becomes that model's item.
 */
object LootModels {
    /**
     * Tag prefix for loot chest entities. spawn adds exactly the tag it is given, so callers build
     * the full tag from a prefix.
     */
    const val TAG_PREFIX = "decimated_lootchest:"

    /** Tag prefix for backpack entities. */
    const val BACKPACK_TAG_PREFIX = "decimated_backpack:"

    /** Tagged on a vehicle's display when it is scaled 1.5x. */
    const val VEHICLE_SIZE_TAG = "decimated_vehicle_x1.5"

    // Custom model data id per model.
    private val modelIds = mapOf(
        "medical" to 74330,
        "food" to 74331,
        "military" to 74332,
        "general" to 74333,
        "backpack" to 74334,
        // Vehicles — see isVehicle.
        "car_red" to 74357,
        "car_blue" to 74358,
        "car_white" to 74359,
        "police_car" to 74360,
        "humvee" to 74361,
        "military_truck" to 74362,
        "box_truck" to 74363,
        "ambulance" to 74364,
        "fire_truck" to 74365,
    )

    /** Models that are vehicles. */
    private val vehicles = setOf(
        "car_red", "car_blue", "car_white",
        "police_car", "humvee", "military_truck", "box_truck", "ambulance", "fire_truck"
    )

    /** Trucks: 3 tall. */
    private val tallVehicles = setOf("military_truck", "box_truck", "ambulance", "fire_truck")

    /**
     * The override wins over the category, in any letter case. "car" is not a model id and picks
     * one of the three car colours at random. Any other unknown name becomes "general".
     */
    fun modelForCategory(category: String, override: String? = null): String {
        val wanted = (override ?: category).lowercase()
        if (wanted == "car") return listOf("car_red", "car_blue", "car_white").random()
        return if (wanted in modelIds) wanted else "general"
    }

    /** Whether [model] is a vehicle. */
    fun isVehicle(model: String) = model in vehicles

    /** 2 tall, or 3 for the big trucks. */
    fun vehicleLayers(model: String) = if (model in tallVehicles) 3 else 2

    /** Radius a model's entities span around its centre. */
    fun vehicleRadius(model: String) = if (isVehicle(model)) 4.5 else 1.0

    /** Unit step one block out along the length of a vehicle facing [yaw]. */
    private fun forward(yaw: Float): Pair<Int, Int> {
        // Rounds yaw to the nearest quarter turn, and the second modulo keeps negative yaw in
        // 0..3. For example, -90 gives -1, then 3, so the step is (1, 0). 180 gives 2, so the step
        // is (0, -1).
        val dir = ((((yaw / 90f).roundToInt() % 4) + 4) % 4)
        return when (dir) { 0 -> 0 to 1; 1 -> -1 to 0; 2 -> 0 to -1; else -> 1 to 0 }
    }

    /**
     * Ground cells a vehicle occupies, relative to its centre: five cells along its
     * length, three across.
     */
    fun vehicleFootprint(yaw: Float): List<Pair<Int, Int>> {
        val (fx, fz) = forward(yaw)
        return buildList(15) {
            // The side axis is the forward step turned a quarter turn. At yaw 0 the cells span x
            // -1..1 and z -2..2, which is 15 cells.
            for (along in -2..2) for (side in -1..1) add(
                (fx * along + fz * side) to (fz * along - fx * side)
            )
        }
    }

    /**
     * Every block a deployed [model] occupies — a single cell for crates/backpacks,
     * the full footprint for vehicles.
     */
    fun footprint(model: String, center: BlockPos, yaw: Float): List<BlockPos> {
        if (!isVehicle(model)) return listOf(center)
        return buildList {
            // Layers stack upward from the centre's block, so a car covers 30 blocks and a truck
            // 45.
            for (dy in 0 until vehicleLayers(model)) for ((dx, dz) in vehicleFootprint(yaw)) {
                add(center.offset(dx, dy, dz))
            }
        }
    }

    /**
     * Unknown models fall back to the general prop, and getValue throws if that entry is absent.
     */
    fun modelItem(model: String): ItemStack = ItemStack(
        (DecimatedItems.PROPS[model] ?: DecimatedItems.PROPS.getValue("general")).get()
    )

    /**
     * The model item for a flint [stack] whose custom model data is one of the model ids,
     * or null.
     */
    fun upgrade(stack: ItemStack): ItemStack? {
        if (!stack.`is`(Items.FLINT)) return null
        val cmd = stack.get(DataComponents.CUSTOM_MODEL_DATA)?.value() ?: return null
        // Ids are distinct, so the first match is the only one.
        val model = modelIds.entries.firstOrNull { it.value == cmd }?.key ?: return null
        return modelItem(model)
    }

    /**
     * Spawns the model display at (x, groundY + 0.5, z) plus its interaction hitbox(es),
     * all tagged with [tag]. [backpack] gives a smaller hitbox and never renders as a
     * vehicle. Vehicles get a row of hitboxes along their length.
     */
    fun spawn(
        level: ServerLevel, x: Double, groundY: Double, z: Double,
        yaw: Float, model: String, tag: String, backpack: Boolean = false,
    ) {
        // A backpack never uses vehicle sizing, even if its model name is a vehicle.
        val vehicle = !backpack && isVehicle(model)

        val display = EntityType.ITEM_DISPLAY.create(level) ?: return
        // The display sits half a block above ground. Hitboxes stand at groundY itself.
        display.setPos(x, groundY + 0.5, z)
        display.yRot = yaw
        // Setting the previous-tick yaw too means the first tick starts at yaw rather than turning
        // from another angle.
        display.yRotO = yaw
        display.isNoGravity = true
        display.addTag(tag)
        display.getSlot(0).set(modelItem(model))
        (display as ItemDisplayAccessor).`decimated$setItemTransform`(ItemDisplayContext.NONE)
        val displayAccess = display as DisplayAccessor
        displayAccess.`decimated$setViewRange`(if (vehicle) 2.5f else 1.5f)
        displayAccess.`decimated$setShadowRadius`(if (vehicle) 2.4f else 0.6f)
        displayAccess.`decimated$setShadowStrength`(if (vehicle) 0.7f else 0.6f)
        if (vehicle) {
            // Scaled 1.5x and lifted a quarter block.
            displayAccess.`decimated$setTransformation`(Transformation(
                Vector3f(0f, 0.25f, 0f),
                Quaternionf(),
                Vector3f(1.5f, 1.5f, 1.5f),
                Quaternionf()
            ))
            // Marks displays that carry the 1.5x transformation.
            display.addTag(VEHICLE_SIZE_TAG)
        }
        // The display is added before any hitbox, so a hitbox that fails to create leaves the
        // display in place.
        level.addFreshEntity(display)

        // Interaction hitboxes: vehicles get one per block along their length, everything
        // else a single box.
        if (vehicle) {
            val (fx, fz) = forward(yaw)
            // One box per block along the centre line. Each box's width is centred on its
            // position, so 2.4 reaches 1.2 blocks to each side, enough to cover the three-wide
            // footprint.
            for (along in -2..2) {
                // Trucks get wider and taller boxes than cars.
                val hb = EntityType.INTERACTION.create(level) ?: continue
                hb.setPos(x + fx * along, groundY.toDouble(), z + fz * along)
                hb.addTag(tag)
                (hb as InteractionAccessor).apply {
                    `decimated$setWidth`(if (model in tallVehicles) 2.7f else 2.4f)
                    `decimated$setHeight`(if (model in tallVehicles) 3f else 2f)
                    `decimated$setResponse`(true)
                }
                level.addFreshEntity(hb)
            }
        } else {
            val hb = EntityType.INTERACTION.create(level) ?: return
            hb.setPos(x, groundY.toDouble(), z)
            hb.addTag(tag)
            (hb as InteractionAccessor).apply {
                // The crate box is slightly over one block in each dimension. The backpack box is
                // lower and narrower.
                `decimated$setWidth`(if (backpack) 0.8f else 1.02f)
                `decimated$setHeight`(if (backpack) 0.5f else 1.02f)
                `decimated$setResponse`(true)
            }
            level.addFreshEntity(hb)
        }
    }

    /** Entities in a box of half-size [radius] around (x, y, z) carrying [tag]. */
    fun tagged(level: ServerLevel, x: Double, y: Double, z: Double, radius: Double, tag: String): List<Entity> =
        level.getEntitiesOfClass(
            Entity::class.java,
            AABB.ofSize(Vec3(x, y, z), radius * 2, radius * 2, radius * 2)
        ).filter { tag in it.tags }

    /** Discards all entities carrying [tag] near (x, y, z). */
    fun removeTagged(level: ServerLevel, x: Double, y: Double, z: Double, radius: Double, tag: String) {
        tagged(level, x, y, z, radius, tag).forEach { it.discard() }
    }
}
