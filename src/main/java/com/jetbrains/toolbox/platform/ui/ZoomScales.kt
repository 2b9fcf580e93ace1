package com.jetbrains.toolbox.platform.ui

/** The zoom steps the appearance settings offer and the zoom actions move between, in ascending order. */
object ZoomScales {
    val defaultScale = 1.0f
    val availableScales = listOf(0.8f, 0.9f, 1.0f, 1.1f, 1.25f, 1.5f, 1.75f, 2.0f)

    fun nextScale(scale: Float): Float? = availableScales.firstOrNull { it > scale }

    fun previousScale(scale: Float): Float? = availableScales.lastOrNull { it < scale }
}
