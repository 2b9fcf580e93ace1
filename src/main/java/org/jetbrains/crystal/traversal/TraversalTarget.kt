/*
 * Builds a composed modifier that makes a node a traversal target: it registers a remembered
 * TraversalTargetState with the current traversal context and attaches that state's focus
 * requester. Focus changes are copied into the state, and while tracking is on they are also
 * written to a saveable flag that survives recreation. A launched routine shares the saveable and
 * tracking flags with this code, and an optional key handler and press listener can turn tracking
 * off.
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
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalInputModeManager

fun Modifier.traversalTarget(
    rememberFocusedState: Boolean = true,
    stopTrackingFocusOnClick: Boolean = false
): Modifier = composed {
    val isFocusedSaveableState = rememberSaveable { mutableStateOf(false) }
    // Keyed on rememberFocusedState, so changing that argument replaces the tracking flag with a
    // new one that starts false.
    val isTrackingFocusedState = remember(rememberFocusedState) {
        mutableStateOf(false)
    }

    // The same instance is registered with the context and supplies the focus requester attached
    // at the end of the chain.
    val state = remember { TraversalTargetState() }
    val traversalContext = LocalTraversalContext.current
    val requestFocus = traversalContext.version

    // Re-register whenever the context or its version changes
    DisposableEffect(traversalContext, requestFocus) {
        traversalContext.addTarget(state)
        onDispose { traversalContext.removeTarget(state) }
    }

    val inputModeManager = LocalInputModeManager.current
    // The state holders are passed themselves, not their values, so this routine and the focus
    // callback below work on the same flags.
    LaunchedEffect(rememberFocusedState) {
        traversalTargetFocusTracking(
            rememberFocusedState,
            inputModeManager,
            state,
            isFocusedSaveableState,
            isTrackingFocusedState
        )
    }

    this
        .then(
            if (rememberFocusedState && stopTrackingFocusOnClick) {
                Modifier
                    .onPreviewKeyEvent(trackingKeyHandler(isTrackingFocusedState))
                    .onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) {
                        isTrackingFocusedState.value = false
                    }
            } else {
                Modifier
            }
        )
        .onFocusChanged {
            // hasFocus is also true when a descendant holds focus, so a container with a focused
            // child counts as focused.
            state.isFocused = it.isFocused || it.hasFocus
            // Persist the focus state only while tracking is active
            if (rememberFocusedState && isTrackingFocusedState.value) {
                isFocusedSaveableState.value = state.isFocused
            }
        }
        .focusRequester(state.focusRequester)
}
