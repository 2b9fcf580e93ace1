/*
 * One launchable Visual Studio target, its executable plus a hive; the detectors give the system
 * install an empty hive.
 */
package com.jetbrains.toolbox.resharper.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import okio.Path

data class VisualStudioInstance(
    // only VS 2017+ has install instance ids
    val instanceId: String?,
    val displayName: String,
    val buildNumber: BuildNumber,
    val hive: String,
    val executablePath: Path
)
