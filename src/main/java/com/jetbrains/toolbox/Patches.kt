/*
 * Finds the chain of patches from one build to another with the smallest total download size,
 * using Dijkstra's algorithm with builds as nodes and patches as edges weighted by size. The
 * result is null when the target is unreachable and an empty list when from equals to.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.model.ToolPatch

fun findPatchSequence(
  from: BuildNumber,
  to: BuildNumber,
  patchesGroupedByFrom: Map<BuildNumber, List<ToolPatch>>
): List<ToolPatch>? {
  val distancesAndRoutes = mutableMapOf(from to (0L to emptyList<ToolPatch>()))
  val visited = mutableSetOf<BuildNumber>()
  while (!visited.contains(to)) {
    val destination = distancesAndRoutes.filter { !visited.contains(it.key) }
    // Each round settles the unvisited build with the smallest known total; when no candidate is
    // left, the loop ends and the target stays unreachable.
    val entry = destination.minByOrNull { it.value.first } ?: break
    if (entry.key == to) break

    val (currentNode, currentDistanceAndRoute) = entry
    val outgoingEdges = patchesGroupedByFrom.getOrDefault(
      currentNode,
      emptyList()
    ).filterNot { visited.contains(it.buildNumberTo) }
    for (outgoingEdge in outgoingEdges) {
      val newDistance = currentDistanceAndRoute.first + outgoingEdge.downloadSize

      val oldDistance =
        distancesAndRoutes.getOrDefault(outgoingEdge.buildNumberTo, Long.MAX_VALUE to emptyList()).first

      if (newDistance < oldDistance) {
        val newRoute = currentDistanceAndRoute.second + outgoingEdge
        distancesAndRoutes[outgoingEdge.buildNumberTo] = newDistance to newRoute
      }
    }
    visited.add(currentNode)
  }
  return distancesAndRoutes[to]?.second
}
