package dev.decimated.client.feature

import dev.decimated.client.Feature
import dev.decimated.client.gfx.Game
import dev.decimated.client.gfx.Hud
import dev.decimated.client.gfx.World
import dev.decimated.client.net.Link
import dev.decimated.client.net.PlayerData
import net.minecraft.client.gui.screens.Screen
import kotlin.math.roundToInt

/**
 * Adds a stats panel to the left of the vanilla inventory and container screens. It combines live
 * vitals, conditions, account totals and quest progress.
 */
object InventoryPanel : Feature() {

  /** Screen class names the panel is drawn on. */
  private val SCREENS = setOf("InventoryScreen", "ContainerScreen")

  /** The vanilla inventory is 176 wide (GUI units); the panel sits left of it. */
  private const val INVENTORY_WIDTH = 176
  private const val PANEL_WIDTH = 118
  /** Natural panel height, used when there is no quest section to fit. */
  private const val PANEL_HEIGHT = 166
  private const val RED = 0xFFC4262C
  private const val TEXT = 0xFFE7E5E4
  private const val LABEL = 0xFFA8A29E
  private const val MUTED = 0xFF6B6461
  private const val WARN = 0xFFF05252
  private const val BAR_BACK = 0xFF0B0909
  private const val OUTLINE = 0xFF050404
  private const val QUEST_ACCENT = 0xFFFCD34D
  private const val QUEST_ROW = 20

  /**
   * Panel frame: a dark gradient body inside an outline, one-pixel bevel rules and L-shaped red
   * corner brackets.
   */
  fun frame(x: Int, y: Int, w: Int, h: Int) {
    Hud.gradient(x, y, x + w, y + h, 0xF02C2827, 0xF01B1818)
    Hud.outline(x, y, w, h, OUTLINE)
    Hud.rect(x + 1, y + 1, x + w - 1, y + 2, 0xFF4D4745)
    Hud.rect(x + 1, y + 1, x + 2, y + h - 1, 0xFF4D4745)
    Hud.rect(x + 1, y + h - 2, x + w - 1, y + h - 1, 0xFF0F0D0D)
    Hud.rect(x + w - 2, y + 1, x + w - 1, y + h - 1, 0xFF0F0D0D)
    val l = 7
    val corners = listOf(
      listOf(x + 3, y + 3, 1, 1), listOf(x + w - 4, y + 3, -1, 1),
      listOf(x + 3, y + h - 4, 1, -1), listOf(x + w - 4, y + h - 4, -1, -1),
    )
    for ((cx, cy, dx, dy) in corners) {
      // Each corner draws a 7-pixel arm in each direction, pointing inward by dx and dy. minOf and
      // maxOf put the edges in left-to-right order when the direction is negative.
      Hud.rect(minOf(cx, cx + (l - 1) * dx), cy, maxOf(cx, cx + (l - 1) * dx) + 1, cy + 1, RED)
      Hud.rect(cx, minOf(cy, cy + (l - 1) * dy), cx + 1, maxOf(cy, cy + (l - 1) * dy) + 1, RED)
    }
  }

  /** A dark rule with a lighter one-pixel rule beneath it. */
  private fun divider(x: Int, y: Int, w: Int) {
    Hud.rect(x, y, x + w, y + 1, 0xFF0F0D0D)
    Hud.rect(x, y + 1, x + w, y + 2, 0xFF3A3534)
  }

  /**
   * A row's icon: the GUI sprite when one is given, otherwise the item scaled down to the
   * sprite's 9-pixel size.
   */
  private fun icon(sprite: String?, item: String, x: Int, y: Int) {
    if (sprite != null) {
      Hud.sprite(sprite, x, y, 9, 9)
    } else {
      // Same balance rule as the panel's push and pop.
      Hud.push()
      try {
        // 0.5625 is 9/16, which shrinks a 16-pixel item to the 9-pixel sprite size.
        Hud.translate(x, y); Hud.scale(0.5625); Hud.item(item, 0, 0)
      } finally {
        Hud.pop()
      }
    }
  }

