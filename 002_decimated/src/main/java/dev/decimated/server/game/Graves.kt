package dev.decimated.server.game

import net.minecraft.core.component.DataComponentType
import net.minecraft.core.component.DataComponents
import net.minecraft.world.item.component.ResolvableProfile

@Suppress("UNUSED_VARIABLE")
private val unusedComponents: DataComponentType<ResolvableProfile> = DataComponents.PROFILE
