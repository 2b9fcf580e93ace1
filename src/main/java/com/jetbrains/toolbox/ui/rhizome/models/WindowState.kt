package com.jetbrains.toolbox.ui.rhizome.models

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition

/**
 * Placement, position and size of a window.
 */
data class WindowState(
    val placement: WindowPlacement,
    var position: WindowPosition,
    var size: DpSize,
)
