/*
 * Checks application tags; implementations define hasTag, which hasTags reuses.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.tools.ToolId

interface ApplicationInfoService {
    fun hasTag(
        application: ToolId,
        tag: ApplicationTag
    ): Boolean

    /**
     * True only when every tag matches, and true when no tags are passed.
     */
    fun hasTags(
        application: ToolId,
        vararg tags: ApplicationTag
    ): Boolean = tags.all { tag -> hasTag(application, tag) }
}
