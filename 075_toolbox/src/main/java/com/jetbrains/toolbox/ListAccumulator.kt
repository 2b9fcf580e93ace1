/*
 * Works as a remapping function that ignores its key and appends its fixed item to an existing
 * list, or starts a new one-item list when the list is null.
 */
package com.jetbrains.toolbox

import java.util.function.BiFunction

internal class ListAccumulator(val item: ProjectInfo) : BiFunction<String, MutableList<ProjectInfo>?, MutableList<ProjectInfo>> {
  override fun apply(key: String, list: MutableList<ProjectInfo>?): MutableList<ProjectInfo> {
    return list?.apply { add(item) } ?: mutableListOf(item)
  }
}
