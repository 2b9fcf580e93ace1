/*
 * Builds a settings mutator that replaces the whole ordering with one entry per path, in list
 * order; an empty list leaves the ordering empty.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelItemOrdering
import com.jetbrains.toolbox.datamodel.ChannelSettings

internal fun applyOrdering(subitemsPaths: List<String>): (ChannelSettings) -> Unit = { settings ->
    settings.ordering = subitemsPaths.map { ChannelItemOrdering(it) }.toMutableList()
}
