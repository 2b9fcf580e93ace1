/*
 * Offers an available update of one installed tool to the IDE and acts on the IDE's answer.
 * toApiNotification builds the body from the target ToolBuild, repeating its build id and version
 * name inside the update payload. handle then takes the IDE's response: a refusal is only logged,
 * while acceptance records a usage counter and asks ToolManager to update the channel.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import org.tinylog.kotlin.Logger

internal class IntelliJUpdateAvailableNotification(
    override val toolInstance: ToolInstance,
    private val channelId: ChannelId,
    private val build: ToolBuild,
    private val toolManager: ToolManager,
    private val statisticsManager: StatisticsManager,
) : IntelliJNotification {
    override val apiPath: String get() = "update-notification"

    override fun toApiNotification(): IntelliJApiNotification {
        val buildNumber = build.build.id
        val versionName = build.version.name
        return IntelliJApiNotification(
            build = buildNumber,
            version = versionName,
            payload = NotificationPayload(
                update = Update(buildNumber, versionName),
            ),
        )
    }

    override fun handle(response: IntelliJNotificationApiResponse) {
        // Any status other than the exact string accepted counts as a refusal, so no statistics
        // are recorded and no update starts.
        if (response.status != "accepted") {
            Logger.info("Update of ${toolInstance.channel.installationDirectory} declined from IDE")
            return
        }

        // The counter records the move from the installed build number to the offered build id,
        // before the update is triggered.
        statisticsManager.logger.logVararg(Fus.Counters.IdeIntegration.notification) {
            action = "update"
            tool = toolInstance.tool.toolId
            from = toolInstance.tool.buildNumber
            to = build.build.id
        }

        Logger.info("Starting update of ${toolInstance.channel.installationDirectory} after confirmation from IDE")
        toolManager.update(channelId)
    }
}