  override fun screenDraw(screen: Screen, mouseX: Int, mouseY: Int, partialTick: Float) {
    // This compares simple class names, so subclasses with other names get no panel.
    if (screen.javaClass.simpleName !in SCREENS || !Game.inGame()) return
    val w = screen.width
    val h = screen.height
    val inventoryX = (w - INVENTORY_WIDTH) / 2
    val x = inventoryX - PANEL_WIDTH - 4
    // The panel needs 118 + 4 pixels plus a 2-pixel margin left of the inventory, so it only
    // appears when the scaled screen is at least 424 wide. At 320 wide, x would be -50.
    if (x < 2) return                                         // not enough room beside the UI at this scale

    val player = Link.player
    // Active conditions, shown as a warning line below the totals.
    val conditions = listOfNotNull(
      if (player?.bleeding == true) "Bleeding" else null,
      if (player?.brokenLeg == true) "Broken leg" else null,
    )
    val quests = player?.quests()?.take(3).orEmpty()
    // The quest section starts lower when the warning line is present; the frame grows to fit the
    // quest rows and stays vertically centred.
    val questsTop = 142 + (if (conditions.isNotEmpty()) 12 else 0)
    val panelHeight = if (quests.isNotEmpty())
      // Height is the quest top, plus 18 for the header, plus 20 per quest, plus 4 padding. Three
      // quests with no warning line give 142 + 18 + 60 + 4 = 224, taller than the natural 166.
      maxOf(PANEL_HEIGHT, questsTop + 18 + quests.size * QUEST_ROW + 4)
    else PANEL_HEIGHT
    // Clamped to 2 so the top stays on screen; a panel taller than the screen runs off the bottom
    // instead.
    val y = maxOf(2, (h - panelHeight) / 2)

    // Drawn at z 300 so the panel sits above the screen's own content.
    Hud.push()
    // Pop sits in finally so the push stays balanced even if a draw call throws.
    try {
      Hud.translate(0, 0, 300)
      frame(x, y, PANEL_WIDTH, panelHeight)

      // Identity: the player's face and name, then level and clan tag.
      Hud.face("", x + 8, y + 9, 16)
      Hud.text(Game.playerName(), x + 29, y + 9, TEXT)
      val clanTag = player?.clan?.let { " §8· §b[${it.tag}]" } ?: ""
      Hud.text("§7Lv §b${Game.level()}$clanTag", x + 29, y + 19, TEXT, false)

      // Experience progress under the identity.
      val barX = x + 29
      val barW = 81
      Hud.rect(barX - 1, y + 28, barX + barW + 1, y + 32, OUTLINE)
      Hud.bar(barX, y + 29, barW, 2, Game.xpProgress(), 0xFF80FF20, BAR_BACK)
      divider(x + 7, y + 35, 104)

      // Bars fill the space between the label column and the right-aligned value.
      val left = x + 8
      val barStart = x + 58
      val right = x + PANEL_WIDTH - 8
      var rowY = y + 42

      fun row(
        sprite: String?, item: String, label: String,
        fraction: Double?, barColor: Number, value: String, valueColor: Number = LABEL,
      ) {
        icon(sprite, item, left, rowY)
        Hud.text(label, left + 12, rowY + 1, LABEL, false)
        val valueWidth = Hud.textWidth(value)
        if (fraction != null) {
          val barRight = right - valueWidth - 4
          Hud.rect(barStart - 1, rowY + 2, barStart + (barRight - barStart) + 1, rowY + 7, OUTLINE)
          Hud.bar(barStart, rowY + 3, barRight - barStart, 3, fraction, barColor, BAR_BACK)
        }
        Hud.text(value, right - valueWidth, rowY + 1, valueColor, false)
        rowY += 13
      }

      // Health switches to the warning colour at a quarter or below.
      val health = Game.health()
      // The divisor is at least 1, so a maximum health of zero cannot divide by zero.
      val healthFraction = health / maxOf(1.0, Game.maxHealth())
      row(
        "hud/heart/full", "minecraft:red_dye", "Health", healthFraction,
        if (healthFraction <= 0.25) WARN else 0xFFE5484D,
        kotlin.math.ceil(health).toInt().toString(),
      )
      // Vanilla hunger runs from 0 to 20.
      row(
        "hud/food_full", "minecraft:cooked_beef", "Hunger", Game.food() / 20.0, 0xFFE8893A,
        Game.food().toString(),
      )
      // Thirst comes from the linked player data; without it the row shows no bar.
      if (player != null) {
        val thirstLow = player.thirst <= 25
        row(
          "hud/air", "minecraft:water_bucket", "Thirst", player.thirst / 100,
          if (thirstLow) WARN else 0xFF4AA3DF,
          "${player.thirst.roundToInt()}%",
        )
      } else {
        row("hud/air", "minecraft:water_bucket", "Thirst", null, 0, "--", MUTED)
      }

      // Infection: clean, or the current stage with its progress; stage 3 and up uses the warning colour.
      if (player == null) {
        row(null, "minecraft:rotten_flesh", "Infection", null, 0, "--", MUTED)
      } else if (!player.infected) {
        row(null, "minecraft:rotten_flesh", "Infection", null, 0, "Clean", 0xFF7C8F78)
      } else {
        val color = if (player.infectionStage >= 3) WARN else 0xFF5BBF4A
        row(
          null, "minecraft:rotten_flesh", "Infection", player.infectionProgress, color,
          "S${player.infectionStage}", color,
        )
      }
      row(
        "hud/armor_full", "minecraft:iron_chestplate", "Armor", null, 0, "${Game.armor()}",
        TEXT,
      )
      divider(x + 7, rowY + 1, 104)
      rowY += 8

      // Account totals: coins, kills and deaths.
      val currencies = listOf(
        Triple("⛃", QUEST_ACCENT, player?.coins),     // Coins
        Triple("⚔", 0xFFF87171, player?.kills),       // Kills
        Triple("☠", LABEL, player?.deaths),           // Deaths
      )
      // Three 34-wide cells span 102 pixels from the left padding, and each box is drawn 3 pixels
      // narrower to leave gaps.
      val cellW = 34
      currencies.forEachIndexed { i, (glyph, color, value) ->
        val cx = x + 8 + i * cellW
        Hud.rect(cx, rowY, cx + cellW - 3, rowY + 22, 0x40000000)
        Hud.textCentered(glyph, cx + (cellW - 3) / 2, rowY + 2, color, false)
        val shown = value?.let { World.formatNumber(it) } ?: "--"
        Hud.textCentered(shown, cx + (cellW - 3) / 2, rowY + 12,
          if (value == null) MUTED else TEXT, false)
      }
      // Covers the 22-pixel cell height plus a 5-pixel gap.
      rowY += 27

      // Blinking warning line naming the active conditions.
      if (conditions.isNotEmpty()) {
        val warning = "! " + conditions.joinToString(" · ")
        // Each second shows the warning colour for 650 ms, then the normal text colour for 350 ms.
        val warningColor = if (System.currentTimeMillis() % 1000 < 650) WARN else TEXT
        Hud.text(warning, left, rowY, warningColor, false)
      }

      // Quests: up to three, each with its name, count and progress track.
      if (quests.isNotEmpty()) {
        var questY = y + questsTop
        divider(x + 7, questY, 104)
        Hud.text("QUESTS", left, questY + 6, QUEST_ACCENT, false)
        questY += 18
        val maxWidth = right - left
        for (quest in quests) {
          val progress = quest.progress.toInt()
          val amount = quest.amount.toInt()
          val progressText = "$progress/$amount"
          // An amount of zero or less counts as complete as soon as it is shown.
          val complete = progress >= amount
          val textWidth = Hud.textWidth(progressText)
          // The name is shortened so it and the count share one line.
          Hud.text(fit(quest.name, maxWidth - textWidth - 6), left, questY, TEXT, false)
          Hud.text(progressText, right - textWidth, questY, if (complete) 0xFF4ADE80 else LABEL, false)
          questBar(left, questY + 10, maxWidth, progress, amount, if (complete) 0xFF4ADE80 else QUEST_ACCENT)
          questY += QUEST_ROW
        }
      }
    } finally {
      Hud.pop()
    }
  }

