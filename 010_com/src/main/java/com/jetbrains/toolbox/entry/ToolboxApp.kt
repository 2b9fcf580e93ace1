/*
 * Exposes the process entry point and a few startup steps as top-level functions, each forwarding
 * its arguments unchanged to ToolboxProcessEntry or ToolboxServices. The JvmName annotation
 * compiles them into a class named ToolboxApp, so the JVM can start the program through
 * ToolboxApp.main.
 */
@file:JvmName("ToolboxApp")

package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager

fun main(args: Array<String>) {
    ToolboxProcessEntry.main(args)
}

fun createToolboxServices(
    commandLine: CommandLine,
    inDebugWithoutLauncher: Boolean = false,
): AppNativeApi = ToolboxServices.createToolboxServices(commandLine, inDebugWithoutLauncher)

fun configureSkiko(
    commandLine: CommandLine,
    settingsManager: SettingsManager,
) = ToolboxServices.configureSkiko(commandLine, settingsManager)

fun configureGateway(
    commandLine: CommandLine,
    settingsManager: SettingsManager,
) = ToolboxServices.configureGateway(commandLine, settingsManager)

/**
 * As an extension, this lets callers write storageManager.checkLastStartedVersion(), with the
 * receiver passed on as the only argument.
 */
fun StorageManager.checkLastStartedVersion() =
    ToolboxServices.checkLastStartedVersion(this)
