/*
 * Opens the tray widget on a Gateway provider screen, built from the event's provider id and its
 * new-environment form flag.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.window.TrayWidget

internal suspend fun showGatewayProviderTray(
    trayWidget: TrayWidget,
    it: UIEvent,
) {
    // This throws unless the event is GatewayShowProvider, and after it the event is smart-cast.
    it as UIEvent.GatewayShowProvider
    trayWidget.showTrayWidget(
        Screen.GatewayProvider(
            providerId = DevEnvironmentProviderId(it.providerId),
            newEnvFormExpansion = it.expandNewEnvForm
        )
    )
}
