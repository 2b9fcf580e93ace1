/*
 * Renders the installed-tool WhatsNew view with a view model fetched from the tool view manager.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.tools.installed.WhatsNew

@Composable
fun ToolboxUi.WhatsNewInstalledToolContent(currentScreen: Screen)
{
    // The cast requires a WhatsNewInInstalledTool screen, and the smart cast then lets
    // displayForUpdate be read without casting again.
    WhatsNew(toolViewManager.getWhatsNewInInstalledToolViewModel((currentScreen as Screen.WhatsNewInInstalledTool).channelId, currentScreen.displayForUpdate))
}
