/*
 * Records one launch event in the feature-usage log, filling its fields from the installed tool,
 * the process parameters and the launch outcome passed in by the caller.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.model.InstalledTool

fun FeatureUsageLogger.logToolLaunch(tool: InstalledTool, processParameters: ProcessParameters, launchResult: FusEnums.ToolActionResult) {
    logVararg(Fus.Counters.ToolAction.launch) {
        product = tool.toolId
        build = tool.buildNumber
        // Only RunAsAdministrator counts as admin; every other RunAsMode logs false.
        runAsAdmin = processParameters.asAdmin == RunAsMode.RunAsAdministrator
        runInSplitMode = processParameters.arguments.contains("splitMode")
        // The outcome is logged exactly as the caller passes it.
        result = launchResult
    }
}
