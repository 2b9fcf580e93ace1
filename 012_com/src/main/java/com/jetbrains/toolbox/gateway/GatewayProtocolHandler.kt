package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.plugins.PluginId
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import org.tinylog.kotlin.Logger

/**
 * Returns true only after the user accepts and install is requested; false if the plugin isn't
 * offered or the snackbar ends any other way.
 */
suspend fun suggestInstallPlugin(
    pluginId: PluginId,
    pluginManager: PluginManager,
    snackbarManager: SnackbarManager,
    windowManager: WindowManager,
    i18n: I18n
): Boolean {
    // first() takes one snapshot of the offered plugins; a plugin that appears later isn't found.
    val availablePlugin =
        pluginManager.availablePluginsForInstallation.first().firstOrNull { it.xmlId == pluginId }
    if (availablePlugin == null) {
        Logger.warn("Cannot find a plugin for $pluginId")
        return false
    }

    windowManager.showWindow()
    delay(500)
    val result = snackbarManager.showSnackbar(
        SnackbarInfo(
        i18n.tr(
            "{{pluginName}} plugin is required", "pluginName" to availablePlugin.name),
        i18n.tr("To work with {{pluginName}}, install the plugin", "pluginName" to availablePlugin.name),
        i18n.tr("Install"),
        i18n.tr("Cancel"),
        isTimedout = true,
        virtualSnackbarType = FusEnums.NotificationType.PLUGIN_INSTALL_VIA_LINK,
        callToActionId = "install plugin ${availablePlugin.xmlId}"
    )
    )
    // Timeout, cancel and any other non-primary result all count as a rejection.
    if (result != SnackbarResult.PrimaryAction) {
        Logger.info { "User rejected plugin ${availablePlugin.xmlId} installation with $result" }
        return false
    } else {
        Logger.info { "User accepted plugin ${availablePlugin.xmlId} installation" }
        pluginManager.install(availablePlugin.xmlId)
        return true
    }
}
