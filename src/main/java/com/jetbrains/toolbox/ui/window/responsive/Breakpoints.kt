package com.jetbrains.toolbox.ui.window.responsive

import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.window.APP_FULL_WINDOW_MIN_WIDTH

/**
 * Width breakpoints that decide the sidebar mode.
 *
 * Breakpoint logic:
 * - Full → width at or above [Full]
 * - Compact → width at or above [Compact]
 * - Hidden → anything narrower
 */
internal object Breakpoints {

    /** Full max range: 640px and wider */
    val FullMax = 640.dp

    /** Full range: 560-639px */
    val Full = 560.dp

    /** Compact range: 496-559px */
    val Compact = 496.dp

    // Hidden range: <496px

    /** Minimum width of the full app window */
    private val Min = APP_FULL_WINDOW_MIN_WIDTH
}
