package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import name.kropp.kotlinx.gettext.I18n
import java.util.UUID

/**
 * Generate prog id for the tool channel, for windows associations
 *
 */
class WindowsProgIdGenerator : ToolInstallConfigurator, ToolUpdateConfigurator {

    /**
     * Runs on both install and update. An existing progId is kept so the registry keys written
     * under it stay reachable for checking and deregistration. A random UUID makes a new one
     * distinct per channel.
     */
    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {

        // at first we need to know whether we need to generate the new progId at all or not
        val resultChannel = if (toolInstance.channel.extensions.any {it is WindowsProgIdChannelExtension}) {
            // if it was already set, never change it
            toolInstance.channel
        }
        else  {
            // if we didn't find the extension, we need to add it

            toolInstance.channel.copy(
                    extensions = toolInstance.channel.extensions + WindowsProgIdChannelExtension(
                    generateProgId(toolInstance.tool.toolId, UUID.randomUUID().toString())
                ))
        }

        return toolInstance.copy(channel = resultChannel)
    }

    /**
     * Both interfaces supply defaults, so Kotlin requires choosing one explicitly. The install
     * configurator's values are used.
     */
    override val priority: ToolConfigurator.Priority
        get() = super<ToolInstallConfigurator>.priority

    override fun displayName(i18n: I18n): String = super<ToolInstallConfigurator>.displayName(i18n)
}
