package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicReference

abstract class StateHolder {
    protected val listeners = EventChannel<Event>()
    protected val state = AtomicReference<List<ProjectRequest>>(emptyList())
    abstract fun start()
    abstract fun bind(model: FeedSnapshot)
    fun snapshot(): List<ProjectRequest> = this.state.get()

    // Read-only view of the event channel, created on each call.
    fun updates(): EventStream<Event> = this.listeners.asStream()
}
