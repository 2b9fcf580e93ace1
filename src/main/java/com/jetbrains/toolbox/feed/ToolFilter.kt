/*
 * Holds build filters keyed by application type and checks whether a build of a given type passes
 * that type's filter.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class ToolFilter(private val toolFilters: Map<ApplicationType, BuildFilter>) {

  fun isEmpty(): Boolean = toolFilters.isEmpty()

  fun matches(applicationType: ApplicationType, build: BuildNumber): Boolean {
    // An application type with no filter entry never matches.
    val filter = toolFilters[applicationType] ?: return false
    return filter.matches(build)
  }
}
