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
        setProduct(tool.toolId)
        setBuild(tool.buildNumber)
        // True only for RunAsAdministrator; every other RunAsMode is logged as false.
        setRunAsAdmin(processParameters.asAdmin == RunAsMode.RunAsAdministrator)
        // Split mode is reported whenever the launch arguments contain "splitMode"; no other
        // argument is checked.
        setRunInSplitMode(processParameters.arguments.contains("splitMode"))
        setResult(launchResult)
    }
}
