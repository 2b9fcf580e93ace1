package com.jetbrains.toolbox

interface Subscribable<T> {
    /** Adds a subscriber and returns its subscription. */
    fun subscribe(handler: suspend (T) -> Unit): Subscription<T>

    /** Remove a subscriber using a subscription id */
    fun unsubscribe(subscription: Int)

    /** Adds a subscriber without returning its subscription. */
    fun observe(handler: suspend (T) -> Unit)
}
