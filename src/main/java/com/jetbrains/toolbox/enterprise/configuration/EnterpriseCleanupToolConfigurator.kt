/*
 * Removes enterprise configuration from a tool instance as a reconfiguration pass. Instances whose
 * channel and tool both lack enterprise data pass through untouched. Otherwise the configured
 * steps run in list order, each given the previous step's result, and the enterprise channel and
 * tool extensions are then filtered out of the final instance.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.enterprise.EnterpriseToolExtension
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStep
import com.jetbrains.toolbox.enterprise.enterpriseExtension
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import org.tinylog.kotlin.Logger

internal class EnterpriseCleanupToolConfigurator(private val steps: List<EnterpriseToolConfigurationStep>) : ToolReconfigurator {

    override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance {
        // Both lookups must be null to skip, so enterprise data on either the channel or the tool
        // alone is enough to run the cleanup.
        if (toolInstance.channel.enterprise == null && toolInstance.tool.enterpriseExtension == null) {
            return toolInstance
        }

        val toolName = toolInstance.channel.displayNameWithVersion(toolInstance.tool)
        Logger.info("Begin TBE multistep cleanup configuration for $toolName. Number of steps=${steps.size}")
        // The steps' result is returned with the enterprise extensions removed.
        val cleaned = steps.fold(toolInstance) { acc, step -> step.execute(acc) }
        Logger.info("Finish TBE multistep cleanup configuration for $toolName")

        // Filtering comes after the fold, so every step still sees the enterprise extensions it
        // may need to undo.
        val newChannel = cleaned.channel.copy(
            extensions = cleaned.channel.extensions.filter { it !is EnterpriseChannelExtension },
        )
        val newTool = cleaned.tool.copy(
            extensions = cleaned.tool.extensions.filter { it !is EnterpriseToolExtension },
        )
        return cleaned.copy(channel = newChannel, tool = newTool)
    }
}
