/*
 * Defines the two notification categories used by CommandLineToolInstallNotifier, with ids
 * "cli-tool-install" and "cli-tool-launch" and localized names.
 */
@file:JvmName("CommandLineToolInstallNotifierKt")

package com.jetbrains.toolbox.clitools

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.notifications.NotificationCategory

internal val InstallCategory = NotificationCategory(
    id = "cli-tool-install",
    readableName = trl("Installation"),
)

internal val LaunchCategory = NotificationCategory(
    id = "cli-tool-launch",
    readableName = trl("Launch"),
)
