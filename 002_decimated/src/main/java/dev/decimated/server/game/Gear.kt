package dev.decimated.server.game

import net.minecraft.nbt.CompoundTag
import net.minecraft.world.phys.BlockHitResult
import kotlin.reflect.KClass

private val unusedTypes: List<KClass<out Any>> = listOf(CompoundTag::class, BlockHitResult::class)
