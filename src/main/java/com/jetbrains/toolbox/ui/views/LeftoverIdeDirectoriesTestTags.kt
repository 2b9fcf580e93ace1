/*
 * Builds test tags for leftover-directory entries by joining a fixed prefix with the tool's full
 * name.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.diskUsage.LeftoverTool

object LeftoverIdeDirectoriesTestTags {
    fun entryLoader(tool: LeftoverTool): String {
        return "leftoverIdeDirectoriesEntryLoader:${tool.fullName}"
    }
}
