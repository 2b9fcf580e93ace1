/*
 * A lock-guarded list of the most recent values: once full, push drops the oldest, so capacity 50
 * keeps the last 50.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class EvictingQueue<T>(private val capacity: Int = 50) {
    private val lock = ReentrantLock()
    val elements = mutableListOf<T>()

    fun push(value: T) = lock.withLock {
        if (elements.size < capacity) {
            elements.add(value)
        } else {
            elements.removeAt(0)
            elements.add(value)
        }
    }
}
