/*
 * Decides whether to run without a UI: true for AGENT or DAEMON start types, otherwise whatever
 * isEnvironmentHeadless() reports.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ApplicationStartType
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.desktop.threading.isEnvironmentHeadless

fun isHeadless(commandLine: CommandLine): Boolean {
    val isCommandLineHeadless = commandLine.type == ApplicationStartType.AGENT || commandLine.type == ApplicationStartType.DAEMON
    return isCommandLineHeadless || isEnvironmentHeadless()
}
