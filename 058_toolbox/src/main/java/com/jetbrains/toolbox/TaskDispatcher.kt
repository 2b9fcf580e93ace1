/*
 * Base for dispatchers that publish ChangeType values through a registry flow and expose an
 * account list that is replaced atomically.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicReference

abstract class TaskDispatcher {
    protected val queue = ListenerRegistry<ChangeType>()
    val flow: StateFlow<ChangeType> get() = queue.flow

    /**
     * The list is swapped as a whole reference, so readers of items see either the old list or the
     * new one.
     */
    protected val itemsReference = AtomicReference<List<Account>>(emptyList())

    val items: List<Account> get() = itemsReference.get()

    abstract fun onStart()

    abstract fun handle(items: EntrySet)
}
