/*
 * Opens the tray widget on the screen for a single Gateway development environment, selected by
 * the given id.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.window.TrayWidget

internal suspend fun showGatewayEnvironmentTray(trayWidget: TrayWidget, envId: DevEnvironmentId) {
    trayWidget.showTrayWidget(Screen.GatewayEnvironment(envId))
}
