/*
 * Keeps groups of soldier entities, called posts, stocked across the server. Each post is keyed by
 * its kind and lowercased name and carries an enabled flag, a wanted count, an optional outfit and
 * numeric settings; posts are loaded from and upserted to the soldier_posts table. start() loads
 * the posts, then runs tick() on a repeating task and makes zombies target mortal soldiers. Each
 * tick groups every live soldier by post key, discards extras, and spawns at most three per post
 * inside its circle while a player is near. The wild post is handled apart: it raises wandering
 * soldiers and survivors near random players and discards those far from everyone.
 */
package dev.decimated.server.game

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dev.decimated.gear.Gear
import dev.decimated.gear.GearContent
import dev.decimated.gear.GearNetwork
import dev.decimated.items.MilitaryGear
import dev.decimated.server.core.Events
import dev.decimated.server.core.Log
import dev.decimated.server.core.Server
import dev.decimated.server.core.Tasks
import dev.decimated.server.db.Db
import dev.decimated.soldier.SoldierContent
import dev.decimated.soldier.SoldierEntity
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.MobSpawnType
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal
import net.minecraft.world.entity.monster.Zombie
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level
import net.minecraft.world.level.levelgen.Heightmap
import net.neoforged.bus.api.EventPriority
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent

object Soldiers {
    private val log = Log("Soldiers")
    private val gson = Gson()

    const val MAX = 20

    /**
     * Post key to post, in insertion order, so posts() lists them as loaded or first asked for;
     * load clears and refills it.
     */
    private val posts = linkedMapOf<String, Post>()

    /**
     * Only the key lowercases the name; kind and name keep their case. A new post is disabled with
     * a count of 0, so it spawns nothing until set.
     */
    class Post(
        val kind: String,
        val name: String,
        var enabled: Boolean = false,
        var count: Int = 0,
        var outfit: Map<String, String>? = null,
        var settings: MutableMap<String, Double> = HashMap(),
    ) {
        val key: String get() = key(kind, name)
    }

    /**
     * Only the name is lowercased, so names "Gate" and "gate" of one kind share a key, while kinds
     * differing in case do not.
     */
    fun key(kind: String, name: String) = "$kind:${name.lowercase()}"

    /**
     * Creates and caches a default post in memory on first use without saving it; it reaches the
     * database only when a setter calls save.
     */
    fun post(kind: String, name: String): Post =
        posts.getOrPut(key(kind, name)) { Post(kind, name) }

    fun start() {
        // load runs before the repeating task starts, so the first tick already sees the stored
        // posts.
        load()
        Tasks.repeat("Soldiers", 100) { tick() }
        // Every zombie joining a server-side level gets a priority-3 targeting goal aimed at
        // soldiers, whose filter accepts only those with mortal set to true.
        Events.on<EntityJoinLevelEvent>(EventPriority.NORMAL, false) { e ->
            val zombie = e.entity as? Zombie ?: return@on
            if (e.level.isClientSide) return@on
            zombie.targetSelector.addGoal(
                3,
                NearestAttackableTargetGoal(
                    zombie,
                    SoldierEntity::class.java,
                    true
                ) { (it as? SoldierEntity)?.mortal == true },
            )
        }
    }

    /** Kind and name of the post the wandering soldiers and survivors belong to. */
    const val WILD = "wild"

    /**
     * Unlike post(), the wild post defaults to enabled with a count of six when the table has no
     * row for it.
     */
    fun wild(): Post = posts.getOrPut(key(WILD, WILD)) {
        Post(WILD, WILD, enabled = true, count = 6)
    }

