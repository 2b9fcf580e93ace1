/*
 * Keeps the newest capacity items in insertion order and drops the oldest once full.
 */
package com.jetbrains.toolbox

class RingBuffer<T>(private val capacity: Int = 50) {

    val items = mutableListOf<T>()

    fun add(o: T) {
        if (items.count() < capacity) {
            items.add(o)
        } else {
            items.remove(items.first())
            items.add(o)
        }
    }
}
