/*
 * Lets an element take focus when the user taps it. It attaches a remembered FocusRequester and a
 * focus target, then listens for taps that request focus.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.foundation.gestures.detectTapGestures

fun Modifier.focusableOnClick(): Modifier = composed {
    val focusRequester = remember { FocusRequester() }
    this
        .focusRequester(focusRequester)
        .focusTarget()
        .pointerInput(Unit) { requestFocusOnClick(focusRequester) }
}

/**
 * Each click (press and release) on the element requests focus for it.
 */
private suspend fun PointerInputScope.requestFocusOnClick(focusRequester: FocusRequester) {
    // detectTapGestures keeps handling gestures until the pointerInput coroutine is cancelled.
    detectTapGestures(onTap = { focusRequester.requestFocus() })
}
