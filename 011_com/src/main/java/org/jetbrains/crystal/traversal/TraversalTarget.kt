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
 * Registers this element as a target in the current traversal context and attaches
 * a focus requester to it.
 *
 * @param rememberFocusedState If true, the focused state of the target is kept in saveable state
 * while focus is being tracked.
 * @param stopTrackingFocusOnClick If true (and [rememberFocusedState] is true), a key event
 * or a pointer press stops tracking the focus.
 */
internal fun Modifier.traversalTarget(
    rememberFocusedState: Boolean = true,
    stopTrackingFocusOnClick: Boolean = false
): Modifier = composed {
    val rememberFocusedSaveable = rememberSaveable { mutableStateOf(false) }
    // Keyed on rememberFocusedState, so toggling that flag resets tracking to false, just as the
    // LaunchedEffect below restarts.
    val isTrackingFocused = remember(rememberFocusedState) { mutableStateOf(false) }
    val traversalTargetState = remember { TraversalTargetState() }
    val traversalContext = LocalTraversalContext.current
    val inputModeManager = LocalInputModeManager.current
    // Keying on the context version means every version change disposes and re-runs this effect,
    // removing the target and then adding it back.
    DisposableEffect(traversalContext.version) {
        traversalContext.addTarget(traversalTargetState)
        onDispose { traversalContext.removeTarget(traversalTargetState) }
    }
    LaunchedEffect(rememberFocusedState) {
        launchedTraversalTargetEffect(
            rememberFocusedState,
            inputModeManager,
            traversalTargetState,
            rememberFocusedSaveable,
            isTrackingFocused
        )
    }

    val focusModifier: (Modifier.() -> Modifier)? =
        if (rememberFocusedState && stopTrackingFocusOnClick) {
            {
                // The Initial pass sees a press before child elements can consume it.
                onPreviewKeyEvent {
                    isTrackingFocused.value = false
                    // Returning false leaves the key event unconsumed, so it still reaches other
                    // handlers. It only stops tracking.
                    false
                }
                    .onPointerEvent(
                        eventType = PointerEventType.Press,
                        pass = PointerEventPass.Initial
                    ) { isTrackingFocused.value = false }
            }
        } else null

    (focusModifier?.invoke(this) ?: this)
        .onFocusChanged { focusState ->
            traversalTargetState.isFocused = focusState.isFocused || focusState.hasFocus
            // Once tracking stops, the saved value is no longer updated and keeps the last tracked
            // focus state.
            if (rememberFocusedState && isTrackingFocused.value) {
                rememberFocusedSaveable.value = traversalTargetState.isFocused
            }
        }
        .focusRequester(traversalTargetState.focusRequester)
}
