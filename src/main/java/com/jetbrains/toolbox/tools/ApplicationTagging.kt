/*
 * Records in a Koin module which applications carry a tag, as one TaggedApplication singleton per
 * tool.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.tools.ToolId

import org.koin.core.module.Module
import org.koin.core.qualifier.named

/**
 *  Tags the provided applications with the given tag.
 */
fun Module.tagApplications(
    tag: ApplicationTag,
    applications: List<ToolId>,
) {
    // The qualifier is the tag's class name, a slash, then the tool value, so each tag and tool
    // pair gets its own name.
    applications.forEach { application ->
        single(
            qualifier = named(tag::class.qualifiedName + "/" + application.value),
        ) {
            TaggedApplication(
                applicationType = application,
                tag = tag,
            )
        }
    }
}
