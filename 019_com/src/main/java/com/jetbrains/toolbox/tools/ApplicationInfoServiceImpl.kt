/*
 * Groups tagged applications into a map from tool type to its tags, answering whether a tool has
 * one or all given tags; unknown tools yield false.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.tools.ToolId

class ApplicationInfoServiceImpl(taggedApplications: List<TaggedApplication>) : ApplicationInfoService {

  private val map = taggedApplications.groupBy({ it.applicationType }, { it.tag })

  override fun hasTag(applcation: ToolId, tag: ApplicationTag): Boolean {
    return map[applcation]?.contains(tag) ?: false
  }

  override fun hasTags(application: ToolId, vararg tags: ApplicationTag): Boolean {
    // With no tags passed, any tool in the map returns true, because containsAll of an empty list
    // is true.
    return map[application]?.containsAll(tags.toList()) ?: false
  }
}
