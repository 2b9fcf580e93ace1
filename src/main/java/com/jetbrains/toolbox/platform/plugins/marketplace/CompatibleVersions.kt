/*
 * Bounds compatible plugin API builds between the current API major version at .0.0 and the
 * current API version.
 */
package com.jetbrains.toolbox.platform.plugins.marketplace

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.platform.build.number.BuildNumber

val maximumCompatibleVersion: BuildNumber = Build.pluginApiVersion
val minimumCompatibleVersion: BuildNumber = BuildNumber("${Build.pluginApiVersion.majorVersion()}.0.0")
