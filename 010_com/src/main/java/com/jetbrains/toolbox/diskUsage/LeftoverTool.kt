/*
 * Serializable record identifying a leftover tool.
 */
package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

@Serializable
data class LeftoverTool(
    val toolId: ApplicationType,
    val displayName: String,
    val version: String,
) {
    /**
     * Joins with one space, e.g. "Foo" and "1.2" give "Foo 1.2".
     */
    val fullName
        get() = "$displayName $version"
}
