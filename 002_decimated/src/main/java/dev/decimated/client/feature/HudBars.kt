package dev.decimated.client.feature

// Vanilla hotbar size in GUI pixels.
internal const val HOTBAR_WIDTH = 182
/**
 * Hotbar draws its frame and off-hand pocket at this height from the screen's bottom.
 */
internal const val HOTBAR_HEIGHT = 22
