/*
 * Matches map entries whose ZgR value passes isNullOrEmpty, for use as a filter.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.ZgR

internal object EntryFilter : (Map.Entry<String, ZgR>) -> Boolean {
  override fun invoke(entry: Map.Entry<String, ZgR>): Boolean {
    return matches(entry)
  }

  fun matches(entry: Map.Entry<String, ZgR>): Boolean {
    return isNullOrEmpty(entry.value)
  }
}