  /**
   * Fits text to a width by dropping characters from the tail and appending an ellipsis.
   */
  fun fit(text: String, width: Int): String {
    if (Hud.textWidth(text) <= width) return text
    var cut = text
    // The loop stops at one character, so a width too small for even that still returns one
    // character plus the ellipsis, wider than asked.
    while (cut.length > 1 && Hud.textWidth("$cut…") > width) cut = cut.dropLast(1)
    return cut.trimEnd() + "…"
  }

  /**
   * The quest track. Amounts from 1 to 20 are drawn as separate segments; any other amount uses a
   * continuous bar.
   */
  private fun questBar(x: Int, y: Int, width: Int, progress: Int, amount: Int, color: Number) {
    Hud.rect(x - 1, y - 1, x + width + 1, y + 4, OUTLINE)
    if (amount in 1..20) {
      // Segments share the width with one-pixel gaps. For a width of 102 and an amount of 5, each
      // slot is (102 - 4) / 5 = 19.6. Rounding each start and end separately keeps the last
      // segment ending at the right edge.
      val slot = (width - (amount - 1)) / amount.toDouble()
      for (i in 0 until amount) {
        val sx = (x + i * (slot + 1)).roundToInt()
        val ex = (x + i * (slot + 1) + slot).roundToInt()
        Hud.rect(sx, y, ex, y + 3, if (i < progress) color else BAR_BACK)
      }
    } else {
      // Amounts outside 1..20 use a continuous fill; an amount of zero or less draws an empty bar.
      Hud.bar(x, y, width, 3, if (amount > 0) progress.toDouble() / amount else 0.0, color, BAR_BACK)
    }
  }
}
