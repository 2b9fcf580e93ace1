/*
 * Writes enterprise values marked as forced over the local Toolbox settings. When enterprise
 * settings are present, one updateSettings transform starts from the current state and replaces
 * the matching field for each forced entry. These are automatic Toolbox updates, automatic tool
 * updates, anonymous statistics and the dynamic custom header fields. Entries that are not forced
 * keep their local values, and with no enterprise settings the call returns before logging.
 */
package com.jetbrains.toolbox.enterprise.settings.toolbox

import com.jetbrains.toolbox.enterprise.settings.EnterpriseForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.settings.SettingsManager
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class EnterpriseToolboxForcedSettingsChecker(
  private val settingsManager: SettingsManager,
  private val enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
) : EnterpriseForcedSettingsChecker {

  override suspend fun ensureForcedSettingsAreApplied() {
    val toolboxSettings = enterpriseToolboxSettingsProvider.settings.value ?: return
    Logger.info("Starting TBE forced settings check for Toolbox")

    settingsManager.updateSettings { currentToolboxSettings ->
      var newState = currentToolboxSettings

      // Each step builds on newState, so several forced entries combine into a single update.
      toolboxSettings.updateToolboxAutomatically?.let { setting ->
        if (setting.forced) {
          newState = newState.copy(
            update = newState.update.copy(installAutomatically = setting.value),
          )
        }
      }

      toolboxSettings.updateToolsAutomatically?.let { setting ->
        if (setting.forced) {
          newState = newState.copy(
            tools = newState.tools.copy(setting.value),
          )
        }
      }

      toolboxSettings.sendAnonymousUserStatistics?.let { setting ->
        if (setting.forced) {
          newState = newState.copy(
            statistics = newState.statistics.copy(setting.value),
          )
        }
      }

      // Unlike the three optional entries above, this one is always present; if it is forced and
      // its value is null, all three header fields are set to null.
      toolboxSettings.dynamicCustomHeadersSettings.let { setting ->
        if (setting.forced) {
          newState = newState.copy(
            advanced = newState.advanced.copy(
              dynamicCustomHeadersGeneratorPath = setting.value?.generatorPath,
              dynamicCustomHeadersUnauthorizedResponseHeader = setting.value?.unauthorizedResponseHeaderName,
              dynamicCustomHeadersUnauthorizedResponseHeaderValue = setting.value?.unauthorizedResponseHeaderValue,
            )
          )
        }
      }

      // When nothing is forced, this is still the unchanged current state.
      newState
    }

    Logger.info("Finished TBE forced settings check for Toolbox")
  }
}
