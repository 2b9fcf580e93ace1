/*
 * Copies enterprise settings into the plugin-prevention registry under the key "enterprise". On
 * construction it starts a collector in the given scope. Each settings value either adds or
 * updates the entry, or removes it. awaitInitialized suspends until the first value has been
 * applied.
 */
package com.jetbrains.toolbox.enterprise.settings.toolbox

import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.platform.plugins.PluginPreventer
import com.jetbrains.toolbox.platform.plugins.PluginPreventionSource
import fleet.kernel.change
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

internal class EnterprisePluginPreventerSync(
  settingsProvider: EnterpriseToolboxSettingsProvider,
  scope: CoroutineScope,
) : PluginPreventionSource {
  private val initialized = CompletableDeferred<Unit>()

  init {
    scope.launch {
      settingsProvider.settings.collectLatest { setting ->
        val preventRemoteDevPlugins = setting?.enableGatewayIntegration?.let { !it.value } == true
        val preventThirdPartyPlugins = setting?.enableToolboxPlugins?.let { !it.value } == true

        change {
          with(PluginPreventer) {
            // With neither restriction, the entry is removed rather than kept with both flags
            // false.
            if (setting != null && (preventRemoteDevPlugins || preventThirdPartyPlugins)) {
              upsert(
                "enterprise",
                "Enterprise policy plugin restrictions",
                preventsRemoteDevelopmentPlugins = preventRemoteDevPlugins,
                preventsThirdPartyPlugins = preventThirdPartyPlugins,
              )
            }
            else {
              remove("enterprise")
            }
          }
        }

        // Completing again on later values has no effect, so only the first applied value releases
        // waiters.
        initialized.complete(Unit)
      }
    }
  }

  override suspend fun awaitInitialized() {
    initialized.await()
  }
}
