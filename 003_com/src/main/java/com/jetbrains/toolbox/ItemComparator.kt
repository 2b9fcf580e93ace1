/*
 * Shared comparator that orders descriptors by passing each comparison to Descriptor.compare.
 */
package com.jetbrains.toolbox

import java.util.Comparator

private class ItemComparator<T> : Comparator<Descriptor>
{
  companion object
  {
    @JvmField
    val instance = ItemComparator<Any>()
  }

  override fun compare(t: Descriptor, u: Descriptor): Int
  {
    return Descriptor.compare(t, u)
  }
}
