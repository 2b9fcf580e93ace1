/*
 * Serves as the remapping function for Map.compute: it adds its item to the list already stored
 * under a key, or starts a new list when there is none.
 */
package com.jetbrains.toolbox

import java.util.function.BiFunction

internal class ItemAppender(private val item: ProjectInfo) : BiFunction<String, MutableList<ProjectInfo>?, MutableList<ProjectInfo>?> {

    override fun apply(s: String, list: MutableList<ProjectInfo>?): MutableList<ProjectInfo>? {
        if(list != null) {
            list.add(item)
            // The same list instance is returned, so the map keeps it.
            return list
        }
        return mutableListOf(item)
    }
}
