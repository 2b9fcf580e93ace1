/*
 * Opens the tray widget on the settings screen with default arguments.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.window.TrayWidget

internal suspend fun showSettingsTray(trayWidget: TrayWidget) {
    trayWidget.showTrayWidget(Screen.Settings())
}
