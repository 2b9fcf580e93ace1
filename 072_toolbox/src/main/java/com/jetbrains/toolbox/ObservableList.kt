/*
 * Guards one list reference with a ReentrantLock: the setter swaps the reference under the lock,
 * and the getter returns a copy.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ObservableList<T> {

    private val lock = ReentrantLock()

    // Reads return a snapshot copy taken under the lock
    var items: List<T> = emptyList()
        get() {
            lock.withLock {
                return field.toList()
            }
        }
        set(items) {
            lock.withLock {
                field = items
            }
        }

    fun clear() {
        lock.withLock {
            // This assignment goes through the setter, which takes the lock again; a ReentrantLock
            // lets the same thread acquire it twice.
            items = emptyList()
        }
    }
}
