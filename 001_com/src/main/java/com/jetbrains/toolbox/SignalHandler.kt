package com.jetbrains.toolbox

internal class SignalHandler<T : Any>(
    private val subscriber: EventSubscriber<T>,
    private val block: suspend (T) -> Unit,
) {
    suspend operator fun invoke() = run {
        val subscriberId: Int = subscriber.stateHolder.count.getAndIncrement()
        subscriber.subscribe { context: T ->
            // The block runs only while this subscriber's id is still registered
            if (subscriber.stateHolder.handlers.remove(subscriberId) != null) {
                block.invoke(context)
            }
        }
    }
}
