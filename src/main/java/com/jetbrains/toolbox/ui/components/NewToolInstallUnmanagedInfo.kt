package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId

/** What an "Install an unmanaged instance" request installs: the tool and the version and build of the installed one. */
data class NewToolInstallUnmanagedInfo(
    val toolId: ToolId,
    val toolName: String,
    val stableVersionName: String,
    val latestBuildNumber: BuildNumber,
)
