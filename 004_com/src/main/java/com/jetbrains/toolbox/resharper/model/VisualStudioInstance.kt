/*
 * Value record for one detected Visual Studio installation, paired with one hive name and the path
 * of its executable.
 */
package com.jetbrains.toolbox.resharper.model

import com.jetbrains.toolbox.BuildNumber
import okio.Path

data class VisualStudioInstance(
    val instanceId: String?,
    val displayName: String,
    val buildNumber: BuildNumber,
    val hive: String,
    val executablePath: Path
)
