/*
 * Keeps an installed tool's vmoptions file in step with VM options sent by the enterprise server
 * and with a fixed set of Toolbox system properties. filterOutVmOptionsToApply compares the
 * requested options with the file and with the options recorded on the channel's enterprise
 * extension, and returns a FilteringResult. applyVmOptions then writes the chosen options plus the
 * predefined ones through VmOptionsManager.edit. It returns a ToolInstance whose channel records
 * which enterprise options are in effect and the resulting Xmx, and that record feeds the next
 * filtering pass.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.extensions.nullIfBlank
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.enterprise.rest.VmOptionsV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.applyVmOptions
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

import okio.Path

import org.tinylog.kotlin.Logger

import com.jetbrains.toolbox.OS as ToolboxOS

/**
 * This class manages enterprise VM options, as well as predefined Toolbox App VM options
 */
class EnterpriseVmOptionsManager(private val vmOptionsManager: VmOptionsManager) {
  /**
   * Outcome of filterOutVmOptionsToApply, telling the caller whether anything must be written and
   * why.
   */
  sealed class FilteringResult {
    /**
     * Holds only the requested settings that still need writing, in request order, ready to pass
     * to applyVmOptions.
     */
    data class Changes(val vmOptions: List<EnterpriseSetting>) : FilteringResult()

    /**
     * There is no changes needed.
     */
    data object NoChanges : FilteringResult()

    /**
     * The enterprise VM options list is empty.
     */
    data object Empty : FilteringResult()

    /**
     * Predefined options should be applied.
     */
    data object ChangesInPredefinedOptions : FilteringResult()

    /**
     * Returned when the tool's vmoptions path is null, so there is no file to compare against.
     */
    data object MissingVmOptionsFile : FilteringResult()
  }

  /**
   * Builds the system properties that Toolbox always writes into the tool's vmoptions.
   * @param toolInstance The installed tool information.
   * @return a list of predefined VM options.
   */
  private fun getPredefinedVmOptions(toolInstance: ToolInstance, configPath: Path): List<VmOption> {
    // Each value here is compared by equality against the file in filterOutVmOptionsToApply, so
    // changing a value makes every tool report missing predefined options once.
    return listOf(
      VmOption.createSystemOption("jetbrains.tbe.appType", toolInstance.tool.toolId),
      VmOption.createSystemOption("jetbrains.tbe.trust", configPath.toString()),
      VmOption.createSystemOption("ide.no.platform.update", "Toolbox Enterprise"),
      VmOption.createSystemOption("jetbrains.tbe.auth", when(OS.type) {
        // on Linux prefer the AppImage location when running from an AppImage
        OS.Type.Linux -> System.getenv("APPIMAGE")?.nullIfBlank ?: ToolboxOS.getApplicationExecutable().toString()
        // Windows and Mac always use the Toolbox executable path; only Linux can substitute a
        // non-blank APPIMAGE variable.
        OS.Type.Windows, OS.Type.Mac -> ToolboxOS.getApplicationExecutable().toString()
        }
      )
    )
  }

  /**
   * Writes the predefined properties into the tool's vmoptions file, or does nothing when the path
   * is unknown.
   */
  suspend fun setPredefinedVmOptions(toolInstance: ToolInstance, configPath: Path) {
    val vmOptionsPath = toolInstance.vmoptionsPath ?: return
    val predefinedVmOptions = getPredefinedVmOptions(toolInstance, configPath)
    vmOptionsManager.edit(vmOptionsPath) {
      for (vmOption in predefinedVmOptions) {
        applyVmOption(vmOption)
      }
    }
  }

  /**
   * The names removed here must match those in getPredefinedVmOptions, or a renamed property would
   * stay behind in the file.
   */
  suspend fun removePredefinedVmOptions(toolInstance: ToolInstance) {
    val vmOptionsPath = toolInstance.vmoptionsPath ?: return
    vmOptionsManager.edit(vmOptionsPath) {
      removeSystemProperty("jetbrains.tbe.appType")
      removeSystemProperty("jetbrains.tbe.trust")
      removeSystemProperty("jetbrains.tbe.auth")
      removeSystemProperty("ide.no.platform.update")
    }
  }

