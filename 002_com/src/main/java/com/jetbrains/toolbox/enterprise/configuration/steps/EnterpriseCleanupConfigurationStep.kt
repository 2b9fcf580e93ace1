/*
 * Strips enterprise (TBE) configuration from a tool instance. If neither its channel nor its tool
 * carries enterprise data, the instance comes back unchanged. Otherwise, for tools with an
 * IntelliJ extension, it first asks the VM options manager to remove the predefined TBE VM
 * options. It then returns a copy whose channel and tool no longer hold enterprise extensions.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.enterprise.EnterpriseToolExtension
import com.jetbrains.toolbox.enterprise.enterpriseExtension
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger
import kotlin.coroutines.coroutineContext

internal class EnterpriseCleanupConfigurationStep(
    private val enterpriseVmOptionsManager: EnterpriseVmOptionsManager,
) : EnterpriseToolConfigurationStep {

    override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
        // Either marker alone is enough to run the cleanup; with neither, the same object is
        // returned untouched.
        if (toolInstance.channel.enterprise == null && toolInstance.tool.enterpriseExtension == null) {
            return toolInstance
        }

        val toolName = displayNameWithVersion(toolInstance.channel, toolInstance.tool)

        Logger.info("Disabling TBE mode for $toolName")

        val intellijExtension = toolInstance.tool.intellijExtension
        if (intellijExtension != null) {
            try {
                Logger.info("Removing predefined TBE VM options for $toolName")
                // A failure here is logged and does not stop the cleanup; the extension stripping
                // below still runs.
                enterpriseVmOptionsManager.removePredefinedVmOptions(toolInstance = toolInstance)
            } catch (e: Throwable) {
                // Let cancellation propagate instead of swallowing it
                coroutineContext.ensureActive()
                Logger.warn(e, "Can't remove predefined TBE VM options for $toolName")
            }
        }

        // Only EnterpriseChannelExtension entries are dropped; the other extensions keep their
        // order.
        val channel = toolInstance.channel.copy(
            extensions = toolInstance.channel.extensions.filterNot { it is EnterpriseChannelExtension }
        )

        val tool = toolInstance.tool.copy(
            extensions = toolInstance.tool.extensions.filterNot { it is EnterpriseToolExtension }
        )

        // The channel and tool are rebuilt through copy, not mutated in place.
        return toolInstance.copy(channel = channel, tool = tool)
    }

}
