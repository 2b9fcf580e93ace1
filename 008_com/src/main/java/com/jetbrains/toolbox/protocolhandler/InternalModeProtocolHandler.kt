/*
 * Handles toolbox URIs under the /internal/ path by switching the internal flag in the settings,
 * logging the change and showing a translated info notification. canHandle filters by host and
 * path prefix, and handle then matches the exact path. A path that passes canHandle but is neither
 * of the two listed ones is accepted and does nothing.
 */
package com.jetbrains.toolbox.protocolhandler

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.settings.SettingsManager
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger
import java.net.URI

class InternalModeProtocolHandler(
    private val settingsManager: SettingsManager,
    private val notifications: Notifications,
    private val i18n: I18n,
) : ProtocolHandler {

    override fun canHandle(uri: URI): Boolean {
        // For an opaque URI both host and path are null; the host comparison fails first, so
        // startsWith is never called on a null path.
        return uri.host == "toolbox" && uri.path.startsWith("/internal/")
    }

    override suspend fun handle(uri: URI) {
        // The match is exact, so "/internal/enable/" with a trailing slash falls through silently.
        when(uri.path) {
            "/internal/enable" -> {
                // copy changes only isInternal and keeps every other internal setting as it was.
                settingsManager.updateInternalSettings { it.copy(isInternal = true) }
                Logger.info("Internal mode enabled")
                notifications.showInfoMessage(i18n.tr("Internal mode enabled"))
                return
            }
            "/internal/disable" -> {
                settingsManager.updateInternalSettings { it.copy(isInternal = false) }
                Logger.info("Internal mode disabled")
                notifications.showInfoMessage(i18n.tr("Internal mode disabled"))
                return
            }
        }
    }
}
