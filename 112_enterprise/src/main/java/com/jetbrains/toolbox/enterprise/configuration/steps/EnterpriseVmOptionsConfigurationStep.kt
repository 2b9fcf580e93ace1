/*
 * Applies enterprise VM options to a tool instance by switching on a precomputed change result. A
 * missing options file updates the instance without enterprise VM options, and no changes updates
 * it with them. Changes in predefined options rewrite those first and then record the enterprise
 * options, while full changes go through the VM options manager. Failures in the two writing
 * branches are logged rather than thrown, and a null outcome falls back to the unchanged input
 * instance. Nothing runs unless the enterprise config currently has a config path.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.rest.VmOptionsV2
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * This step updates the tool instance with enterprise VM options.
 */
class EnterpriseVmOptionsConfigurationStep(
  private val enterpriseVmOptionsManager: EnterpriseVmOptionsManager,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val vmOptions: VmOptionsV2,
  private val vmOptionsChanges: EnterpriseVmOptionsChangesCalculator.Result,
  private val enterpriseToolInstanceUpdater: EnterpriseToolInstanceUpdater
) : EnterpriseToolConfigurationStep {

  override val displayName: LocalizableString = trl("Applying VM options…")

  override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
    // A null config or config path ends the step early with the instance untouched, before the
    // cast or any file work.
    val configPath: Path = enterpriseConfigManager.config.value?.configPath ?: return toolInstance
    val tool = toolInstance.tool as EphemeralTool
    val tbeToolInstance: ToolInstance? = when (vmOptionsChanges) {
      is EnterpriseVmOptionsChangesCalculator.Result.MissingVmOptionsFile ->
        enterpriseToolInstanceUpdater.updateToolInstanceWithoutEnterpriseVmOptions(toolInstance)

      is EnterpriseVmOptionsChangesCalculator.Result.NoChanges ->
        enterpriseToolInstanceUpdater.updateToolInstanceWithEnterpriseVmOptions(toolInstance, vmOptions.enterpriseVmOptions)

      // A failure to apply the predefined VM options is only logged; the enterprise VM options are recorded either way
      is EnterpriseVmOptionsChangesCalculator.Result.ChangesInPredefinedOptions -> {
        Logger.info("Applying predefined TBE VM options to ${displayNameWithVersion(toolInstance.channel, tool)}")

        try {
          enterpriseVmOptionsManager.setPredefinedVmOptions(toolInstance, configPath)
        } catch (e: Exception) {
          // ensureActive rethrows cancellation if the coroutine was cancelled, so a cancelled run
          // is not logged as an ordinary warning and then continued.
          currentCoroutineContext().ensureActive()
          Logger.warn(e, "Failed to apply predefined TBE VM options for ${displayNameWithVersion(toolInstance.channel, tool)}")
        }

        enterpriseToolInstanceUpdater.updateToolInstanceWithEnterpriseVmOptions(toolInstance, vmOptions.enterpriseVmOptions)
      }

      is EnterpriseVmOptionsChangesCalculator.Result.Changes -> {
        Logger.info("Applying TBE VM options to ${displayNameWithVersion(toolInstance.channel, tool)}")

        try {
          // The instance the manager returns becomes this branch's result; unlike the predefined
          // branch, the updater is not called afterwards.
          enterpriseVmOptionsManager.applyVmOptions(
            toolInstance,
            vmOptionsChanges.vmOptions,
            vmOptions,
            enterpriseConfigManager.config.value!!.configPath
          )
        } catch (e: Exception) {
          currentCoroutineContext().ensureActive()
          Logger.warn(e, "Failed to apply TBE VM options for ${displayNameWithVersion(toolInstance.channel, tool)}")
          // Null marks the failure, so the caller's original instance is what the step returns.
          null
        }
      }
    }

    // Falls back to the input whenever a branch yields null, for example after applyVmOptions
    // throws.
    return (tbeToolInstance ?: toolInstance)
  }
}
