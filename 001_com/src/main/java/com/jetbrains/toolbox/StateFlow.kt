/*
 * Declares subscribe, returning a ReleaseHandle, and unsubscribe, which takes an integer
 * subscription.
 */
package com.jetbrains.toolbox

interface StateFlow<T> {
    fun subscribe(handler: suspend (T) -> Unit): ReleaseHandle<T>
    fun unsubscribe(subscription: Int)
    fun observe(handler: suspend (T) -> Unit)
}
