/*
 * Groups a label, entries, plugin descriptors, patch info records and a property bag into one
 * immutable value with field-wise equality.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PatchInfo
import com.jetbrains.toolbox.model.PluginDescriptor

data class PatchBundle(
    val label: String,
    val entries: List<NamedEntry2>,
    val patchEntries: List<PluginDescriptor>,
    val changes: List<PatchInfo>,
    val config: PropertyBag,
)
