package com.jetbrains.toolbox

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class UIGlobalState {
    var isWindowShown = false

    var isWindowFocused = false

    val state: MutableStateFlow<UIModalState> = MutableStateFlow(UIModalState.Normal)

    /**
     * With no replay, an emit while nothing collects is dropped. A slow collector keeps only the
     * newest 4 buffered events, and emit never suspends.
     */
    val events = MutableSharedFlow<UIEvent>(extraBufferCapacity = 4, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    suspend fun showWindow() = events.emit(UIEvent.ShowWindow)

    suspend fun hideWindow() = events.emit(UIEvent.HideWindow)

    suspend fun hideAndDisposeWindow() = events.emit(UIEvent.HideAndDisposeWindow)
}
