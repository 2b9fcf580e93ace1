/*
 * Orders FileEntry values by path, then by meta label compared case-insensitively in the default
 * locale, then by isDebug, with false sorting before true.
 */
package com.jetbrains.toolbox

import java.util.Comparator
import java.util.Locale

internal object EntryComparator2 : Comparator<FileEntry> {
  override fun compare(first: FileEntry, second: FileEntry): Int {
    if(first.path ==second.path){
      val firstLabel=first.meta.label.lowercase(Locale.getDefault())
      val secondLabel=second.meta.label.lowercase(Locale.getDefault())
      // Labels are lowercased first, so "Alpha" and "alpha" tie here and fall through to the
      // isDebug comparison.
      if(firstLabel==secondLabel){
        if (!first.isEnabled) {
          return (first.isDebug).compareTo(second.isDebug)
        }
        if (!second.isEnabled) {
          return (first.isDebug).compareTo(second.isDebug)
        }

        return (first.isDebug).compareTo(second.isDebug)

      }
      else
        return (firstLabel).compareTo(secondLabel)
    }
    else
      return (first.path).compareTo(second.path)
  }
}
