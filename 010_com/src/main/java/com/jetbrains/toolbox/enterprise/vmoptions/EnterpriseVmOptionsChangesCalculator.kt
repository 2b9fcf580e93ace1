/*
 * Works out which enterprise VM options must be written into a tool instance's vmoptions file. It
 * compares the server's preprocessed options with the file's current options and with the
 * enterprise options recorded on the tool's channel. It then checks whether any predefined system
 * option is absent from the file. The outcome is one of the Result variants, and only Changes
 * carries the options to apply.
 */
package com.jetbrains.toolbox.enterprise.vmoptions

import com.jetbrains.toolbox.enterprise.rest.VmOptionsV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import okio.Path
import org.tinylog.kotlin.Logger

class EnterpriseVmOptionsChangesCalculator(private val vmOptionsManager: VmOptionsManager,
                                           private val predefinedVmOptionsProvider: EnterprisePredefinedVmOptionsProvider,
                                           private val vmOptionsPreprocessor: EnterpriseVmOptionsPreprocessor) {
  suspend fun calculateChanges(toolInstance: ToolInstance,
                               enterpriseVmOptions: VmOptionsV2,
                               configPath: Path): Result {
    val vmOptionsPath = toolInstance.vmoptionsPath
    // Without a vmoptions path nothing can be read or compared, so the calculation stops before
    // creating a provider.
    if (vmOptionsPath == null) {
      Logger.warn("Can't calculate VM options changes. VM options file location can not be determined for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
      return Result.MissingVmOptionsFile
    }

    val vmOptionsProvider = vmOptionsManager.createProvider(vmOptionsPath)

    val existingVmOptions = vmOptionsProvider.options
    val enterpriseSetting = toolInstance.channel.enterprise
    // These are the options enterprise applied earlier, as recorded on the channel; the list is
    // empty when the channel has no enterprise setting.
    val existingEnterpriseVmOptions = enterpriseSetting?.enterpriseVmOptions?.map { VmOption.createVmOption(it.value) } ?: emptyList()

    val enterpriseVmOptionsToApply = mutableListOf<EnterpriseSetting>()
    val enterpriseVmOptionsToAdd = enterpriseVmOptions.vmOptionsToAdd

    val processedEnterpriseVmOptionsToAdd = vmOptionsPreprocessor.process(enterpriseVmOptionsToAdd, existingVmOptions, existingEnterpriseVmOptions)
    for (enterpriseVmOptionToAdd in processedEnterpriseVmOptionsToAdd) {
      val vmOption = VmOption.createVmOption(enterpriseVmOptionToAdd.value)
      val existingVmOption = existingVmOptions.firstOrNull { it.isSameAs(vmOption) }
      val existingEnterpriseVmOption = existingEnterpriseVmOptions.firstOrNull { it.isSameAs(vmOption) }
      if (existingVmOption == null) {
        // An option missing from the file is skipped, unless forced, when it equals the earlier
        // enterprise value; for example, the user deleted an enterprise-set -Xmx2g and the server
        // still sends -Xmx2g.
        if (!enterpriseVmOptionToAdd.forced && existingEnterpriseVmOption != null && vmOption.value == existingEnterpriseVmOption.value) {
          continue
        }
        enterpriseVmOptionsToApply += enterpriseVmOptionToAdd
      }
      else {
        // Suppose the file has -Xmx4g, enterprise earlier set -Xmx2g and the server sends an
        // unforced -Xmx2g: the value differs from the file, but it equals the earlier enterprise
        // value, so the user's edit is kept.
        if (vmOption.value != existingVmOption.value
            && (enterpriseVmOptionToAdd.forced || vmOption.value != existingEnterpriseVmOption?.value)) {
          enterpriseVmOptionsToApply += enterpriseVmOptionToAdd
        }
      }
    }

    var predefinedVmOptionsMustBeApplied = false
    val predefinedVmOptions = predefinedVmOptionsProvider.getPredefinedSystemVmOptions(toolInstance, configPath)
    for (predefinedVmOption in predefinedVmOptions) {
      // The check compares whole VmOption objects by equality and stops at the first predefined
      // option the file lacks.
      if (!existingVmOptions.contains(predefinedVmOption)) {
        predefinedVmOptionsMustBeApplied = true
        break
      }
    }

    // Missing predefined options are reported only when no enterprise option needs applying;
    // Changes carries no separate flag for them.
    if (enterpriseVmOptionsToApply.isEmpty()) {
      return if (predefinedVmOptionsMustBeApplied) Result.ChangesInPredefinedOptions else Result.NoChanges
    }

    return Result.Changes(enterpriseVmOptionsToApply)
  }

  sealed class Result {
    data object MissingVmOptionsFile : Result()

    data object NoChanges : Result()

    data object ChangesInPredefinedOptions : Result()

    data class Changes(val vmOptions: List<EnterpriseSetting>) : Result()
  }
}
