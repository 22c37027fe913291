package dev.decimated.client.feature

// Vanilla hotbar size in GUI pixels.
private const val HOTBAR_WIDTH = 182
private const val HOTBAR_HEIGHT = 22
