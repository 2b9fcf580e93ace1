/*
 * Wraps a single directory name as a serializable value.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
data class DirectoryPath(val name: String)
