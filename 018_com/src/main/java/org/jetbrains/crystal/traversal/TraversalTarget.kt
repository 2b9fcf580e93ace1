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

/**
 * Modifier that makes a composable a traversal target. Used in combination with
 * the [TraversalParent] composable.
 *
 * When the traversal target is selected during the traversal,
 * [TraversalTargetState.isFocused] returns true, the view requests focus.
 *
 * @param rememberFocusedState When true, the selected state is saved when the traversal is finished
 * and restored back when the same traversal is resumed.
 */
fun Modifier.traversalTarget(
    rememberFocusedState: Boolean = true,
    stopTrackingFocusOnClick: Boolean = false
): Modifier = composed {
    // Kept across recreation so a resumed traversal can restore the selection.
    val isFocusedSaveableState = rememberSaveable { mutableStateOf(false) }
    // Tracking restarts as off whenever rememberFocusedState changes.
    val isTrackingFocusedState = remember(rememberFocusedState) { mutableStateOf(false) }
    val state = remember { TraversalTargetState() }
    val traversalContext = LocalTraversalContext.current
    val inputModeManager = LocalInputModeManager.current

    // Keyed on the context's version, so each version change removes this target and registers it
    // again with the current context.
    DisposableEffect(traversalContext.version) {
        traversalContext.addTarget(state)

        onDispose {
            traversalContext.removeTarget(state)
        }
    }

    LaunchedEffect(rememberFocusedState) {
        trackFocusState(
            rememberFocusedState = rememberFocusedState,
            inputModeManager = inputModeManager,
            targetState = state,
            isFocusedSaveableState = isFocusedSaveableState,
            isTrackingFocusedState = isTrackingFocusedState
        )
    }

    var modifier = this

    if (rememberFocusedState && stopTrackingFocusOnClick)
        modifier = this.onPreviewKeyEvent(
            trackingPreviewKeyHandler(
                isTrackingFocusedState
            )
        )
            .onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) {
                // The Initial pass sees the press before any child handles it, so a click always
                // stops tracking.
                isTrackingFocusedState.value = false
            }

    modifier.onFocusChanged { focusState ->
        state.setFocused(focusState.isFocused || focusState.hasFocus)
        // The saved flag changes only while tracking is on, so focus changes outside a tracked
        // traversal never overwrite the restored value.
        if (rememberFocusedState && isTrackingFocusedState.value) {
            isFocusedSaveableState.value = state.isFocused()
        }
    }.focusRequester(state.focusRequester)
}
