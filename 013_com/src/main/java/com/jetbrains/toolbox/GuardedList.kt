/*
 * Holds a list behind a ReentrantLock so that reads and replacements from different threads never
 * interleave. snapshot copies the list while the lock is held, so callers can iterate the copy
 * without the lock.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Represents a thread-safe list.
 */
class GuardedList<T> {

    private val lock: ReentrantLock = ReentrantLock()

    private var items: List<T> = emptyList()

    fun snapshot(): List<T> = lock.withLock { items.toList() }
    /**
     * The given list is stored as is, not copied; only later snapshots copy it.
     */
    fun replace(list: List<T>) = lock.withLock { items = list }
    fun clear() = lock.withLock { items = emptyList() }
}
