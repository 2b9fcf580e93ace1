/*
 * Pairs a list of supported tool ids with minimum tool and plugin build numbers.
 */
package com.jetbrains.toolbox.feature.academy.entity

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId

data class LaunchInfo(
    val supportedTools: List<ToolId>,
    val minToolVersion: BuildNumber,
    val minPluginVersion: BuildNumber,
)
