/*
 * Stores each received ArtifactRef in the map by name, so a repeated name overwrites the earlier
 * entry.
 */
package com.jetbrains.toolbox

import Zc.Zb.Zb.ZWv

class MapCollector(private val map: MutableMap<String, ArtifactRef>) : ZWv<ArtifactRef> {
    override suspend fun Zb(value: ArtifactRef) {
        map[value.name] = value
    }
}
