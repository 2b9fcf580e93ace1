/*
 * Keeps the current EntrySet in an atomic reference, so a snapshot always sees a whole set, empty
 * until first replaced.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicReference

class EntryStateHolder : Snapshotter {

    private val state = AtomicReference<EntrySet>(EntrySet(emptyList(), emptyList(), emptyList()))

    override fun snapshot(): EntrySet {
        return state.get()
    }

    fun setEntrySet(entrySet: EntrySet) {
        state.set(entrySet)
    }
}
