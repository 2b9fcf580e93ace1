/*
 * Handles toolbox URIs whose path starts with /internal/ by switching internal mode on or off in
 * the stored internal settings, then logging and showing a translated info notification. Callers
 * check canHandle before handle; another /internal/ path passes canHandle, but handle then does
 * nothing.
 */
package com.jetbrains.toolbox.protocolhandler

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.updateInternalSettings
import java.net.URI
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

class InternalModeProtocolHandler(
    private val settingsManager: SettingsManager,
    private val notifications: Notifications,
    private val i18n: I18n
) : ProtocolHandler {
    override fun canHandle(uri: URI): Boolean {
        return uri.host == "toolbox" && uri.path.startsWith("/internal/")
    }

    override suspend fun handle(uri: URI) {
        // Paths are compared exactly, so a trailing slash or extra segment matches neither branch.
        when (uri.path) {
            "/internal/enable" -> {
                settingsManager.updateInternalSettings { it.copy(enabled = true) }
                Logger.info("Internal mode enabled")
                notifications.showInfoMessage(i18n.tr("Internal mode enabled"))
            }

            "/internal/disable" -> {
                settingsManager.updateInternalSettings { it.copy(enabled = false) }
                Logger.info("Internal mode disabled")
                notifications.showInfoMessage(i18n.tr("Internal mode disabled"))
            }
        }
    }
}
