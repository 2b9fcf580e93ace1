package com.jetbrains.toolbox.enterprise.vmoptions

import com.jetbrains.toolbox.enterprise.rest.VmOptionsV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import okio.Path
import org.tinylog.kotlin.Logger

class EnterpriseVmOptionsChangesCalculator(
    private val vmOptionsManager: VmOptionsManager,
    private val predefinedVmOptionsProvider: EnterprisePredefinedVmOptionsProvider,
    private val vmOptionsPreprocessor: EnterpriseVmOptionsPreprocessor
) {

    /**
     * Possible results of calculating VM options changes.
     */
    sealed class Result {

        /** IDE's VM options file location can not be determined. Nothing can be done. */
        data object MissingVmOptionsFile : Result()

        /** VM Options is up-to-date. Nothing to do. */
        data object NoChanges : Result()

        /**
         * Predefined VM options are not in sync.
         */
        data object ChangesInPredefinedOptions : Result()

        /**
         * Changes in user-controlled VM options have been detected.
         *
         * @param vmOptions the list of VM options to apply
         */
        data class Changes(val vmOptions: List<EnterpriseSetting>) : Result()
    }

    /**
     *  Calculates changes in user-controlled cloud-configured VM options and in predefined VM options.
     *
     *  @param toolInstance the IDE instance to check for VM options changes
     *  @param enterpriseVmOptions cloud-configured VM options
     *  @param configPath the location of the TBE configuration file
     */
    suspend fun calculateChanges(
        toolInstance: ToolInstance,
        enterpriseVmOptions: VmOptionsV2,
        configPath: Path
    ): Result {
        // Without a VM options file there is nothing to compare against, so this returns before
        // any options are read.
        val vmOptionsLocation = toolInstance.vmoptionsPath
            ?: return Result.MissingVmOptionsFile.also {
                Logger.warn(
                    "Can't calculate VM options changes. VM options file location can not be determined " +
                            "for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)}"
                )
            }

        Logger.info(
            "Filtering out TBE VM options to apply to " +
                    toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)
        )

        val vmOptionsProvider = vmOptionsManager.createProvider(vmOptionsLocation)
        val existingVmOptions = vmOptionsProvider.options

        // A channel with no enterprise data counts as having no previously applied options, so
        // every non-matching cloud option is treated as new.
        val existingEnterpriseVmOptions = toolInstance.channel.enterprise?.enterpriseVmOptions
            ?.map { VmOption.createVmOption(it.value) } ?: emptyList()

        val enterpriseVmOptionsToApply = mutableListOf<EnterpriseSetting>()

        val enterpriseVmOptionsToAdd = enterpriseVmOptions.enterpriseVmOptions.filter { it.provisionMode.isAddOperation }.map { it.option }

        // Only the strategy's output is considered below; settings it drops are never applied,
        // even if forced.
        val processedEnterpriseVmOptionsToAdd = vmOptionsPreprocessor.process(
            enterpriseVmOptionsToAdd,
            existingVmOptions,
            existingEnterpriseVmOptions
        )

        for (enterpriseVmOptionToAdd in processedEnterpriseVmOptionsToAdd) {
            val vmOption = VmOption.createVmOption(enterpriseVmOptionToAdd.value)

            // A match here means the same option, though possibly with another value; the value is
            // compared separately.
            val existingVmOption = existingVmOptions.firstOrNull { it.isSameAs(vmOption) }
            val existingEnterpriseVmOption = existingEnterpriseVmOptions.firstOrNull { it.isSameAs(vmOption) }

            // The option is missing from the file. If it was applied earlier with this same value
            // and is not forced, its absence is kept.
            if (existingVmOption == null) {
                // Skip a non-forced option whose value matches the previously applied enterprise value.
                if (enterpriseVmOptionToAdd.forced
                    || existingEnterpriseVmOption == null
                    || vmOption.value != existingEnterpriseVmOption.value
                ) {
                    enterpriseVmOptionsToApply.add(enterpriseVmOptionToAdd)
                }

                continue
            }

            // Apply cloud setting if it differs from the actual present AND
            // - enterprise setting is forced, or
            // - its value differs from the previously applied enterprise value
            if (vmOption.value != existingVmOption.value
                && (enterpriseVmOptionToAdd.forced
                        || vmOption.value != existingEnterpriseVmOption?.value)
            ) {
                enterpriseVmOptionsToApply.add(enterpriseVmOptionToAdd)
            }
        }

        var predefinedVmOptionsMustBeApplied = false
        val predefinedVmOptions = predefinedVmOptionsProvider.getPredefinedSystemVmOptions(toolInstance, configPath)

        for (predefinedVmOption in predefinedVmOptions) {
            // contains relies on VmOption equality, so a present name with a different value still
            // counts as missing.
            if (!existingVmOptions.contains(predefinedVmOption)) {
                predefinedVmOptionsMustBeApplied = true
                break
            }
        }

        // Cloud changes take precedence. ChangesInPredefinedOptions is returned only when no cloud
        // option needs applying, and Changes does not say whether predefined options are also out
        // of sync.
        return if (enterpriseVmOptionsToApply.isEmpty()) {
            if (predefinedVmOptionsMustBeApplied) {
                Result.ChangesInPredefinedOptions
            } else Result.NoChanges
        } else {
            Result.Changes(enterpriseVmOptionsToApply)
        }
    }
}
