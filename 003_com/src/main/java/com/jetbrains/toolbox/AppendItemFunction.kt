/*
 * Merges the held descriptor into a keyed list: appends it in place to an existing list, or
 * returns a new one-item list.
 */
package com.jetbrains.toolbox

import java.util.function.BiFunction

private class AppendItemFunction<T, U, R>(val item: Descriptor) : BiFunction<String, MutableList<Descriptor>?, MutableList<Descriptor>?>
{
  override fun apply(t: String, v: MutableList<Descriptor>?): MutableList<Descriptor>?
  {
    if (v != null)
    {
      v.add(item)
    }
    else
    {
      return mutableListOf(item)
    }
    return v
  }
}
