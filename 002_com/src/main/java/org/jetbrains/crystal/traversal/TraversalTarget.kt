/*
 * Registers a focus traversal target for the element it modifies and keeps that target's focus
 * flag current. The target state joins the traversal context from composition and leaves it on
 * disposal. It is also wired to the element's focus requester. When rememberFocusedState is on,
 * the focus flag is mirrored into saveable state. If the element was focused before it was
 * disposed, focus is requested again when it returns. Optionally, an Enter press or a pointer
 * press stops that mirroring.
 */
package org.jetbrains.crystal.traversal

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalInputModeManager
import org.jetbrains.crystal.traversal.ensureKeyboardInputMode

internal fun Modifier.traversalTarget(
    rememberFocusedState: Boolean = true,
    stopTrackingFocusOnClick: Boolean = false,
): Modifier = composed {
    // a value from this state should remain after scrolled out of the screen
    val isFocusedSaveableState = rememberSaveable { mutableStateOf(false) }

    // a persistent flag to track whether focus state should be saved to the state above
    val isTrackingFocusedState = remember(rememberFocusedState) { mutableStateOf(false) }

    // The state object links context registration, the focus callback and the focus requester.
    val state = remember { TraversalTargetState() }
    val traversalContext = LocalTraversalContext.current
    val inputModeManager = LocalInputModeManager.current

    // Keyed on the context and its version, so the target is removed and re-added whenever either
    // changes.
    DisposableEffect(traversalContext, traversalContext.version) {
        traversalContext.addTarget(state)
        onDispose {
            traversalContext.removeTarget(state)
        }
    }

    // Restores focus only if saved state says the element was focused, calling
    // ensureKeyboardInputMode first.
    LaunchedEffect(rememberFocusedState) {
        if (rememberFocusedState && isFocusedSaveableState.value) {
            inputModeManager.ensureKeyboardInputMode()
            state.focusRequester.requestFocus()
        }
        // Tracking starts only after the restore check, so earlier focus callbacks, such as the
        // initial unfocused one, cannot clear the saved flag.
        isTrackingFocusedState.value = rememberFocusedState
    }

    var modifier: Modifier = this

    // After a click, tracking stops and the saved flag keeps its last value, typically true.
    if (rememberFocusedState && stopTrackingFocusOnClick) {
        modifier = modifier
            .onPreviewKeyEvent {
                if (it.type == KeyEventType.KeyDown && it.key.nativeKeyCode == Key.Enter.nativeKeyCode) {
                    isTrackingFocusedState.value = false
                }
                // use false to translate the keypress to a click event
                false
            }
            .onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) {
                // The Initial pass sees the press before child elements handle it.
                isTrackingFocusedState.value = false
            }
    }

    return@composed modifier
        .onFocusChanged {
            // hasFocus makes a container whose child holds focus count as focused.
            state.isFocused = it.isFocused || it.hasFocus
            if (rememberFocusedState && isTrackingFocusedState.value) {
                isFocusedSaveableState.value = state.isFocused
            }
        }
        .focusRequester(state.focusRequester)
}
