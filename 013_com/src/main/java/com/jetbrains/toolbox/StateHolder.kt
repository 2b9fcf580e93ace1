/*
 * Holds the current EntryCatalog in an AtomicReference, so provide and setState can run on
 * different threads.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicReference

class StateHolder : DescriptorProvider {
    /**
     * Starts as an empty catalog, so provide never returns null.
     */
    private val state: AtomicReference<EntryCatalog> = AtomicReference(
        EntryCatalog(emptyList(), emptyList(), emptyList()),
    )

    override
    fun provide(): EntryCatalog = state.get()

    fun setState(catalog: EntryCatalog) =
        state.set(catalog)
}
