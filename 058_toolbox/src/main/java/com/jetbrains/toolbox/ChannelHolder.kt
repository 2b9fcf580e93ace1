/*
 * Groups the event channels of an update flow, each a ListenerRegistry whose flow is exposed
 * through an observe method. Progress and clear events are emitted here. The other registries are
 * public, so other code notifies them directly. The clear registry is private and can be reached
 * only through clear().
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ChannelHolder {
    val progressEvents: ListenerRegistry<ClickEvent> = ListenerRegistry()

    fun observeProgress(): StateFlow<ClickEvent> = progressEvents.flow

    /**
     * Each call notifies listeners with a new value from ClickEvent.instance.create().
     */
    fun emitProgress() {
        progressEvents.notifyListeners(ClickEvent.instance.create())
    }

    val restartEvents: ListenerRegistry<Unit?> = ListenerRegistry()

    fun observeRestart(): StateFlow<Unit?> = restartEvents.flow

    val cancelEvents: ListenerRegistry<Unit> = ListenerRegistry()

    fun observeCancel(): StateFlow<Unit> = cancelEvents.flow

    val finishEvents: ListenerRegistry<Unit> = ListenerRegistry()

    fun observeFinish(): StateFlow<Unit> = finishEvents.flow

    /**
     * Carries a product paired with an fR value, or null.
     */
    val errorEvents: ListenerRegistry<Pair<ProductEntry, fR>?> = ListenerRegistry()

    fun observeError(): StateFlow<Pair<ProductEntry, fR>?> = errorEvents.flow

    val messageEvents: ListenerRegistry<String?> = ListenerRegistry()

    fun observeMessage(): StateFlow<String?> = messageEvents.flow

    val stopEvents: ListenerRegistry<Unit?> = ListenerRegistry()

    fun observeStop(): StateFlow<Unit?> = stopEvents.flow

    private val clearEvents: ListenerRegistry<Unit?> = ListenerRegistry()

    fun observeClear(): StateFlow<Unit?> = clearEvents.flow

    /**
     * Emits a clear event to its listeners.
     */
    fun clear() {
        clearEvents.notifyListeners(Unit)
    }
}
