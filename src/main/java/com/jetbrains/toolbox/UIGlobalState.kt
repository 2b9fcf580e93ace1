/*
 * Holds the shared window flags, the modal state flow and the event stream for the UI.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class UIGlobalState {
    /**
     * Plain vars, not flows, so changes to them notify nobody.
     */
    var isWindowShown = false

    var isWindowFocused = false

    val state: MutableStateFlow<UIModalState> = MutableStateFlow(UIModalState.Normal)

    /**
     * With no subscriber, tryEmit loses the event; with a slow one, a fifth pending event drops
     * the oldest.
     */
    val events = MutableSharedFlow<UIEvent>(extraBufferCapacity = 4, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** Never suspends nor fails: the buffer drops its oldest event when full. */
    fun processEvent(event: UIEvent) {
        events.tryEmit(event)
    }

    /**
     * update may rerun transform after concurrent changes, so transform should have no side
     * effects.
     */
    fun updateState(transform: (UIModalState) -> UIModalState) = state.update(transform)
}
