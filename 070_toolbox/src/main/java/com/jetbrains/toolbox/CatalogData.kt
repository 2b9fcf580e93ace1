/*
 * Holds package descriptors and patch channels together with a private settings bag.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PatchInfo
import com.jetbrains.toolbox.model.PluginDescriptor

data class CatalogData(
    val packages: List<PluginDescriptor>,
    val channels: List<PatchInfo>,
    private val settings: PropertyBag
)
