/*
 * Keeps values in insertion order, capped by capacity (50 by default); when the list is full,
 * addLimited drops the oldest entry at index 0 before appending.
 */
package com.jetbrains.toolbox

public class BoundedList<T> public constructor(private val capacity: Int = 50) {
  public final val items: MutableList<T> = ArrayList<T>()

  public final fun addLimited(value: T) {
    if (items.size < capacity) {
      items.add(value)
    } else {
      items.removeAt(0)
      items.add(value)
    }
  }
}
