/*
 * Indexes tool–tag pairs once into a map from tool to tags, then answers each tag query by lookup.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.tools.ToolId

class ApplicationInfoServiceImpl(taggedApplications: List<TaggedApplication>) : ApplicationInfoService {

    private val tagsByTool: Map<ToolId, List<ApplicationTag>> = taggedApplications.groupBy(TaggedApplication::applicationType, TaggedApplication::tag)

    override fun hasTag(application: ToolId, tag: ApplicationTag): Boolean =
        tagsByTool[application]?.contains(tag) == true

    /**
     * A tool missing from the input always yields false; with no tags passed, a listed tool yields
     * true.
     */
    override fun hasTags(application: ToolId, vararg tags: ApplicationTag): Boolean =
        tagsByTool[application]?.containsAll(tags.toList()) == true
}
