/*
 * Makes an element focusable and asks for focus once when it enters composition. Preview key
 * events are routed to handleKeyboardEvent with the optional Enter and Escape callbacks.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.foundation.focusable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent

fun Modifier.keyboardActions(
    onEnter: (() -> Unit)? = null,
    onEscape: (() -> Unit)? = null,
    enabled: Boolean = true
): Modifier = composed {
    val focusRequester = remember { FocusRequester() }

    // With the Unit key, this effect runs only once while the element stays in composition, not
    // again on recomposition.
    LaunchedEffect(Unit) { requestFocusOnStart(focusRequester) }

    this
        .focusRequester(focusRequester)
        .focusable(enabled)
        .onPreviewKeyEvent { event -> handleKeyboardEvent(event, onEnter, focusRequester, onEscape) }
}
