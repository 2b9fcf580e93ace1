/*
 * Works out how an enterprise policy of disabled and not-disabled plugin settings would change an
 * IDE installation's set of disabled plugin ids. It reads the current ids through the injected
 * manager, removes ids marked not-disabled, then adds ids marked disabled, so disabling wins when
 * both name one id. Settings already recorded on the channel's enterprise data are skipped unless
 * forced. The result is a read failure, no change, or the new id list with the settings that
 * caused it.
 */
package com.jetbrains.toolbox.enterprise.plugins.disabled

import com.jetbrains.toolbox.enterprise.rest.DisabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.intellij.plugins.IntelliJDisabledPluginsManager
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import org.tinylog.kotlin.Logger

class EnterpriseDisabledPluginsChangesCalculator(
  private val intelliJDisabledPluginsManager: IntelliJDisabledPluginsManager,
) {

  sealed class Result() {
    object MissingDisabledPluginsFile : Result()
    object NoChanges : Result()
    data class Changes(
      val disabledPlugins: List<String>,
      val enterpriseDisabledPlugins: List<EnterpriseSetting>,
      val enterpriseNotDisabledPlugins: List<EnterpriseSetting>,
    ) : Result()
  }

  suspend fun calculateChanges(
    toolInstance: ToolInstance,
    enterpriseDisabledPlugins: DisabledPluginOptionsV2,
  ): Result {
    val channel = toolInstance.channel
    // With both lists empty there is nothing to apply, so the IDE's ids are never read.
    if (enterpriseDisabledPlugins.disabled.isEmpty() && enterpriseDisabledPlugins.notDisabled.isEmpty()) {
      return Result.NoChanges
    }
    val actualIdeDisabledPluginIds = try {
      val disabledPluginsIds = intelliJDisabledPluginsManager.getDisabledPluginsIds(toolInstance)
      disabledPluginsIds.map { it.id }.toSet()
    } catch (e: Throwable) {
      Logger.error(e, "Can't calculate disabled plugins changes for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}" )
      return Result.MissingDisabledPluginsFile
    }

    val toWrite = actualIdeDisabledPluginIds.toMutableSet()
    val enterpriseNotDisabledPluginsToApply = mutableListOf<EnterpriseSetting>()
    getPluginsToEnable(
      channel,
      enterpriseDisabledPlugins.notDisabled,
    ).forEach {
      // Only settings whose id is currently disabled count as applied.
      if (toWrite.contains(it.value)) {
        toWrite.remove(it.value)
        enterpriseNotDisabledPluginsToApply.add(it)
      }
    }
    val enterpriseDisabledPluginsToApply = mutableListOf<EnterpriseSetting>()
    getPluginsToDisable(
      channel,
      enterpriseDisabledPlugins.disabled,
    ).forEach {
      if (!toWrite.contains(it.value)) {
        toWrite.add(it.value)
        enterpriseDisabledPluginsToApply.add(it)
      }
    }
    // Set equality ignores order, so an id removed and then re-added leaves the sets equal and
    // yields NoChanges.
    if (toWrite != actualIdeDisabledPluginIds) {
      return Result.Changes(
        toWrite.toList(),
        enterpriseDisabledPluginsToApply,
        enterpriseNotDisabledPluginsToApply,
      )
    } else {
      return Result.NoChanges
    }
  }

  private fun getPluginsToEnable(
    channel: Channel,
    notDisabledPlugins: List<EnterpriseSetting>,
  ): List<EnterpriseSetting> {
    val previousTbeNotDisabledPlugins = channel.enterprise?.enterpriseNotDisabledPlugins?.toSet() ?: emptySet()
    // A setting is kept if forced or not equal to any recorded one; with no enterprise data every
    // setting is kept.
    return notDisabledPlugins.filter { it.forced || !previousTbeNotDisabledPlugins.contains(it) }
  }

  private fun getPluginsToDisable(
    channel: Channel,
    disabledPlugins: List<EnterpriseSetting>,
  ): List<EnterpriseSetting> {
    val previousTbeDisabledPlugins = channel.enterprise?.enterpriseDisabledPlugins?.toSet() ?: emptySet()
    return disabledPlugins.filter { it.forced || !previousTbeDisabledPlugins.contains(it) }
  }
}
