/*
 * Registers suspend handlers for T values, which can be removed by subscription id or by handler.
 */
package com.jetbrains.toolbox

interface Subscribable<T>
{
    fun subscribe(handler: suspend (T) -> Unit): Subscription<T>

    fun unsubscribe(subscription: Int)

    fun removeHandler(handler: suspend (T) -> Unit)
}
