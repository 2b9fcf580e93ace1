/*
 * A typed callback source with priority; subscribing returns a ResourceCloser.
 */
package com.jetbrains.toolbox

interface ObservableSource<T> {
    fun setPriority(priority: Int)

    fun subscribe(callback: (T) -> Unit): ResourceCloser<T>

    fun unsubscribe(callback: (T) -> Unit)
}
