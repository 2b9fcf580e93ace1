package com.jetbrains.toolbox

/**
 * Where a [Signal]'s listeners subscribe: invoking the slot with a handler registers it and returns the
 * [Subscription] that removes it again (written from its users: Signal, EmptySlot, Subscription and the
 * `onXxx { ... }` calls of the older generation's managers).
 */
abstract class Slot<T> {
    abstract operator fun invoke(handler: suspend (T) -> Unit): Subscription<T>

    abstract fun remove(subscription: Int)
}
