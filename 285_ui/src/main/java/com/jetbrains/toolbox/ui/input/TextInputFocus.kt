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

public val LocalTextInputFocus: ProvidableCompositionLocal<TextInputFocusTracker> =
  staticCompositionLocalOf { TextInputFocusTracker() }

/**
 * Registers this element's focus with the current [TextInputFocusTracker]. While the element is focused,
 * key claims are evaluated with the latest [claimsKey] passed at the call site. The registration is
 * cleared when the element leaves the composition.
 */
@Composable
public fun Modifier.reportTextInputFocus(claimsKey: (Key) -> Boolean): Modifier {
  val tracker = LocalTextInputFocus.current
  // Identity token that keys this element's registration in the tracker, so each call site
  // registers separately.
  val token = remember { Any() }
  // Keep the latest lambda (with its call-site captures) inside a stable wrapper, so the getter
  // re-reads live state without re-registering on every recomposition.
  val currentClaimsKey by rememberUpdatedState(claimsKey)
  // Remembered once, so onFocusChanged always hands the tracker the same wrapper instance.
  val claims = remember<(Key) -> Boolean> { { key -> currentClaimsKey(key) } }
  DisposableEffect(tracker, token) {
    // Clears the claim on dispose; otherwise a removed element that held focus would keep claiming
    // keys.
    onDispose { tracker.setFocused(token, null) }
  }
  return onFocusChanged { tracker.setFocused(token, if (it.isFocused) claims else null) }
}
