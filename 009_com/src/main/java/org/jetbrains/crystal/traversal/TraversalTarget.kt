/*
 * Registers a focusable element with the surrounding traversal context and mirrors its focus into
 * a TraversalTargetState, optionally keeping a saved "was focused" flag that survives recreation.
 * Registration lives in a DisposableEffect keyed on the context version, a launched effect hands
 * the saved and tracking flags to traversalTargetEffect, and the focus callback writes into both
 * the target state and, while tracking, the saved flag.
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
    stopTrackingFocusOnClick: Boolean = false,
) = composed {
    val isFocusedSaveableState = rememberSaveable { mutableStateOf(false) }
    // Keyed on rememberFocusedState, so toggling that argument starts a fresh tracking flag set to
    // false.
    val isTrackingFocusedState = remember(rememberFocusedState) { mutableStateOf(false) }

    val targetState = remember { TraversalTargetState() }
    val traversalContext = LocalTraversalContext.current
    val inputModeManager = LocalInputModeManager.current

    // A version change disposes and reruns this effect, removing the target and adding it again;
    // leaving composition removes it for good.
    DisposableEffect(traversalContext.version) {
        traversalContext.addTarget(targetState)
        onDispose { traversalContext.removeTarget(targetState) }
    }

    LaunchedEffect(rememberFocusedState) {
        traversalTargetEffect(
            rememberFocusedState,
            inputModeManager,
            targetState,
            isFocusedSaveableState,
            isTrackingFocusedState
        )
    }

    this
        .then(
            if (rememberFocusedState && stopTrackingFocusOnClick) {
                val onKeyEvent = remember(isTrackingFocusedState) {
                    traversalTargetKeyHandler(isTrackingFocusedState)
                }
                val onPointer = remember(isTrackingFocusedState) {
                    traversalTargetPointerHandler(isTrackingFocusedState)
                }
                Modifier
                    .onPreviewKeyEvent(onKeyEvent)
                    .onPointerEvent(
                        PointerEventType.Press,
                        pass = PointerEventPass.Initial,
                        onPointer
                    )
            } else {
                Modifier
            })
        .onFocusChanged { focusState ->
            targetState.isFocused = focusState.isFocused || focusState.hasFocus
            // While tracking is off, focus changes leave the saved flag as it was.
            if (rememberFocusedState && isTrackingFocusedState.value) {
                isFocusedSaveableState.value = targetState.isFocused
            }
        }
        .focusRequester(targetState.focusRequester)
}
