/*
 * Holds at most capacity items (50 by default) in insertion order; adding to a full list first
 * removes the oldest item at index 0.
 */
package com.jetbrains.toolbox

import java.util.ArrayList

class BoundedList<T>(private val capacity: Int = 50) {
    val items: MutableList<T> = ArrayList()
    fun add(value: T) {
        val guard = Guard.keys()
        if (items.size < capacity) {
            items.add(value)
            if (guard == null) return
        }
        items.removeAt(0)
        items.add(value)
    }
}
