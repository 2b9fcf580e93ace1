package org.jetbrains.crystal.decorations

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import org.jetbrains.crystal.layout.alignedByBaseline

/**
 * Shows [icon] as the mouse pointer over this element while [enabled].
 */
fun Modifier.cursor(icon: PointerIcon, enabled: Boolean = true): Modifier =
    if (enabled) pointerHoverIcon(icon) else this

/**
 * A click on this element (on no child that takes the click) clears the keyboard focus.
 */
fun Modifier.focusClearer(): Modifier = composed {
    val focusManager = LocalFocusManager.current
    pointerInput(focusManager) {
        detectTapGestures { focusManager.clearFocus() }
    }
}

/**
 * Calls [onSecondaryClick] on a secondary (right) mouse click; the same handler as [onRightClick].
 */
@Composable
fun Modifier.onSecondaryClick(
    enabled: Boolean = true,
    onSecondaryClick: () -> Unit
): Modifier = onRightClick(enabled = enabled, onClick = onSecondaryClick)

/**
 * The older name of [org.jetbrains.crystal.layout.alignedByBaseline].
 */
@Composable
fun RowScope.AlignableByBaseline(content: @Composable () -> Unit) = alignedByBaseline(content = content)
