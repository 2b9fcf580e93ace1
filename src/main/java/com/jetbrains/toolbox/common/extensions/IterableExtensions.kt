/*
 * Moves one element to a new index in a mutable copy by swapping neighbours.
 */
package com.jetbrains.toolbox.common.extensions

fun <T> Iterable<T>.move(fromIndex: Int, toIndex: Int): List<T> {
  val list = toMutableList()
  if (toIndex > fromIndex) {
    // For example, move(1, 3) on [a, b, c, d] gives [a, c, d, b].
    for (i in fromIndex until toIndex) list[i] = list[i + 1].also { list[i + 1] = list[i] }
  } else if (toIndex < fromIndex) {
    for (i in fromIndex downTo toIndex + 1) list[i] = list[i - 1].also { list[i - 1] = list[i] }
  }
  return list
}
