/*
 * Keeps at most capacity items; once full, each add drops the oldest entry, so the newest items
 * remain.
 */
package com.jetbrains.toolbox

class BoundedList<T>(private val capacity: Int = 50) {
    private val items = mutableListOf<T>()

    fun getItems(): List<T> = items

    fun add(item: T) {
        if (items.size < capacity) {
            items.add(item)
        } else {
            items.removeAt(0)
            items.add(item)
        }
    }
}
