package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

/**
 * A tool entry, identified by its application type and build.
 */
@Serializable
data class FilteredTool(val appType: String, val build: String)
