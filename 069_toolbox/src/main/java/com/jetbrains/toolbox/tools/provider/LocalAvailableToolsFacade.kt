/*
 * Builds the closure of application types linked to a code by supersedes relations in either
 * direction.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.AvailableTools

/**
 * Build a set of all known codes for a given application including supersets.
 */
private fun knownAliases(s: String, availableTools: AvailableTools, accumulator: Set<ApplicationType> = setOf(ApplicationType(s))): Set<ApplicationType> {
  val set = buildSet {
    for (a in accumulator) {
      add(a)

      val tool = availableTools.tools[a]?.tool
      tool?.supersedes?.forEach { add(it.id) }

      for (t in availableTools.tools.values) {
        val doesSupersede = t.tool.supersedes.any { a == it.id }
        if (doesSupersede) {
          add(t.tool.applicationType)
        }
      }
    }
  }

  // Repeats until a pass adds nothing. If A supersedes B and C supersedes A, then starting from
  // {B} the first pass adds A, the second adds C, and the third returns the set unchanged.
  return if (set == accumulator) {
    set
  } else {
    knownAliases(s, availableTools, set)
  }
}
