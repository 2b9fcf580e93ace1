/*
 * Groups the shared event, signal, error and message channels that components use to talk to each
 * other. Each private StateHolder is exposed in two ways: a read-only StateFlow view from
 * getEmitter for subscribers, and the holder itself for code that dispatches. The close signal is
 * the exception, because it has no holder getter. Other code can only fire it through emitClose.
 * emitDefaultEvent dispatches IntPair.defaultInstance() on the event flow.
 */
package com.jetbrains.toolbox

class SignalHub {
    private val eventFlow: StateHolder<IntPair> = StateHolder()
    fun getEventFlowView(): StateFlow<IntPair> = eventFlow.getEmitter()
    fun getEventFlow(): StateHolder<IntPair> = eventFlow
    private val refreshSignal = StateHolder<Unit>()
    fun getRefreshSignalView(): StateFlow<Unit> = refreshSignal.getEmitter()
    fun getRefreshSignal(): StateHolder<Unit> = refreshSignal
    private val saveSignal = StateHolder<Unit>()
    fun getSaveSignalView(): StateFlow<Unit> = saveSignal.getEmitter()
    fun getSaveSignal(): StateHolder<Unit> = saveSignal
    private val resetSignal = StateHolder<Unit>()
    fun getResetSignalView(): StateFlow<Unit> = resetSignal.getEmitter()
    fun getResetSignal(): StateHolder<Unit> = resetSignal
    private val errorFlow: StateHolder<ConnectionMessage> = StateHolder()
    fun getErrorFlowView(): StateFlow<ConnectionMessage> = errorFlow.getEmitter()
    fun getErrorFlow(): StateHolder<ConnectionMessage> = errorFlow
    private val messageFlow: StateHolder<String> = StateHolder()
    fun getMessageFlowView(): StateFlow<String> = messageFlow.getEmitter()
    fun getMessageFlow(): StateHolder<String> = messageFlow

    private val clearSignal: StateHolder<Unit> = StateHolder()
    val clearSignalView: StateFlow<Unit>
        get() = clearSignal.getEmitter()
    fun getClearSignal(): StateHolder<Unit> = clearSignal

    private val closeSignal: StateHolder<Unit> = StateHolder()

    suspend fun emitDefaultEvent() {
        eventFlow.dispatch(IntPair.defaultInstance())
    }

    suspend fun emitClose() {
        closeSignal.dispatch(Unit)
    }

    val closeSignalView: StateFlow<Unit>
        get() = closeSignal.getEmitter()
}
