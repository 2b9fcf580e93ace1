/*
 * Handles URIs whose host is "toolbox" and whose path starts with "/internal/" by switching
 * internal mode or station mode on or off. canHandle does the filtering. handle takes the rest of
 * the path after "/internal/" and matches it exactly against four commands, so any other suffix
 * does nothing. Each command first writes the settings, then logs and shows a translated
 * notification. The two station commands end by calling restart, which leaves the relaunch and
 * exit to the restart inhibitor.
 */
package com.jetbrains.toolbox.protocolhandler

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.settings.BackgroundEffects
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.settings.withBackgroundEffects
import java.net.URI
import org.tinylog.kotlin.Logger

internal class InternalModeProtocolHandler(
    private val settingsManager: SettingsManager,
    private val notifications: Notifications,
    private val i18n: I18n,
    private val exitTrigger: ExitTrigger,
    private val appRestartInhibitor: AppRestartInhibitor,
    private val osIntegrationManager: OSIntegrationManager,
) : ProtocolHandler {

    override suspend fun canHandle(uri: URI): Boolean {
        // An opaque URI has a null host, so the check fails before path is read.
        return uri.host == "toolbox" && uri.path.startsWith("/internal/")
    }

    override suspend fun handle(uri: URI) {
        // Relies on canHandle having returned true. For example, "/internal/station/enable" gives
        // "station/enable", but a path shorter than the prefix would make substring throw.
        val path = uri.path.substring("/internal/".length)
        // uri.path holds no query, but a trailing slash such as "enable/" matches no branch, and
        // the call ends without any effect.
        when (path) {
            "enable" -> {
                // Only the internal flag changes here, so station mode keeps whatever value it
                // had.
                settingsManager.updateInternalSettings { it.copy(enabled = true) }
                Logger.info("Internal mode enabled")
                notifications.showInfoMessage(i18n.tr("Internal mode enabled"))
            }

            "disable" -> {
                settingsManager.updateInternalSettings { it.copy(enabled = false) }
                Logger.info("Internal mode disabled")
                notifications.showInfoMessage(i18n.tr("Internal mode disabled"))
            }

            "station/enable" -> {
                // One update turns on internal mode and station mode together and sets the UI
                // background effects to AlwaysOn.
                settingsManager.updateSettings {
                    it.copy(
                        internal = it.internal.copy(
                            enabled = true,
                            isToolboxStationModeEnabled = true
                        ),
                        ui = it.ui.withBackgroundEffects(BackgroundEffects.AlwaysOn)
                    )
                }
                settingsManager.updateInternalSettings {
                    it.copy(
                        enabled = true,
                        isToolboxStationModeEnabled = true
                    )
                }

                Logger.info("Station mode enabled")
                notifications.showInfoMessage(i18n.tr("Station mode enabled"))
                // The notification goes out before the restart is requested, because the restart
                // may end this process.
                restart("Enabled Station mode")
            }

            "station/disable" -> {
                // Turning station mode off also turns internal mode off. The UI background effects
                // stay as they were set.
                settingsManager.updateInternalSettings {
                    it.copy(
                        enabled = false,
                        isToolboxStationModeEnabled = false
                    )
                }
                Logger.info("Station mode disabled")
                notifications.showInfoMessage(i18n.tr("Station mode disabled"))
                restart("Disabled Station mode")
            }
        }
    }

    // Relaunches the app and exits the current process once a restart is allowed.
    private suspend fun restart(reason: String) {
        // The relaunch starts before exit is called, so the new process is already launching while
        // this one ends. Both steps wait until the inhibitor runs the lambda.
        appRestartInhibitor.requestRestart {
            osIntegrationManager.runToolboxApp()
            exitTrigger.exit(reason)
        }

    }
}
