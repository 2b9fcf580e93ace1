/*
 * Orders ToolSerializer values by comparing their sourceOf results through ProjectState.compare.
 */
package com.jetbrains.toolbox

internal object ToolSerializerComparator : Comparator<ToolSerializer> {
    override fun compare(o1: ToolSerializer, o2: ToolSerializer): Int =
        ProjectState.compare(sourceOf(o1), sourceOf(o2))
}
