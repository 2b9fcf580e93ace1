package org.jetbrains.crystal.decorations

import androidx.compose.foundation.focusable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/**
 * Makes the element focusable and handles Enter and Escape key presses on it.
 *
 * @param onEnter called when Enter is pressed
 * @param onEscape called when Escape is pressed
 * @param enabled whether the element can take focus
 */
public fun Modifier.keyboardActions(
    onEnter: (() -> Unit)? = null,
    onEscape: (() -> Unit)? = null,
    enabled: Boolean = true,
): Modifier = composed {
    // Created once per composition and kept across recompositions, so the same requester stays
    // attached to this element.
    val focusRequester = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested only when the element first enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    // The requester must come before focusable so it targets this element's focus node.
    focusRequester(focusRequester)
        .focusable(enabled)
        .onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // Only KeyDown reaches here, so each press fires its handler once. Returning true
            // consumes the event; with no handler it goes on to parents.
            when (event.key) {
                Key.Enter -> {
                    onEnter?.invoke()
                    onEnter != null
                }
                Key.Escape -> {
                    // Focus is freed on Escape even when no onEscape handler is given.
                    focusRequester.freeFocus()
                    onEscape?.invoke()
                    onEscape != null
                }
                else -> false
            }
        }
}
