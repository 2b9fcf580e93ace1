/*
 * Holds shared UI state and owns a supervised coroutine scope on the Default dispatcher;
 * showWindow pushes ShowWindow into the events flow.
 */
package com.jetbrains.toolbox

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

public class UIGlobalState: CoroutineScope {
    override val coroutineContext: CoroutineContext =
        SupervisorJob() + Dispatchers.Default

    public val showNotification: Signal<String> = Signal()

    public val onShowNotification: Slot<String>
        get() = showNotification.slot

    public var isWindowShown: Boolean = false

    /**
     * There is no replay and room for four extra events, and the oldest is dropped when full, so
     * emit never suspends.
     */
    public val events: MutableSharedFlow<UIEvent> = MutableSharedFlow(
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    public suspend fun showWindow() {
        events.emit(UIEvent.ShowWindow)
    }
}
