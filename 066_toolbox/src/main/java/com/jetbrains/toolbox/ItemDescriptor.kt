/*
 * Immutable record that bundles an item's name, its named payloads, its filters, its build patches
 * and a property map.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.BuildPatch
import com.jetbrains.toolbox.serialization.Defaults2

data class ItemDescriptor(
    val name: String,
    val entries: List<NamedPayload>,
    val filters: List<Defaults2>,
    val actions: List<BuildPatch>,
    val state: PropertyMap)
