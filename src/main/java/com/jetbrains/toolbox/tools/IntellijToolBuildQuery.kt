package com.jetbrains.toolbox.tools

/**
 * Finds IntelliJ-based tool builds that match a set of search rules (product codes, build number
 * patterns): builds available to install, builds installed, and the newest available one.
 */
interface IntellijToolBuildQuery {
    suspend fun findAvailableTools(rules: Set<ToolSearchRule>): List<UniversalIntellijToolBuildDescriptor>

    suspend fun findInstalledTools(rules: Set<ToolSearchRule>): List<UniversalIntellijToolBuildDescriptor>

    suspend fun findLatestAvailableTool(rules: Set<ToolSearchRule>): UniversalIntellijToolBuildDescriptor?
}
