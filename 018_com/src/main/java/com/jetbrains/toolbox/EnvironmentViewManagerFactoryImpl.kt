/*
 * Builds one EnvironmentViewManager per dev environment, found by id, and caches it so later calls
 * for the same environment get the same manager. One UI license agreement manager and one tool
 * installation dialog are built with the factory and passed to every manager it creates. Each
 * cache entry is removed when its environment's coroutine scope is cancelled, so a later call
 * builds a fresh manager.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findEnvironment
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n
import java.util.concurrent.ConcurrentHashMap

class EnvironmentViewManagerFactoryImpl(
  private val devEnvironmentManager: DevEnvironmentManager,
  private val snackbarManager: SnackbarManager,
  private val dialogManager: DialogManagerImpl,
  private val settingsManager: SettingsManager,
  licenseAgreementManager: LicenseAgreementManager,
  private val remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
  private val osIntegrationManager: OSIntegrationManager,
  private val uiGlobalState: UIGlobalState,
  private val i18nState: StateFlow<I18n>,
  private val licenseInfoProvider: LicenseInfoProvider
) : EnvironmentViewManagerFactory {

  private val uiLicenseAgreementManager = UILicenseAgreementManager(
    uiGlobalState = uiGlobalState,
    licenseAgreementManager = licenseAgreementManager,
  )

  private val toolInstallationDialog = ToolInstallationDialog(
    dialogManager = dialogManager,
    snackbarManager = snackbarManager,
    i18nState = i18nState
  )

  /**
   * Keyed by the DevEnvironment object, not by its id, so ids that resolve to the same environment
   * share one manager.
   */
  private val cache = ConcurrentHashMap<DevEnvironment, EnvironmentViewManager>()

  override fun create(devEnvironmentId: DevEnvironmentId): EnvironmentViewManager? {
    // Returns null when the id matches no environment.
    return devEnvironmentManager.findEnvironment(devEnvironmentId)?.let { environment ->
      var created: EnvironmentViewManager? = null
      // computeIfAbsent runs the builder only when the key is absent, and only then is `created`
      // set, which tells this caller whether it made the cached instance.
      cache.computeIfAbsent(environment) { _ -> EnvironmentViewManagerImpl(
        devEnvironmentId,
        environment,
        snackbarManager,
        uiLicenseAgreementManager,
        remoteDevLogArchiveCollector,
        osIntegrationManager,
        settingsManager,
        toolInstallationDialog,
        i18nState = i18nState,
        uiGlobalState = uiGlobalState,
        licenseInfoProvider = licenseInfoProvider
      ).also { created = it } }.also {
        // Only the call that built the manager launches the cleanup coroutine, so repeated lookups
        // do not stack extra watchers on the scope.
        if (it !== created) return@also
        // Drop the cached manager once the environment's scope is cancelled
        environment.environmentScope.launch {
          try {
            // Suspends until the environment scope is cancelled; the finally block then runs
            // during cancellation.
            awaitCancellation()
          } finally {
            cache.remove(environment)
          }
        }
      }
    }
  }
}
