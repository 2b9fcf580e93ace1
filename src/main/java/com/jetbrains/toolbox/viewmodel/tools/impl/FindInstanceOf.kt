package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.tools.model.AvailableToolDescription
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription

/**
 * Returns null when installedTools is empty or when no installed tool has the latest stable build
 * number.
 */
fun findInstanceOf(stableVersion: AvailableToolDescription.StableVersion, installedTools: List<Pair<ChannelId, ToolDescription>>): Pair<ChannelId, ToolDescription>? {
    return if (!stableVersion.vendorInstalled) {
        // not vendor installed: look for an installed tool with the latest stable build
        installedTools.find { it.second.buildNumber == stableVersion.latestBuild }
    } else {
        // vendor installed: take the first installed tool
        installedTools.firstOrNull()
    }
}
