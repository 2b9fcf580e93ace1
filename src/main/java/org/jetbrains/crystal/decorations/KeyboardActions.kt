package org.jetbrains.crystal.decorations

import androidx.compose.foundation.focusable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/**
 * Binds actions to Enter and Escape keys.
 * Automatically requests focus and controls focusable state.
 * Prevents events from bubbling to parent by returning true when handled.
 *
 * @param onEnter Callback for Enter key. If null, Enter isn't handled.
 * @param onEscape Callback for Escape key. If null, Escape isn't handled.
 * @param enabled Whether the element is enabled and will receive the focus.
 */
fun Modifier.keyboardActions(
    onEnter: (() -> Unit)? = null,
    onEscape: (() -> Unit)? = null,
    enabled: Boolean = true
): Modifier = composed {
    val focusRequester = remember { FocusRequester() }

    // Runs once when this modifier enters composition, after the requester is attached below.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    val focusModifier = this
        .focusRequester(focusRequester)
        .focusable(enabled)

    // Rebuilt when either callback changes, so the handler never invokes a stale lambda.
    val keyHandleModifier = remember(onEnter, onEscape) {
        { event: KeyEvent ->
            if (event.type == KeyEventType.KeyDown) {
                when {
                    // Matched by native key code. A null callback leaves the key unhandled.
                    event.key.nativeKeyCode == Key.Enter.nativeKeyCode && onEnter != null -> {
                        // Focus is freed before the callback runs.
                        focusRequester.freeFocus()
                        onEnter.invoke()
                        true
                    }

                    event.key.nativeKeyCode == Key.Escape.nativeKeyCode && onEscape != null -> {
                        focusRequester.freeFocus()
                        onEscape.invoke()
                        true
                    }

                    else -> false
                }
            } else {
                // Key-up and other event types are never consumed, so they pass on.
                false
            }
        }
    }

    // Preview handlers see keys before focused children, so Enter and Escape are taken here first.
    focusModifier.onPreviewKeyEvent(keyHandleModifier)
}
