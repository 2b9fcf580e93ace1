/*
 * Holds one HandlerRegistry per event kind: state events, refreshes, reloads, accepts, messages,
 * errors, resets and cancels. Each observe method hands out only the registry's subscription view,
 * and each get method exposes the registry itself so other code can dispatch. Inside this class
 * only emitDefaultState and emitCancel dispatch.
 */
package com.jetbrains.toolbox

class EventBus {

    private val stateEvents = HandlerRegistry<ClientInfo>()

    fun observeStateEvents(): Subscribable<ClientInfo> {
        return stateEvents.getSubscriptions()
    }

    /**
     * Builds a fresh default ClientInfo on every call, so subscribers never share one instance
     * across emits.
     */
    suspend fun emitDefaultState() {
        stateEvents.dispatch(ClientInfo.createDefault())
    }

    fun getStateEvents(): HandlerRegistry<ClientInfo> {
        return stateEvents
    }

    private val refreshes = HandlerRegistry<Unit>()

    /**
     * Dispatches to the cancels registry. Cancels has no get accessor, so outside code can emit to
     * it only through this method.
     */
    suspend fun emitCancel() {
        cancels.dispatch(Unit)
    }

    fun observeRefreshes(): Subscribable<Unit> {
        return refreshes.getSubscriptions()
    }

    fun getRefreshes(): HandlerRegistry<Unit> {
        return refreshes
    }

    private val reloads = HandlerRegistry<Unit>()

    fun observeReloads(): Subscribable<Unit> {
        return reloads.getSubscriptions()
    }

    fun getReloads(): HandlerRegistry<Unit> {
        return reloads
    }

    private val accepts = HandlerRegistry<Unit>()

    fun observeAccepts(): Subscribable<Unit> {
        return accepts.getSubscriptions()
    }

    fun getAccepts(): HandlerRegistry<Unit> {
        return accepts
    }

    private val messages = HandlerRegistry<ItemKindJ>()

    fun observeMessages(): Subscribable<ItemKindJ> {
        return messages.getSubscriptions()
    }

    fun getMessages(): HandlerRegistry<ItemKindJ> {
        return messages
    }

    private val errors = HandlerRegistry<String>()

    fun observeErrors(): Subscribable<String> {
        return errors.getSubscriptions()
    }

    fun getErrors(): HandlerRegistry<String> {
        return errors
    }

    private val resets = HandlerRegistry<Unit>()

    fun observeResets(): Subscribable<Unit> {
        return resets.getSubscriptions()
    }

    fun getResets(): HandlerRegistry<Unit> {
        return resets
    }

    private val cancels = HandlerRegistry<Unit>()

    fun observeCancels(): Subscribable<Unit> {
        return cancels.getSubscriptions()
    }
}
