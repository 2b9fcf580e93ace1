package org.jetbrains.crystal.traversal

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.input.key.KeyEvent

/**
 * One target of a [TraversalContext]: its focus requester, and whether focus is on it (or inside
 * it) now.
 */
class TraversalTargetState {
    val focusRequester: FocusRequester = FocusRequester()
    var isFocused: Boolean = false
}

/**
 * Brings back the focus a recreated target had (saved in [isFocusedSaveableState]), in keyboard
 * mode, then starts tracking its focus. Without [rememberFocusedState] nothing is tracked.
 */
internal suspend fun traversalTargetFocusTracking(
    rememberFocusedState: Boolean,
    inputModeManager: InputModeManager,
    state: TraversalTargetState,
    isFocusedSaveableState: MutableState<Boolean>,
    isTrackingFocusedState: MutableState<Boolean>,
) {
    if (!rememberFocusedState) return
    if (isFocusedSaveableState.value) {
        // The requester is attached once the target has been laid out, one frame on.
        withFrameNanos { }
        inputModeManager.ensureKeyboardInputMode()
        state.focusRequester.requestFocus()
    }
    isTrackingFocusedState.value = true
}

/**
 * A key press on the target (keyboard navigation) turns focus tracking back on; the event goes on.
 */
internal fun trackingKeyHandler(isTrackingFocusedState: MutableState<Boolean>): (KeyEvent) -> Boolean = {
    isTrackingFocusedState.value = true
    false
}
