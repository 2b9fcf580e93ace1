/*
 * Turns an available update for an installed tool into a notification for the IDE and acts on the
 * IDE's reply. toApiNotification sends the target build's id and version name, both at top level
 * and inside the update payload; handle starts the update only when the reply is "accepted".
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.tools.ToolUpdateTrigger
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class IntelliJUpdateAvailableNotification(
    override val toolInstance: ToolInstance,
    private val channelId: String,
    private val build: ToolBuild,
    private val toolUpdateTrigger: ToolUpdateTrigger,
    private val statisticsManager: StatisticsManager,
    private val coroutineScope: CoroutineScope
) : IntelliJNotification {

    override val apiPath: String
        get() = "update-notification"

    override fun toApiNotification(): IntelliJApiNotification {
        val buildNumber = this.build.build.id
        val version = this.build.version.name

        return IntelliJApiNotification(
            buildNumber = buildNumber,
            version = version,
            payload =
            NotificationPayload(
                update = Update(buildNumber, version)
            )
        )
    }

    override fun handle(response: IntelliJNotificationApiResponse) {
        // Any status other than exactly "accepted" counts as a decline, so no statistics event is
        // logged and no update starts.
        if (response.status != "accepted") {
            Logger.info("Update of ${toolInstance.channel.installationDirectory} declined from IDE")
            return
        }

        statisticsManager.logger.logVararg(Fus.Counters.IdeIntegration.notification) {
            action = "update"
            tool = toolInstance.tool.toolId
            // from is the installed build number and to is the offered build id.
            from = toolInstance.tool.buildNumber
            to = build.build.id
        }

        Logger.info("Starting update of ${toolInstance.channel.installationDirectory} after confirmation from IDE")
        // The update runs on the given scope, so handle returns before it finishes; the channel id
        // selects what is updated.
        coroutineScope.launch { toolUpdateTrigger.updateTool(channelId) }
    }
}
