/*
 * Base for item sources: subclasses publish a rebuilt project list into the atomic reference and
 * report the reason for each rebuild through the reasons bus.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicReference

import kotlin.collections.emptyList

abstract class ItemHolder {
    protected val reasons = EventBus<ChangeType>()
    protected val items = AtomicReference<List<ProjectState>> (emptyList())

    abstract fun update(catalog: EntryCatalog)
    abstract fun forceUpdate()

    fun getItemList(): List<ProjectState> {
        return this.items.get()
    }

    fun observeReasons(): Observable<ChangeType> {
        return this.reasons.flow
    }
}
