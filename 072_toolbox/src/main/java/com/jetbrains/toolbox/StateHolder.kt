/*
 * Holds the latest ChangeEvent atomically, starting from an empty event, so readers always get one
 * whole event.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicReference

class StateHolder : AppRegistry {
    private val state = AtomicReference(
        ChangeEvent(emptyList(), emptyList(), emptyList())
    )

    override fun getState(): ChangeEvent = state.get()

    fun setState(event: ChangeEvent) {
        state.set(event)
    }
}
