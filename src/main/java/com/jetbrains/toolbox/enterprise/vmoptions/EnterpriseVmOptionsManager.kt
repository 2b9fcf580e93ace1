/*
 * Writes enterprise-managed and predefined system VM options into a tool instance's vmoptions
 * file. It then returns a copy of the instance whose channel extensions record what took effect.
 * Both entry points first resolve the vmoptions path and stop when there is none. All writes go
 * through VmOptionsManager.edit, and the provider that edit returns is read back to judge which
 * options were applied. applyVmOptions then rebuilds the channel in two passes: the first stores
 * the confirmed enterprise options and the second stores the resulting xmx.
 */
package com.jetbrains.toolbox.enterprise.vmoptions

import com.jetbrains.toolbox.enterprise.rest.VmOptionsV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsProvider
import com.jetbrains.toolbox.intellij.vmoptions.applyVmOptions
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import okio.Path
import org.tinylog.kotlin.Logger

class EnterpriseVmOptionsManager(
    private val vmOptionsManager: VmOptionsManager,
    private val predefinedVmOptionsProvider: EnterprisePredefinedVmOptionsProvider
) {
    /**
     * Writes only the predefined system options. It returns without touching any file when the
     * instance has no vmoptions path.
     */
    suspend fun setPredefinedVmOptions(toolInstance: ToolInstance, configPath: Path) {
        val vmoptionsPath = toolInstance.vmoptionsPath ?: return

        val predefinedVmOptions = predefinedVmOptionsProvider
            .getPredefinedSystemVmOptions(toolInstance, configPath)

        vmOptionsManager.edit(vmoptionsPath) {
            this.applyVmOptions(predefinedVmOptions)
        }
    }

    suspend fun applyVmOptions(
        toolInstance: ToolInstance,
        vmOptions: List<EnterpriseSetting>,
        enterpriseVmOptions: VmOptionsV2,
        configPath: Path
    ): ToolInstance {
        // An empty settings list leaves the file unedited but still clears the enterprise options
        // recorded on the channel, so options from an earlier run are not kept.
        if (vmOptions.isEmpty()) {
            Logger.info("There are no VM options to apply for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)}")
            return withoutEnterpriseVmOptions(toolInstance)
        }

        val vmOptionsPath = toolInstance.vmoptionsPath

        if (vmOptionsPath == null) {
            Logger.warn("Can't apply VM options. VM options file location can not be determined for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)}")
            return withoutEnterpriseVmOptions(toolInstance)
        }

        val vmOptionsProvider: VmOptionsProvider = vmOptionsManager.edit(vmOptionsPath) {
            // Enterprise settings come first and the predefined system options are appended after
            // them, and the combined list is applied in a single edit.
            val options = vmOptions.map { VmOption.createVmOption(it.value) }
            this.applyVmOptions(options + predefinedVmOptionsProvider.getPredefinedSystemVmOptions(toolInstance, configPath))
        }

        // The provider returned by edit is read here, so these options reflect the file's contents
        // after the edit.
        val currentOptions =
            vmOptionsProvider.options
        val currentOptionsStringValues = currentOptions.map { it.toString() }.toSet()
        // The settings are matched by their exact string form, and this list feeds only the log
        // message below.
        val appliedOptions = vmOptions.filter { currentOptionsStringValues.contains(it.value) }
        // A forced option only counts as applied when the file holds exactly its value
        val allEnterpriseAppliedOptions = enterpriseVmOptions
            .enterpriseVmOptions.filter { it.provisionMode.isAddOperation }.map { it.option }
            .filter {
                // Only add-operation entries are checked. Each is looked up in the file with
                // isSameAs, so a match may carry a different value: for a non-forced entry any
                // match counts, while a forced entry is dropped unless the values are equal.
                val vmOption = VmOption.createVmOption(it.value)
                val option = currentOptions.find { opt -> opt.isSameAs(vmOption) }
                when {
                    option == null -> false
                    !it.forced -> true
                    else -> vmOption.value == option.value
                }
            }

        Logger.info(
            "Applied the following VM options $appliedOptions to ${
                toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)
            }"
        )

        // Only EnterpriseChannelExtension instances are replaced with the confirmed list, and
        // other extensions pass through unchanged.
        val enterpriseChannel =
            toolInstance.channel.copy(extensions = toolInstance.channel.extensions.map {
                if (it is EnterpriseChannelExtension) {
                    it.copy(allEnterpriseAppliedOptions)
                } else {
                    it
                }
            })

        // The second copy starts from enterpriseChannel, so the enterprise change above is kept.
        // xmx becomes null when the provider reports no xmx.
        val intelliJChannel = enterpriseChannel.copy(
            extensions = enterpriseChannel.extensions
                .map {
                    if (it is IntelliJChannelExtension) {
                        it.copy(xmx = vmOptionsProvider.xmx?.value)
                    } else {
                        it
                    }
                }
        )

        return toolInstance.copy(channel = intelliJChannel)
    }

    /**
     * Clears only the enterprise option list, and the IntelliJ extension's xmx is left as it was.
     */
    private fun withoutEnterpriseVmOptions(toolInstance: ToolInstance) =
        toolInstance.copy(
            channel =
                toolInstance.channel.copy(
                    extensions = toolInstance.channel.extensions.map {
                        if (it is EnterpriseChannelExtension) {
                            it.copy(emptyList())
                        } else {
                            it
                        }
                    }
                )
        )
}
