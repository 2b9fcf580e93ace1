/*
 * A Slot that keeps no handlers: invoke returns Subscription(this, 0) and remove ignores its
 * argument.
 */
package com.jetbrains.toolbox

class EmptySlot<T> : Slot<T>() {
    override fun remove(subscription: Int) {
    }

    override operator fun invoke(handler: suspend (T) -> Unit): Subscription<T> {
        return Subscription(this, 0)
    }
}
