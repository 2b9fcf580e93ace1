/*
 * Guards a replaceable list with one lock, and hands each reader a copy that later replacements
 * never change.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class SynchronizedList<T> {

    private val lock = ReentrantLock()

    var items = listOf<T>()
        get() = lock.withLock { field.toList() }
        set(value) {
            lock.withLock { field = value }
        }

    fun clear() {
        // The setter takes the lock again, which ReentrantLock allows because this thread already
        // holds it.
        lock.withLock { items = listOf() }
    }
}
