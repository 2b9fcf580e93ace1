/*
 * Base for models that keep the current entry list in an atomic reference and publish update
 * reasons through a flow, while subclasses implement applyModel and refresh.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicReference

abstract class ModelBase {

    protected val itemsRef: AtomicReference<List<AppEntry>> = AtomicReference(emptyList())

    protected val eventSubject = MutableFlow<UpdateReason>()

    fun getItems(): List<AppEntry> = itemsRef.get()
    val events: ReadOnlyFlow<UpdateReason> get() = eventSubject.asReadOnly()
    abstract fun applyModel(model: Catalog)
    abstract fun refresh()
}
