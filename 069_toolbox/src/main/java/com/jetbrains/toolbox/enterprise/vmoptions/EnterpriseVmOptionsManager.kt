/*
 * Writes enterprise-provisioned and predefined system VM options into a tool's vmoptions file and
 * records the outcome on the tool's channel. Both public methods get the file path from
 * VmOptionsUtil and change the file inside a VmOptionsManager edit block. applyVmOptions then
 * reads the edited options back from that block's result. Those re-read options decide which
 * enterprise entries are stored on the channel through EnterpriseChannelExtensionModifier, and the
 * file's xmx is copied onto each IntelliJChannelExtension. When there is nothing to apply or no
 * file path, the channel's enterprise option list is emptied instead.
 */
package com.jetbrains.toolbox.enterprise.vmoptions

import com.jetbrains.toolbox.enterprise.rest.VmOptionsV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.enterprise.settings.ProvisionMode
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUtil
import com.jetbrains.toolbox.intellij.vmoptions.applyVmOptions
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import okio.Path
import org.tinylog.kotlin.Logger

class EnterpriseVmOptionsManager(
    private val vmOptionsManager: VmOptionsManager,
    private val predefinedVmOptionsProvider: EnterprisePredefinedVmOptionsProvider,
    private val vmOptionsUtil: VmOptionsUtil,
    private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier
) {

    /**
     * Writes only the predefined system options, and returns without any change when no vmoptions
     * path can be found for the tool.
     */
    suspend fun setPredefinedVmOptions(
        toolInstance: ToolInstance,
        configPath: Path
    ) {
        val vmoptionsPath = vmOptionsUtil.vmoptionsPath(toolInstance) ?: return
        val predefinedVmOptions =
            predefinedVmOptionsProvider.getPredefinedSystemVmOptions(toolInstance, configPath)
        vmOptionsManager.edit(vmoptionsPath) {
            applyVmOptions(predefinedVmOptions)
        }
        return
    }

    /**
     * Applies  [com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption] to channel extension and on disk.
     */
    suspend fun applyVmOptions(
        toolInstance: ToolInstance,
        vmOptions: List<EnterpriseVmOption>,
        enterpriseVmOptions: VmOptionsV2,
        configPath: Path
    ): ToolInstance {
        if (vmOptions.isEmpty()) {
            Logger.info("There are no VM options to apply for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
            // The vmoptions file is left as it is here; only the enterprise option list stored on
            // the channel is emptied.
            return toolInstance.withoutEnterpriseVmOptions()
        }
        val vmoptionsPath = vmOptionsUtil.vmoptionsPath(toolInstance)
        if (vmoptionsPath == null) {
            Logger.warn("Can't apply VM options. VM options file location can not be determined for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
            return toolInstance.withoutEnterpriseVmOptions()
        }
        val vmOptionsProvider = vmOptionsManager.edit(vmoptionsPath) {
            // Entries run in list order, and each entry's add check runs before its remove check,
            // so a later entry for the same option can undo an earlier one.
            vmOptions.forEach { vmOption ->
                if (vmOption.provisionMode.isAddOperation()) {
                    applyVmOption(VmOption.createVmOption(vmOption.option.value))
                }
                if (vmOption.provisionMode.isRemoveOperation()) {
                    removeVmOption(VmOption.createVmOption(vmOption.option.value))
                }
            }
            // Predefined system options are applied last in the same edit, after all enterprise
            // entries.
            applyVmOptions(
                predefinedVmOptionsProvider.getPredefinedSystemVmOptions(
                    toolInstance,
                    configPath
                )
            )
        }

        //now that file system was updated, check state again and update enterprise options together with unchanged default options as well

        val currentOptions = vmOptionsProvider.options
        // Matching is by exact string: an option counts as present only if its toString equals the
        // enterprise value, so "-Xmx2g" and "-Xmx2G" do not match.
        val currentOptionsStringValues = currentOptions.map { it.toString() }.toSet()
        //calculate what we managed to apply
        val appliedOptions =
            vmOptions.filter { currentOptionsStringValues.contains(it.option.value) }

        //calculate what we'd like to show, which includes managed by enterprise and already existing ones
        val allEnterpriseAppliedOptions = enterpriseVmOptions.enterpriseVmOptions.filter {
            // This filters the full enterprise list from VmOptionsV2, not just the vmOptions
            // argument. For example, an ADD_PERMANENTLY "-Xmx2g" is kept only if the edited file
            // contains it, while a REMOVE_PERMANENTLY entry is kept only if its value is absent.
            when (it.provisionMode) {
                ProvisionMode.ADD_ONCE, ProvisionMode.REMOVE_ONCE -> true // keep options that we applied only once, should always show them
                ProvisionMode.ADD_PERMANENTLY -> currentOptionsStringValues.contains(it.option.value) //keep options that are present locally, we might have added them before or user might have added them
                ProvisionMode.REMOVE_PERMANENTLY -> !currentOptionsStringValues.contains(it.option.value) //keep options that we removed, because they are not present
                ProvisionMode.UNKNOWN -> false //keep track only of those meant to be used
            }
        }

        Logger.info("Applied the following VM options $appliedOptions to ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
        val channel =
            enterpriseChannelExtensionModifier.withModifiedExtension(toolInstance.channel) { channel ->
                channel.copyCustomized(allEnterpriseAppliedOptions)
            }
        val extensions = channel.extensions.map {
            if (it is IntelliJChannelExtension) {
                // xmx is read from the file as it stands after the edit, and becomes null when the
                // edited file has no xmx.
                it.copy(xmx = vmOptionsProvider.xmx?.value)
            } else {
                it
            }
        }
        return toolInstance.copy(
            channel = channel.copy(extensions = extensions)
        )

    }

    /**
     * Keeps the rest of the instance and replaces only the channel's customized enterprise VM
     * options with an empty list.
     */
    private fun ToolInstance.withoutEnterpriseVmOptions() = this.copy(
            channel = enterpriseChannelExtensionModifier.withModifiedExtension(this.channel) { channel ->
                channel.copyCustomized(vmOptions = listOf())
            }
        )
}
