package org.jetbrains.crystal

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition
import java.awt.Window

/**
 * The window (or dialog) a composition is shown in, as its content sees it.
 */
interface WindowDescriptor {
    val size: DpSize
    val position: WindowPosition
    val window: Window
    val isFocused: Boolean
    var isVisible: Boolean

    fun close()
}

/**
 * The descriptor of the enclosing window; reading it outside a window throws.
 */
val LocalWindowDescriptor: ProvidableCompositionLocal<WindowDescriptor> = staticCompositionLocalOf {
    error("No WindowDescriptor provided")
}
