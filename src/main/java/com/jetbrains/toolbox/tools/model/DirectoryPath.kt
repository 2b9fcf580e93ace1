/*
 * Wraps a directory name as a serializable value and converts it into the feed model's
 * DirectoryPath.
 */
package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
data class DirectoryPath(val name: String) {

    fun toFeedType(): com.jetbrains.toolbox.feed.DirectoryPath = com.jetbrains.toolbox.feed.DirectoryPath(name)

    object Factory
}
