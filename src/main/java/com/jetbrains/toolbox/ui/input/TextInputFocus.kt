/*
 * Reports an element's focus and its claimed keys to a tracker taken from a composition local, and
 * clears that entry when focus leaves or the element leaves composition.
 */
package com.jetbrains.toolbox.ui.input

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key

val LocalTextInputFocus: ProvidableCompositionLocal<TextInputFocusTracker> =
    staticCompositionLocalOf { TextInputFocusTracker() }

/**
 * Reports to [LocalTextInputFocus] whether this element is focused and, while it is,
 * which keys it claims.
 */
@Composable
fun Modifier.reportTextInputFocus(claimsKey: (Key) -> Boolean): Modifier {
    val tracker = LocalTextInputFocus.current
    // A fresh object remembered per call site identifies this element to the tracker.
    val token = remember { Any() }
    val currentClaims by rememberUpdatedState(claimsKey)
    // Stable wrapper that calls the latest claimsKey, so a new lambda on recomposition needs no
    // fresh report.
    val claims = remember { { key: Key -> currentClaims(key) } }
    DisposableEffect(tracker, token) {
        // Clears this token's entry when the element leaves composition or the tracker changes.
        onDispose { tracker.setFocused(token, null) }
    }
    return onFocusChanged { state -> tracker.setFocused(token, if (state.isFocused) claims else null) }
}
