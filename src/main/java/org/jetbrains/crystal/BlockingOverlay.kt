package org.jetbrains.crystal

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Whether the window's content is blocked (while a popup of it is open). Snapshot state, so the
 * overlay shows and hides as it changes.
 */
class BlockingOverlayState {
    var displayed: Boolean by mutableStateOf(false)
}

/**
 * The blocking state of the enclosing window; null where the window has none.
 */
val LocalBlockingOverlayState: ProvidableCompositionLocal<BlockingOverlayState?> = staticCompositionLocalOf { null }

/**
 * While the window's blocking state is displayed, covers the content and takes every pointer
 * event, so nothing under it reacts.
 */
@Composable
fun BlockingOverlay() {
    val state = LocalBlockingOverlayState.current ?: return
    if (state.displayed) {
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    awaitPointerEventScope {
                        while (true) {
                            awaitPointerEvent().changes.forEach { it.consume() }
                        }
                    }
                }
        )
    }
}
