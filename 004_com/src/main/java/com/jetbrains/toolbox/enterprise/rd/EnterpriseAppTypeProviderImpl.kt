/*
 * Reads and fills in the application type kept in a tool's enterprise extension.
 * updateToolExtensionAppType acts only on JetBrainsClient instances that have no appType yet. It
 * looks the type up through the available-tool facade and returns a copy of the instance whose
 * extensions carry that type, which may be null. provideAppTypeFromExtension returns the stored
 * type, falling back to the tool id.
 */
package com.jetbrains.toolbox.enterprise.rd

import com.jetbrains.toolbox.enterprise.EnterpriseToolExtension
import com.jetbrains.toolbox.enterprise.enterpriseExtension
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolExtension
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.tinylog.Logger

internal class EnterpriseAppTypeProviderImpl(
    private val availableToolProvider: AvailableToolProvider,
) : EnterpriseAppTypeProvider {

    override suspend fun updateToolExtensionAppType(toolInstance: ToolInstance): ToolInstance {
        if (toolInstance.tool.toolId != WellKnownApplications.JetBrainsClient) {
            return toolInstance
        }

        val enterpriseExtension = toolInstance.tool.enterpriseExtension
        if (enterpriseExtension?.appType != null) {
            return toolInstance
        }

        // The compatible build for this build number is tried first; only if none is found are all
        // available tools loaded and matched by tool name, taking the first match.
        val toolBuild = availableToolProvider.facade.builds.loadCompatibleToolBuild(toolInstance.tool.buildNumber)
        val tool = toolBuild?.tool
            ?: availableToolProvider.facade.tools
                .loadAvailableTools()
                .find { it.name == toolInstance.tool.toolName }

        val appType = tool?.applicationType
        val installedTool = toolInstance.tool
        val oldExtensionList = installedTool.extensions
        // With no enterprise extension yet, one is appended with a null first argument; otherwise
        // every existing enterprise extension gets its appType replaced, even by null.
        val newToolExtensionWithEnterpriseMetaData = if (!oldExtensionList.any { it is EnterpriseToolExtension }) {
            mutableListOf<ToolExtension>().apply {
                addAll(oldExtensionList)
                add(
                    EnterpriseToolExtension(
                        null,
                        appType
                    )
                )
            }
        } else {
            oldExtensionList.map {
                if (it is EnterpriseToolExtension) it.copy(appType = appType) else it
            }
        }

        return toolInstance.copy(
            tool = toolInstance.tool.copy(extensions = newToolExtensionWithEnterpriseMetaData)
        )
    }

    override fun provideAppTypeFromExtension(toolInstance: ToolInstance): ApplicationType {
        val appType = toolInstance.tool.enterpriseExtension?.appType
        if (appType != null) {
            return appType
        }

        if (toolInstance.tool.toolId == WellKnownApplications.JetBrainsClient) {
            // The Throwable is passed so the warning logs the caller's stack trace.
            Logger.warn(Throwable()) {
                "Providing JetBrainsClient as there is no appType populated in ToolExtension. Consider populating the value as IDE Services settings cannot be provisioned"
            }
        }

        return toolInstance.tool.toolId
    }
}
