/*
 * Makes a node focusable and requests focus once when it enters the composition. It also sees key
 * presses before its children do: Enter or Escape calls freeFocus, runs the matching callback and
 * consumes the event, while other keys pass on.
 */
package compose.components.decorations

import androidx.compose.foundation.focusable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import java.awt.event.KeyEvent

fun Modifier.`keyboardActions`(onEnter: (() -> Unit)? = null, onEscape: (() -> Unit)? = null, enabled: Boolean = true): Modifier = composed {
    val focus = remember { FocusRequester() }
    // Take focus once when the modifier enters the composition
    LaunchedEffect(Unit) { focus.requestFocus() }
    focusRequester(focus)
        .focusable(enabled)
        .onPreviewKeyEvent {
            // Only KEY_PRESSED events are checked, so key releases and typed events always return
            // false and reach other handlers.
            if (it.nativeKeyEvent.id == KeyEvent.KEY_PRESSED) {
                // When a key's callback is null, that key falls through to false and is left
                // unconsumed.
                if (it.nativeKeyEvent.extendedKeyCode == Key.Enter.nativeKeyCode && onEnter != null) {
                    focus.freeFocus()
                    onEnter()
                    true
                } else if (it.nativeKeyEvent.extendedKeyCode == Key.Escape.nativeKeyCode && onEscape != null) {
                    focus.freeFocus()
                    onEscape()
                    true
                } else {
                    false
                }
            } else false
        }
}
