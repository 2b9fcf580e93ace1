package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.tools.ToolId

class ApplicationInfoServiceImpl(taggedApplications: List<TaggedApplication>) : ApplicationInfoService {

    /**
     * Groups tags per tool and keeps duplicates; tools with no tagged entry are absent and answer
     * false.
     */
    private val map: Map<ToolId, List<ApplicationTag>> = taggedApplications.groupBy(TaggedApplication::applicationType, TaggedApplication::tag)

    override fun hasTag(applcation: ToolId, tag: ApplicationTag): Boolean =
        map[applcation]?.contains(tag) == true

    /**
     * An empty tags list still returns false for an unknown tool, because the lookup is null.
     */
    override fun hasTags(application: ToolId, vararg tags: ApplicationTag): Boolean =
        map[application]?.containsAll(tags.toList()) == true
}
