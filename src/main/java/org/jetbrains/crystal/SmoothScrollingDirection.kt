package org.jetbrains.crystal

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.abs

/** The direction of the scroll gesture in progress, so nested scrollables of the other direction can step aside. */
enum class SmoothScrollingDirection { Horizontal, Vertical }

/** The direction of the scroll gesture in progress under the nearest [SmoothScrollingDirectionProvider]; null while none is. */
val LocalSmoothScrollingDirection = compositionLocalOf<SmoothScrollingDirection?> { null }

// A gesture ends when no scroll event has come for this long.
private const val GestureEndMillis = 200L

/**
 * Watches the scroll events over [content] (before its scrollables take them) and provides the
 * direction of the gesture in progress: the axis of its first event, kept until the gesture
 * pauses.
 */
@Composable
fun SmoothScrollingDirectionProvider(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    var direction by remember { mutableStateOf<SmoothScrollingDirection?>(null) }
    var lastEventAt by remember { mutableStateOf(0L) }
    Box(
        modifier.pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    if (event.type != PointerEventType.Scroll) continue
                    val delta = event.changes.firstOrNull()?.scrollDelta ?: continue
                    val now = event.changes.first().uptimeMillis
                    if (direction == null || now - lastEventAt > GestureEndMillis) {
                        direction = when {
                            delta.x == 0f && delta.y == 0f -> null
                            abs(delta.x) > abs(delta.y) -> SmoothScrollingDirection.Horizontal
                            else -> SmoothScrollingDirection.Vertical
                        }
                    }
                    lastEventAt = now
                }
            }
        }
    ) {
        CompositionLocalProvider(LocalSmoothScrollingDirection provides direction, content = content)
    }
}
