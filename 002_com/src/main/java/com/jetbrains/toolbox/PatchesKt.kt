@file:JvmName("PatchesKt")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.tools.model.ToolPatch

/**
 * Returns sequence of patches that should be applied one after another in order to achieve target build number.
 * Optimizes total patch download size using Dijkstra's shortest distance algorithm.
 */
fun findPatchSequence(
    from: BuildNumber,
    to: BuildNumber,
    patchesGroupedByFrom: Map<BuildNumber, List<ToolPatch>>
): List<ToolPatch>? {
    // Map build number to pair: total download size and patch sequence
    val distancesAndRoutes = mutableMapOf<BuildNumber, Pair<Long, List<ToolPatch>>>(from to (0L to emptyList()))
    // This is Dijkstra's algorithm: build numbers are nodes and patches are edges weighted by
    // downloadSize. It returns null if 'to' is unreachable, and an empty list when from equals to.
    val visited = mutableSetOf<BuildNumber>()
    while (to !in visited) {
        val nearestNotVisited = distancesAndRoutes
            .filter { (buildNumber, _) -> buildNumber !in visited }
            .minByOrNull { (_, sizeAndSequence) -> sizeAndSequence.first } ?: break
        if (nearestNotVisited.key == to) {
            break
        }
        val buildNumber = nearestNotVisited.key
        val sizeAndRoute = nearestNotVisited.value
        val outgoingEdges = patchesGroupedByFrom
            .getOrDefault(buildNumber, emptyList())
            .filter { it.buildNumberTo !in visited }
        for (e in outgoingEdges) {
            val newDist = sizeAndRoute.first + e.downloadSize
            // The comparison is strict, so on equal totals the first route found is kept. For
            // example, with A→B 10, B→C 10 and A→C 30, it picks A,B,C at a total of 20.
            if (newDist < distancesAndRoutes.getOrDefault(e.buildNumberTo, Long.MAX_VALUE to emptyList()).first) {
                val newRoute = sizeAndRoute.second + e
                distancesAndRoutes[e.buildNumberTo] = newDist to newRoute
            }
        }
        visited.add(buildNumber)
    }
    return distancesAndRoutes[to]?.second
}
