/*
 * Requests focus once on first composition; the Unit key keeps recomposition from repeating the
 * request.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.FocusRequester

@Composable
internal fun FocusRequestEffect(focusRequester: FocusRequester) {
  LaunchedEffect(Unit) {
    focusRequester.requestFocus()
  }
}
