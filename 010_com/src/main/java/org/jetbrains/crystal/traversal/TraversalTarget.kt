/*
 * Turns a composable into a focus target that registers itself with the surrounding traversal
 * context and can restore its focus after being recreated. The modifier adds a
 * TraversalTargetState to LocalTraversalContext and copies the node's focus into that state. While
 * tracking is on, it also saves the focus in rememberSaveable. On launch it asks for focus back
 * only in keyboard input mode, then turns tracking on. With stopTrackingFocusOnClick, any key or
 * press stops further saving.
 */
package org.jetbrains.crystal.traversal

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalInputModeManager

fun Modifier.traversalTarget(
    rememberFocusedState: Boolean = true,
    stopTrackingFocusOnClick: Boolean = false
) = composed {
    var isFocusedSaveableState by rememberSaveable { mutableStateOf(false) }
    // Keyed on rememberFocusedState, so toggling it resets tracking to false until the
    // LaunchedEffect turns it back on.
    var isTrackingFocusedState by remember(rememberFocusedState) { mutableStateOf(false) }

    val state = remember { TraversalTargetState() }
    val traversalContext = LocalTraversalContext.current
    val inputMode = LocalInputModeManager.current

    // When the context's version changes, the state is removed and added again.
    DisposableEffect(traversalContext.version) {
        traversalContext.addTarget(state)
        onDispose {
            traversalContext.removeTarget(state)
        }
    }

    LaunchedEffect(rememberFocusedState) {
        // Restore the saved focus, then start tracking focus changes again
        if (rememberFocusedState && isFocusedSaveableState && inputMode.inputMode == InputMode.Keyboard) {
            state.focusRequester.requestFocus()
        }
        // Turning tracking on only after the restore attempt keeps the initial unfocused callback
        // from overwriting the saved value.
        isTrackingFocusedState = true
    }

    this
        .let {
            if (rememberFocusedState && stopTrackingFocusOnClick) {
                it
                    .onPreviewKeyEvent {
                        isTrackingFocusedState = false
                        // Returning false leaves the key event unconsumed.
                        false
                    }
                    .onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) {
                        isTrackingFocusedState = false
                    }
            } else {
                it
            }
        }
        .onFocusChanged { focusState ->
            state.isFocused = focusState.isFocused || focusState.hasFocus
            if (rememberFocusedState && isTrackingFocusedState) {
                isFocusedSaveableState = state.isFocused
            }
        }
        .focusRequester(state.focusRequester)
}