    /** Tunables for the wandering ones, with their defaults and bounds. */
    val WILD_SETTINGS: Map<String, Setting>
        get() = linkedMapOf(
            "chance" to Setting(4.0, 0.0, 100.0, 1.0, "% chance per player every 5 seconds that someone turns up"),
            "min" to Setting(40.0, 4.0, 200.0, 5.0, "nearest they turn up, in blocks"),
            "max" to Setting(80.0, 8.0, 250.0, 5.0, "furthest they turn up, in blocks"),
            "soldiers" to Setting(30.0, 0.0, 100.0, 10.0, "% of them soldiers (the rest survivors)"),
            "despawn" to Setting(128.0, 32.0, 512.0, 16.0, "gone once nobody's this near, in blocks"),
            "guns" to Setting(33.0, 0.0, 100.0, 10.0, "% of survivors carrying a gun"),
        )

    /**
     * Unknown names give 0.0. A stored value wins over the default and is clamped to the bounds,
     * so a stored min of 2 reads back as 4.
     */
    fun wildSetting(name: String): Double {
        val setting = WILD_SETTINGS[name] ?: return 0.0
        return (wild().settings[name] ?: setting.default).coerceIn(setting.min, setting.max)
    }

    /**
     * Unknown names are ignored; values are clamped before storing and the whole wild post is
     * saved, so a chance of 150 is stored as 100.
     */
    fun setWildSetting(name: String, value: Double) {
        val setting = WILD_SETTINGS[name] ?: return
        val post = wild()
        post.settings[name] = value.coerceIn(setting.min, setting.max)
        save(post)
    }

    /**
     * First discards each wild one with no player in its own level inside the despawn radius,
     * compared squared: at 128, a player at squared distance 16384 or more does not count.
     */
    private fun wildTick(soldiers: List<SoldierEntity>) {
        val despawn = wildSetting("despawn")
        for (soldier in soldiers) {
            val near = soldier.level().players().any { it.distanceToSqr(soldier) < despawn * despawn }
            if (!near) soldier.discard()
        }

        val post = wild()
        // The isRemoved check leaves out the ones just discarded, so the count reflects the cull
        // above.
        val have = soldiers.count { it.isAlive && !it.isRemoved }
        if (!post.enabled || have >= post.count) return

        // At most one of them turns up per tick.
        for (player in Server.players()) {
            // The chance roll comes before the other checks; at the default 4, a player passes
            // about one roll in twenty-five.
            if (Random.nextDouble() * 100 >= wildSetting("chance")) continue
            if (player.isSpectator || player.level().dimension() != Level.OVERWORLD) continue

            // Nobody turns up while the player stands inside a place.
            if (Places.all.any { it.world == Server.levelName(player.level()) && it.shape.contains(player.x, player.y, player.z) }) continue

            // The break after the first attempt means one try per tick, even if spawnWild returns
            // null.
            spawnWild(player.serverLevel(), player, null, wildSetting("min"), wildSetting("max"))
            break
        }
    }

