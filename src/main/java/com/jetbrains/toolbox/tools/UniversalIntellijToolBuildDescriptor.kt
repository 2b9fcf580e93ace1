/*
 * Bundles a tool id, product code, version name and build number into one value.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId

data class UniversalIntellijToolBuildDescriptor(
    val toolId: ToolId,
    val productCode: String,
    val versionName: String,
    val buildNumber: BuildNumber
)
