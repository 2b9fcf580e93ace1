package com.jetbrains.toolbox.enterprise.plugins.disabled

import com.jetbrains.toolbox.enterprise.rest.DisabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.EnabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.intellij.plugins.IntelliJDisabledPluginsManager
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.Channel
import org.tinylog.kotlin.Logger

class EnterpriseDisabledPluginsChangesCalculator(private val intelliJDisabledPluginsManager: IntelliJDisabledPluginsManager) {
  sealed class Result {

    /**
     * Disabled plugins of the IDE could not be read
     */
    data object MissingDisabledPluginsFile : Result()

    /**
     * No changes in the disabled plugins list
     */
    data object NoChanges : Result()

    /**
     * disabledPlugins is the full list to write. The enterprise lists hold only the settings that
     * changed it.
     */
    data class Changes(val disabledPlugins: List<String>,
                       val enterpriseDisabledPlugins: List<EnterpriseSetting>,
                       val enterpriseNotDisabledPlugins: List<EnterpriseSetting>) : Result()
  }

  /**
   * Combines the disabled plugin ids of the IDE with the ones from TBE.
   *
   * @param toolInstance IDE to calculate the changes for
   * @param enterpriseDisabledPlugins fetched from TBE
   * @param enterpriseEnabledPlugins fetched from TBE
   * @return changes of the disabled plugins of the IDE
   */
  suspend fun calculateChanges(
    toolInstance: ToolInstance,
    enterpriseDisabledPlugins: DisabledPluginOptionsV2,
    enterpriseEnabledPlugins: EnabledPluginOptionsV2,
  ): Result = with(toolInstance) {
    // Returns before reading the IDE file, so nothing to apply never yields
    // MissingDisabledPluginsFile.
    if (enterpriseDisabledPlugins.disabled.isEmpty() && enterpriseDisabledPlugins.notDisabled.isEmpty() && enterpriseEnabledPlugins.autoInstalled.isEmpty()) {
      return Result.NoChanges
    }

    Logger.info("Filtering out TBE disabled plugins to apply to ${channel.displayNameWithVersion(tool)}")
    val actualIdeDisabledPluginIds = try {
      intelliJDisabledPluginsManager.getDisabledPluginsIds(this).map { it.value }.toSet()
    }
    catch (e: Throwable) {
      Logger.error(e, "Can't calculate disabled plugins changes for ${channel.displayNameWithVersion(tool)}")
      return Result.MissingDisabledPluginsFile
    }
    val toWrite = actualIdeDisabledPluginIds.toMutableSet()
    val enterpriseNotDisabledPluginsToApply = mutableListOf<EnterpriseSetting>()

    // Enabling runs before disabling, so an id that is both not-disabled and disabled ends up
    // disabled. Example: IDE has {a, b} disabled, TBE says not-disabled a and disabled c, which
    // gives {b, c}.
    getPluginsToEnable(channel = channel,
                       notDisabledPlugins = enterpriseDisabledPlugins.notDisabled,
                       requiredPlugins = enterpriseEnabledPlugins.autoInstalled.map { it.enterpriseSetting }).forEach {
      // Only ids that were actually disabled are recorded as applied.
      if (it.value in toWrite) {
        toWrite.remove(it.value)
        enterpriseNotDisabledPluginsToApply.add(it)
      }
    }
    val enterpriseDisabledPluginsToApply = mutableListOf<EnterpriseSetting>()
    getPluginsToDisable(channel = channel, disabledPlugins = enterpriseDisabledPlugins.disabled).forEach {
      // Only ids that were not already disabled are recorded as applied.
      if (it.value !in toWrite) {
        toWrite.add(it.value)
        enterpriseDisabledPluginsToApply.add(it)
      }
    }
    // Set comparison, so order and duplicates don't count as changes.
    val result = if (toWrite != actualIdeDisabledPluginIds) {
      Result.Changes(toWrite.toList(), enterpriseDisabledPluginsToApply, enterpriseNotDisabledPluginsToApply)
    }
    else {
      Result.NoChanges
    }
    return result
  }

  /**
   * Get plugins to enable. Skip not forced plugins that TBE has already enabled before.
   */
  private fun getPluginsToEnable(
    channel: Channel,
    notDisabledPlugins: List<EnterpriseSetting>,
    requiredPlugins: List<EnterpriseSetting>,
  ): List<EnterpriseSetting> {
    val previousTbeNotDisabledPlugins = channel.enterprise?.enterpriseNotDisabledPlugins?.toSet() ?: emptySet()
    // Non-forced entries already applied before are skipped so a user's later change is kept.
    // Required plugins count only when forced.
    val pluginsToEnable = notDisabledPlugins.filter { it.forced || !previousTbeNotDisabledPlugins.contains(it) } + requiredPlugins.filter { it.forced }
    return pluginsToEnable
  }

  /**
   * Get plugins to disable. Skip not forced plugins that TBE has already disabled before.
   */
  private fun getPluginsToDisable(
    channel: Channel,
    disabledPlugins: List<EnterpriseSetting>,
  ): List<EnterpriseSetting> {
    val previousTbeDisabledPlugins = channel.enterprise?.enterpriseDisabledPlugins?.toSet() ?: emptySet()
    // Forced entries always apply. Non-forced ones equal to one applied before are skipped.
    val pluginsToDisable = disabledPlugins.filterNot { !it.forced && it in previousTbeDisabledPlugins }
    return pluginsToDisable
  }
}