    /**
     * Stand one of them up between `from` and `to` blocks from `near`.
     * A random role, kept out of places, when `role` is null; the
     * given role anywhere otherwise.
     */
    fun spawnWild(level: ServerLevel, near: ServerPlayer, role: String?, from: Double, to: Double): SoldierEntity? {
        // Up to 16 tries. Each picks a uniform angle and a distance uniform between from and to,
        // so 40 and 80 give a distance in [40, 80); if to is below from, the distance is always
        // from.
        for (attempt in 0 until 16) {
            val angle = Random.nextDouble() * Math.PI * 2
            val distance = from + Random.nextDouble() * (to - from).coerceAtLeast(0.0)
            val x = (near.x + cos(angle) * distance).toInt()
            val z = (near.z + sin(angle) * distance).toInt()
            // Columns in unloaded chunks are skipped, so no chunk is loaded to place one. The
            // soldier then stands on the top motion-blocking, non-leaf block, and columns whose
            // top holds fluid are rejected.
            if (!level.hasChunkAt(BlockPos(x, 0, z))) continue
            val y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z)
            if (!level.getFluidState(BlockPos(x, y - 1, z)).isEmpty) continue

            // Random ones are never raised inside a place.
            if (role == null && Places.all.any { it.world == Server.levelName(level) && it.shape.contains(x + 0.5, y.toDouble(), z + 0.5) }) continue

            // A null from create ends the whole call, not just this try.
            val soldier = SoldierContent.SOLDIER.get().create(level) ?: return null
            // A given role is used as is. Otherwise the soldiers setting is the percent chance of
            // a soldier: at 30, rolls below 30 give soldier and the rest survivor.
            soldier.role = role ?: (if (Random.nextDouble() * 100 < wildSetting("soldiers")) "soldier" else "survivor")
            soldier.moveTo(x + .5, y.toDouble(), z + .5, Random.nextFloat() * 360, 0f)
            // Wild ones get no postX, postZ or postRadius, unlike those from spawn().
            soldier.post = key(WILD, WILD)
            // Survivors get a bare first name; the others get a rank and surname from name().
            soldier.customName = Component.literal(if (soldier.survivor) FIRST_NAMES.random() else name())
            soldier.finalizeSpawn(level, level.getCurrentDifficultyAt(soldier.blockPosition()), MobSpawnType.MOB_SUMMONED, null)

            // Dressed before addFreshEntity, so dress's check finds the soldier not yet in the
            // level and sends no gear sync.
            if (soldier.survivor) dressSurvivor(soldier) else dress(soldier, null)
            level.addFreshEntity(soldier)

            log.info("A ${soldier.role} turned up at $x, $y, $z near ${near.gameProfile.name}")
            return soldier
        }
        return null
    }

    /**
     * Dress a survivor in odd pieces of camo and gear, with a gun
     * only by chance.
     */
    private fun dressSurvivor(soldier: SoldierEntity) {
        // One camo serves all four worn pieces; an id MilitaryGear doesn't know leaves that slot
        // empty.
        val camo = CAMOS.random()
        // Each piece has a one-in-four chance of being worn.
        listOf(
            EquipmentSlot.HEAD to "helmet",
            EquipmentSlot.CHEST to "jacket",
            EquipmentSlot.LEGS to "trousers",
            EquipmentSlot.FEET to "boots",
        ).forEach { (slot, part) ->
            val has = Random.nextInt(4) == 0
            soldier.setItemSlot(slot, if (has) survivorPiece(camo, part) else ItemStack.EMPTY)
        }

        val gear = GearContent.gear(soldier)
        // A kevlar vest one time in six and an assault pack two in five, with the goggle slot
        // always cleared.
        gear.setStackInSlot(Gear.PLATE, if (Random.nextInt(6) == 0) ItemStack(GearContent.KEVLAR_VEST.get()) else ItemStack.EMPTY)
        gear.setStackInSlot(Gear.BACKPACK, if (Random.nextInt(5) < 2) ItemStack(GearContent.WOODLAND_ASSAULT_PACK.get()) else ItemStack.EMPTY)
        gear.setStackInSlot(Gear.HEAD, ItemStack.EMPTY)

        // The "guns" setting decides how many of them carry one.
        val gun = if (Random.nextDouble() * 100 < wildSetting("guns")) guns.randomOrNull()?.let(::ItemStack) ?: ItemStack.EMPTY else ItemStack.EMPTY
        // The gun is empty when the roll fails or no gun items were found. It sits in soldier.gun
        // while the hand stays empty and alwaysArmed is false.
        soldier.gun = gun
        soldier.alwaysArmed = false
        soldier.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY)

        // Survivors get plain player health.
        soldier.getAttribute(Attributes.MAX_HEALTH)?.baseValue = 20.0
        // Base max health is set first, so the health of 20 is not capped by a lower maximum.
        soldier.health = 20f
    }

    private fun load() {
        // A null result from Db.now becomes an empty list, and posts is cleared either way, so a
        // failed read leaves no posts in memory.
        val rows = Db.now("Loading soldier posts") { db ->
            db.useConnection { c ->
                c.prepareStatement("SELECT kind, name, enabled, count, outfit, settings FROM soldier_posts").use { s ->
                    s.executeQuery().use { r ->
                        buildList {
                            while (r.next()) add(
                                Post(
                                    r.getString("kind"),
                                    r.getString("name"),
                                    r.getBoolean("enabled"),
                                    r.getInt("count"),
                                    r.getString("outfit")?.let {
                                        // Malformed outfit JSON becomes null, and malformed
                                        // settings become an empty map, rather than failing the
                                        // row.
                                        runCatching { gson.fromJson<Map<String, String>>(it, object : TypeToken<Map<String, String>>() {}.type) }.getOrNull()
                                    },
                                    HashMap(
                                        r.getString("settings")?.let {
                                            runCatching { gson.fromJson<Map<String, Double>>(it, object : TypeToken<Map<String, Double>>() {}.type) }.getOrNull()
                                        } ?: emptyMap()
                                    ),
                                )
                            )
                        }
                    }
                }
            }
        } ?: emptyList()
        posts.clear()
        // Rows are keyed again through Post.key, from kind and lowercased name.
        rows.forEach { posts[it.key] = it }
        log.info("Loaded ${posts.size} soldier post(s)")
    }

    /**
     * Outfit and settings are serialised now on the calling thread, while kind, name, enabled and
     * count are read when the deferred write runs.
     */
    private fun save(post: Post) {
        val outfit = post.outfit?.let(gson::toJson)
        // An empty settings map is written as NULL, which load turns back into an empty map.
        val settings = post.settings.takeIf { it.isNotEmpty() }?.let(gson::toJson)
        Db.later("Saving a soldier post") { db ->
            db.useConnection { c ->
                c.prepareStatement(
                    "INSERT INTO soldier_posts (kind, name, enabled, count, outfit, settings) VALUES (?, ?, ?, ?, ?, ?)\n                       ON CONFLICT (kind, name) DO UPDATE SET enabled = EXCLUDED.enabled, count = EXCLUDED.count, outfit = EXCLUDED.outfit, settings = EXCLUDED.settings"
                ).use { s ->
                    s.setString(1, post.kind)
                    // The name is lowercased to match the key; the upsert on (kind, name)
                    // overwrites every other column.
                    s.setString(2, post.name.lowercase())
                    s.setBoolean(3, post.enabled)
                    s.setInt(4, post.count)
                    s.setString(5, outfit)
                    s.setString(6, settings)
                    s.executeUpdate()
                }
            }
        }
    }

    /** Where a place's soldiers walk, and how far out they go. */
    data class Circle(val world: String, val x: Double, val z: Double, val radius: Double, val title: String)

    /**
     * Only place posts have a circle. Any other kind, or a name Places.find doesn't know, gives
     * null, and tick then keeps none of that post's soldiers.
     */
    fun circle(kind: String, name: String): Circle? = when (kind) {
        "place" -> Places.find(name)?.let {
            // Centre x and z and the radius of the place's shape, widened to doubles.
            val (x, z, r) = SafeZones.circleOf(it.shape)
            Circle(it.world, x.toDouble(), z.toDouble(), r.toDouble(), it.title)
        }
        else -> null
    }

    /** Every soldier alive on the server, grouped by post key. */
    fun all(): Map<String, List<SoldierEntity>> {
        // Only living soldiers from every level are gathered. Each list keeps the order
        // getEntities returned, which decides which ones tick drops.
        val out = HashMap<String, MutableList<SoldierEntity>>()
        for (level in Server.mc.allLevels) {
            for (soldier in level.getEntities(SoldierContent.SOLDIER.get()) { it.isAlive }) {
                out.getOrPut(soldier.post) { mutableListOf() }.add(soldier)
            }
        }
        return out
    }

    private fun tick() {
        val all = all()

        // The wild list may be empty; wildTick still runs so that it can spawn.
        val wild = all[key(WILD, WILD)].orEmpty()
        wildTick(wild)

        for ((key, soldiers) in all) {
            if (key == key(WILD, WILD)) continue
            val post = posts[key]
            // Entries beyond a post's count are discarded. An unknown or disabled post, or one
            // without a circle, keeps 0, so a disabled post with 5 soldiers loses all 5.
            val keep = if (post != null && post.enabled && circle(post.kind, post.name) != null) post.count else 0
            soldiers.drop(keep).forEach { it.discard() }
        }

        for (post in posts.values) {
            // Skipped because wildTick does the wild post's spawning.
            if (post.kind == WILD) continue
            if (!post.enabled || post.count <= 0) continue

            val have = all[post.key]?.size ?: 0
            if (have >= post.count) continue

            // Only spawn them while a player is near the circle.
            val circle = circle(post.kind, post.name) ?: continue
            val level = Server.level(circle.world) ?: continue
            // Players are checked only in the circle's level and only horizontally; a radius-40
            // circle spawns while someone is within 200 blocks of its centre.
            if (level.players().none { (hypot(it.x - circle.x, it.z - circle.z)) < circle.radius + 160 }) continue

            // At most three per tick: wanting 10 with 4 alive spawns 3 now, then 3 on the next
            // tick, and so on.
            repeat(min(3, post.count - have)) { spawn(level, post, circle) }
        }
    }

    /**
     * Up to 12 tries. The square root of a uniform value spreads points evenly over the disc's
     * area within 80% of the radius, so radius 50 keeps them within 40 blocks. If every try fails,
     * nothing spawns until the next tick.
     */
    private fun spawn(level: ServerLevel, post: Post, circle: Circle) {
        for (attempt in 0 until 12) {
            val angle = Random.nextDouble() * Math.PI * 2
            val distance = sqrt(Random.nextDouble()) * circle.radius * .8
            val x = (circle.x + cos(angle) * distance).toInt()
            val z = (circle.z + sin(angle) * distance).toInt()
            if (!level.hasChunkAt(BlockPos(x, 0, z))) continue
            val y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z)
            if (!level.getFluidState(BlockPos(x, y - 1, z)).isEmpty) continue

            val soldier = SoldierContent.SOLDIER.get().create(level) ?: return
            soldier.moveTo(x + .5, y.toDouble(), z + .5, Random.nextFloat() * 360, 0f)
            soldier.post = post.key
            soldier.postX = circle.x
            soldier.postZ = circle.z
            soldier.postRadius = circle.radius
            soldier.customName = Component.literal(name())
            soldier.finalizeSpawn(level, level.getCurrentDifficultyAt(soldier.blockPosition()), MobSpawnType.MOB_SUMMONED, null)
            // Dressed before being added, so dress's sync check does not fire for it.
            dress(soldier, post.outfit)
            level.addFreshEntity(soldier)
            return
        }
    }

    private fun name() = "${RANKS.random()} ${SURNAMES.random()}"

    /**
     * Null, blank, unparseable or unregistered ids all give an empty stack, so a stale outfit
     * entry leaves that slot bare instead of failing.
     */
    private fun item(id: String?): ItemStack {
        if (id.isNullOrBlank()) return ItemStack.EMPTY
        val location = ResourceLocation.tryParse(id) ?: return ItemStack.EMPTY
        return BuiltInRegistries.ITEM.getOptional(location).orElse(null)?.let(::ItemStack) ?: ItemStack.EMPTY
    }

    /**
     * The reverse of item(): an empty stack gives null, and outfitOf then leaves that key out.
     */
    private fun idOf(stack: ItemStack): String? =
        if (stack.isEmpty) null else BuiltInRegistries.ITEM.getKey(stack.item).toString()

    /**
     * Give them something to stand up in. A post's own outfit when
     * they have one, otherwise a random camo with random gear.
     */
    fun dress(soldier: SoldierEntity, outfit: Map<String, String>?) {
        // Both branches overwrite every slot. With an outfit, a missing key clears its slot.
        val gear = GearContent.gear(soldier)
        if (outfit != null) {
            soldier.setItemSlot(EquipmentSlot.HEAD, item(outfit["head"]))
            soldier.setItemSlot(EquipmentSlot.CHEST, item(outfit["chest"]))
            soldier.setItemSlot(EquipmentSlot.LEGS, item(outfit["legs"]))
            soldier.setItemSlot(EquipmentSlot.FEET, item(outfit["feet"]))
            soldier.gun = item(outfit["gun"])
            gear.setStackInSlot(Gear.PLATE, item(outfit["plate"]))
            gear.setStackInSlot(Gear.BACKPACK, item(outfit["backpack"]))
            gear.setStackInSlot(Gear.HEAD, item(outfit["goggles"]))
        } else {
            val camo = CAMOS.random()
            soldier.setItemSlot(EquipmentSlot.HEAD, dressPiece(camo, "helmet"))
            soldier.setItemSlot(EquipmentSlot.CHEST, dressPiece(camo, "jacket"))
            soldier.setItemSlot(EquipmentSlot.LEGS, dressPiece(camo, "trousers"))
            soldier.setItemSlot(EquipmentSlot.FEET, dressPiece(camo, "boots"))

            soldier.gun = guns.randomOrNull()?.let(::ItemStack) ?: ItemStack.EMPTY

            // Plates are weighted towards the middle tiers.
            gear.setStackInSlot(Gear.PLATE, ItemStack(listOf(GearContent.KEVLAR_VEST, GearContent.TACTICAL_VEST, GearContent.TACTICAL_VEST, GearContent.PLATE_CARRIER, GearContent.PLATE_CARRIER, GearContent.HEAVY_ARMOR).random().get()))
            // Out of ten rolls: four give an assault pack, two a rucksack, four nothing.
            gear.setStackInSlot(Gear.BACKPACK, when (Random.nextInt(10)) {
                in 0..3 -> ItemStack(GearContent.WOODLAND_ASSAULT_PACK.get())
                in 4..5 -> ItemStack(GearContent.MULTICAM_RUCKSACK.get())
                else -> ItemStack.EMPTY
            })
            // Out of twenty rolls: seven give night vision, four thermal, nine nothing.
            gear.setStackInSlot(Gear.HEAD, when (Random.nextInt(20)) {
                in 0..6 -> ItemStack(GearContent.NIGHT_VISION_GOGGLES.get())
                in 7..10 -> ItemStack(GearContent.THERMAL_GOGGLES.get())
                else -> ItemStack.EMPTY
            })
        }

        // One in three keeps the gun in hand all the time.
        soldier.alwaysArmed = Random.nextInt(3) == 0
        // The hand gets a copy, so the held stack and the stored gun are separate stacks; an empty
        // gun leaves the hand empty even when alwaysArmed is set.
        soldier.setItemSlot(EquipmentSlot.MAINHAND, if (soldier.alwaysArmed) soldier.gun.copy() else ItemStack.EMPTY)

        // Gear is synced only when the soldier is already the entity under its id in its level, as
        // when setOutfit re-dresses live soldiers.
        if (soldier.level().getEntity(soldier.id) === soldier) GearNetwork.syncGear(soldier)
    }

    /** Read a player's own kit back into an outfit map. */
    fun outfitOf(player: ServerPlayer): Map<String, String> {
        // Only non-empty slots become entries, so a player without goggles yields no goggles key
        // and dress later clears that slot. Whatever is in the main hand is saved as gun.
        val gear = GearContent.gear(player)
        return listOf(
            idOf(player.getItemBySlot(EquipmentSlot.HEAD))?.let { "head" to it },
            idOf(player.getItemBySlot(EquipmentSlot.CHEST))?.let { "chest" to it },
            idOf(player.getItemBySlot(EquipmentSlot.LEGS))?.let { "legs" to it },
            idOf(player.getItemBySlot(EquipmentSlot.FEET))?.let { "feet" to it },
            idOf(player.mainHandItem)?.let { "gun" to it },
            idOf(gear.plate())?.let { "plate" to it },
            idOf(gear.backpack())?.let { "backpack" to it },
            idOf(gear.head())?.let { "goggles" to it },
        ).filterNotNull().toMap()
    }

    /**
     * Changes take effect on the next tick: a lower count discards extras, and a higher one spawns
     * up to three per tick.
     */
    fun setCount(post: Post, count: Int) { post.count = count; save(post) }
    fun setEnabled(post: Post, enabled: Boolean) { post.enabled = enabled; save(post) }
    /**
     * Soldiers already alive are re-dressed at once; a null outfit gives them random kit.
     */
    fun setOutfit(post: Post, outfit: Map<String, String>?) {
        post.outfit = outfit
        save(post)
        for (soldier in all()[post.key].orEmpty()) dress(soldier, outfit)
    }

    /**
     * Returns the map's live values view, not a copy.
     */
    fun posts(): Collection<Post> = posts.values

    /**
     * Discards the post's living soldiers and returns how many there were; tick then refills the
     * post up to its count, three at a time.
     */
    fun respawn(post: Post): Int {
        val soldiers = all()[post.key].orEmpty()
        soldiers.forEach { it.discard() }
        return soldiers.size
    }

    data class Setting(val default: Double, val min: Double, val max: Double, val step: Double, val about: String)

    private val CAMOS = listOf("forest", "desert", "snow", "urban", "digital")

    /**
     * Builds the same ids as dressPiece; an id MilitaryGear doesn't know gives an empty stack.
     */
    private fun survivorPiece(camo: String, name: String): ItemStack {
        val id = if (camo == "forest") "military_$name" else "military_${name}_$camo"
        return (MilitaryGear.ITEMS_BY_ID[id]?.get())?.let(::ItemStack) ?: ItemStack.EMPTY
    }

    private fun dressPiece(camo: String, name: String): ItemStack {
        // Forest pieces carry no camo suffix in their ids.
        val id = if (camo == "forest") "military_$name" else "military_${name}_$camo"
        return (MilitaryGear.ITEMS_BY_ID[id]?.get())?.let(::ItemStack) ?: ItemStack.EMPTY
    }

    // Every registered item that is a Point Blank gun, found by class name.
    private val guns: List<Item> by lazy {
        // Computed once, on first use. Each registered item's class chain is walked and matched to
        // a fully qualified class name as a string, so no compile-time link to that gun class is
        // needed. If nothing matches, the list is empty and soldiers go unarmed.
        BuiltInRegistries.ITEM.filter {
            var cls: Class<*>? = it.javaClass
            while (cls != null) {
                if (cls.name == "com.vicmatskiv.pointblank.item.GunItem") return@filter true
                cls = cls.superclass
            }
            false
        }.also { log.info("Soldiers carry Point Blank's ${it.size} gun(s)") }
    }

    private val FIRST_NAMES = listOf(
        "Mike", "Sarah", "Dmitri", "Ana", "Tom", "Leah", "Marcus", "Ines", "Joel", "Nora",
        "Viktor", "Jade", "Owen", "Rosa", "Eli", "Maya", "Sam", "Hana", "Luke", "Zoe",
    )
    /**
     * Repeated entries weight the draw: Pvt., Cpl. and Sgt. each come up twice as often as Pfc.,
     * SSgt. or Lt.
     */
    private val RANKS = listOf("Pvt.", "Pvt.", "Pfc.", "Cpl.", "Cpl.", "Sgt.", "Sgt.", "SSgt.", "Lt.")
    private val SURNAMES = listOf(
        "Miller", "Hayes", "Novak", "Reyes", "Carter", "Brooks", "Kowalski", "Jensen", "Ortiz", "Walsh",
        "Becker", "Price", "Dalton", "Morales", "Harper", "Lindqvist", "Okafor", "Petrov", "Sullivan",
        "Tanaka", "Vance", "Whitaker", "Young",
    )
}