  suspend fun filterOutVmOptionsToApply(toolInstance: ToolInstance, enterpriseVmOptions: VmOptionsV2, configPath: Path): FilteringResult {
    val vmOptionsPath = toolInstance.vmoptionsPath
    if (vmOptionsPath == null) {
      Logger.warn("Can't filter out VM options to apply. VM options file location can not be determined for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
      return FilteringResult.MissingVmOptionsFile
    }

    val provider = vmOptionsManager.createProvider(vmOptionsPath)
    val existingVmOptions = provider.getOptions()

    // Options recorded on the channel by the last applyVmOptions call; empty when the channel has
    // no enterprise extension.
    val existingEnterpriseVmOptions = toolInstance.channel.enterprise
                                        ?.enterpriseVmOptions
                                        ?.map { VmOption.createVmOption(it.value) }
                                      ?: emptyList()

    val enterpriseVmOptionsToApply = mutableListOf<EnterpriseSetting>()
    for (enterpriseVmOptionToAdd in enterpriseVmOptions.vmOptionsToAdd) {
      val vmOption = VmOption.createVmOption(enterpriseVmOptionToAdd.value)
      val existingVmOption = existingVmOptions.find { it.isSameAs(vmOption) }
      val existingEnterpriseVmOption = existingEnterpriseVmOptions.find { it.isSameAs(vmOption) }
      // An option is skipped if the file already has the same value. With a different value, it is
      // skipped only when not forced and the request equals the recorded enterprise value.
      // Example: file -Xmx2g, request -Xmx4g not forced, record -Xmx4g, so it is skipped. With no
      // record, or forced, it is applied.
      val shouldSkip = existingVmOption != null
                       && (vmOption.value == existingVmOption.value || !enterpriseVmOptionToAdd.forced)
                       && (vmOption.value == existingVmOption.value || vmOption.value == existingEnterpriseVmOption?.value)

      if (!shouldSkip) {
        enterpriseVmOptionsToApply.add(enterpriseVmOptionToAdd)
      }
    }

    var predefinedVmOptionsMustBeApplied = false
    val predefinedVmOptions = getPredefinedVmOptions(toolInstance, configPath)
    for (predefinedVmOption in predefinedVmOptions) {
      // Uses VmOption equality, so a predefined property present with a different value counts as
      // missing.
      if (!existingVmOptions.contains(predefinedVmOption)) {
        // something is missing in the current vm options
        predefinedVmOptionsMustBeApplied = true
        break
      }
    }

    // If no enterprise options are requested but a predefined one is missing, the first test fails
    // and the empty apply list leads to ChangesInPredefinedOptions.
    if (enterpriseVmOptions.vmOptionsToAdd.isEmpty() && predefinedVmOptionsMustBeApplied.not()) {
      return FilteringResult.Empty
    } else if (enterpriseVmOptionsToApply.isEmpty()) {
      return if (predefinedVmOptionsMustBeApplied) {
        FilteringResult.ChangesInPredefinedOptions
      } else {
        FilteringResult.NoChanges
      }
    }

    // Returned even when predefined options are also missing, because applyVmOptions always writes
    // them alongside the enterprise ones.
    return FilteringResult.Changes(enterpriseVmOptionsToApply)
  }

  /**
   * Applies enterprise VM options to the target IDE.
   * @param toolInstance The installed tool information.
   * @param vmOptions The filtered list of VM options to apply.
   * @return The new [ToolInstance] containing updated channel.
   */
  suspend fun applyVmOptions(toolInstance: ToolInstance, vmOptions: List<EnterpriseSetting>, enterpriseVmOptions: VmOptionsV2, configPath: Path): ToolInstance {
    // An empty list clears the channel's recorded enterprise options without touching the file,
    // and a null path below does the same.
    if (vmOptions.isEmpty()) {
      Logger.info("There are no VM options to apply for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
      return withoutEnterpriseVmOptions(toolInstance)
    }

    val vmOptionsPath = toolInstance.vmoptionsPath
    if (vmOptionsPath == null) {
      Logger.warn("Can't apply VM options. VM options file location can not be determined for " +
                  toolInstance.channel.displayNameWithVersion(toolInstance.tool)
      )
      return withoutEnterpriseVmOptions(toolInstance)
    }

    val vmOptionsProvider = vmOptionsManager.edit(vmOptionsPath) {
      // The predefined properties are added on every apply, after the enterprise ones.
      val vmOptionsToApply = vmOptions.map { VmOption.createVmOption(it.value) } + getPredefinedVmOptions(toolInstance, configPath)
      applyVmOptions(vmOptionsToApply)
    }

    // Reads the options back from the provider returned by edit, so the results below reflect the
    // file after writing.
    val currentOptions = vmOptionsProvider.getOptions()
    val currentOptionsStringValues = currentOptions.map { it.toString() }.toSet()
    // Matches the raw setting string against each current option's string form; the result is only
    // logged.
    val appliedOptions = vmOptions.filter { it.value in currentOptionsStringValues }
    // Checks every requested option, not just those written now. A non-forced option counts when
    // any option of the same kind exists, even with another value; a forced one needs an equal
    // value. This list becomes the record used by the next filtering pass.
    val allEnterpriseAppliedOptions = enterpriseVmOptions.vmOptionsToAdd
                                        .filter {
                                          val vmOption = VmOption.createVmOption(it.value)
                                          val option = currentOptions.find { currentOption -> currentOption.isSameAs(vmOption) }
                                          if (option == null) {
                                            false
                                          } else if (it.forced) {
                                            vmOption.value == option.value
                                          } else {
                                            true
                                          }
                                        }
    Logger.info("Applied the following VM options $appliedOptions to ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")

    // Replaces the enterprise extension's record and leaves the other extensions unchanged.
    val channelWithEnterpriseOptions = toolInstance.channel.copy(
      extensions = toolInstance.channel.extensions.map {
        if (it is EnterpriseChannelExtension) {
          it.copy(enterpriseVmOptions = allEnterpriseAppliedOptions)
        } else {
          it
        }
      }
    )
    val updatedChannel = channelWithEnterpriseOptions.copy(
      extensions = channelWithEnterpriseOptions.extensions.map {
        if (it is IntelliJChannelExtension) {
          // Stores the Xmx now in the file, or null when the file has none.
          it.copy(xmx = vmOptionsProvider.getXmx()?.value)
        } else {
          it
        }
      }
    )

    return toolInstance.copy(channel = updatedChannel)
  }

  /**
   * GC, Xmx and Unknown options match any option of the same kind whatever their values; System
   * options match only by property name.
   */
  private fun VmOption.isSameAs(other: VmOption): Boolean {
    return when {
      this is VmOption.GC && other is VmOption.GC -> true
      this is VmOption.Xmx && other is VmOption.Xmx -> true
      this is VmOption.Unknown && other is VmOption.Unknown -> true
      this is VmOption.System && other is VmOption.System -> this.name == other.name
      else -> false
    }
  }

  /**
   * Returns a copy whose enterprise extension has an empty record, so the next filtering pass has
   * no earlier enterprise values to compare against.
   */
  private fun withoutEnterpriseVmOptions(toolInstance: ToolInstance): ToolInstance {
    return toolInstance.copy(channel = toolInstance.channel.copy(
      extensions = toolInstance.channel.extensions.map {
        if (it is EnterpriseChannelExtension) {
          it.copy(enterpriseVmOptions = listOf())
        } else {
          it
        }
      }
    ))
  }

  companion object
}
