package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.BuildPatch
import com.jetbrains.toolbox.serialization.Defaults2

/**
 * Groups entries and labels with a PropertyMap that stays private but still takes part in equality
 * and hashing.
 */
data class ResponseBundle(
    val entries: List<Defaults2>,
    val labels: List<BuildPatch>,
    private val settings: PropertyMap,
)
