/*
 * Builds an enterprise settings request filled in with the current OS, OS version, CPU
 * architecture and Toolbox build number.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.platform.os.systemInfo.CpuArch
import com.jetbrains.toolbox.platform.os.systemInfo.Os

/**
 * With no arguments it sends an empty tool list and batch false; the system values are read again
 * on each call.
 */
fun enterpriseSettingsRequest(
    tools: List<AppTypeAndBuild> = emptyList(),
    batch: Boolean = false,
) = EnterpriseSettingsRequest(
    os = Os.current.kernelName,
    osVersion = Os.currentVersion.toString(),
    arch = CpuArch.current.archName,
    toolboxBuildNumber = Build.buildNumber,
    tools = tools,
    batch = batch,
)
