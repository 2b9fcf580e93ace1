/*
 * Turns internal mode on or off for URIs whose host is toolbox and whose path is under /internal/.
 * The enable and disable paths set the nested internal.enabled flag in the shared settings flow,
 * then log and show a translated notice. Other paths under /internal/ pass canHandle but change
 * nothing in handle.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import java.net.URI
import kotlinx.coroutines.flow.update
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

class InternalModeProtocolHandler(
    private val settingsManager: SettingsManager,
    private val notifications: Notifications,
    private val i18n: I18n,
) : ProtocolHandler {

    /**
     * The trailing slash matters: a path of exactly /internal is rejected, and the scheme is not
     * checked.
     */
    override fun canHandle(uri: URI) = uri.host == "toolbox" && (uri.path).startsWith("/internal/")

    override suspend fun handle(uri: URI) {
        when (uri.path) {
            "/internal/enable" -> {
                // update reapplies the copy against the latest value, so concurrent edits to other
                // settings are kept.
                settingsManager.settings.update { selfSettings ->
                    selfSettings.copy(internal = selfSettings.internal.copy(enabled = true))
                }
                Logger.info("Internal mode enabled")
                notifications.showInfoMessage(i18n.tr("Internal mode enabled"))
            }
            "/internal/disable" -> {
                settingsManager.settings.update { selfSettings ->
                    selfSettings.copy(internal = selfSettings.internal.copy(enabled = false))
                }
                Logger.info("Internal mode disabled")
                notifications.showInfoMessage(i18n.tr("Internal mode disabled"))
            }
        }
    }
}
