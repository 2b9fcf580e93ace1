/*
 * Serializable feed properties describing an IntelliJ-based tool.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * Omitted directoryPatterns and flavors decode as empty; showSingleProject is private, so it is
 * not readable outside this class.
 */
@Serializable
data class IntelliJToolProperties(
    val productCode: IntelliJProductCode,
    val shellScriptName: String?,
    val directoryPatterns: Set<String> = emptySet(),
    val recentProjectsFilenames: Set<String>,
    private val showSingleProject: Boolean,
    val flavors: Collection<Flavor> = emptyList(),
)
