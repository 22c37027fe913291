package dev.decimated.server.web

import kotlin.math.floor

fun num(value: Number?): Any? = when (value) {
    null -> null
    is Double -> if (value == floor(value) && !value.isInfinite()) value.toLong() else value
    is Float -> if (value == floor(value.toDouble()).toFloat()) value.toLong() else value
    else -> value
}
