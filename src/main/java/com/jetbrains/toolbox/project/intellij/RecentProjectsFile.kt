package com.jetbrains.toolbox.project.intellij

import okio.Path

/**
 * A recent-projects file of an IntelliJ-based tool, and the tool whose projects it lists.
 */
data class RecentProjectsFile(val path: Path, val tool: RecentProjectsTool)
