/*
 * Builds and caches one EnvironmentViewManager per dev environment, resolving the environment from
 * its id and wiring each manager with the services this factory holds. The license agreement
 * wrapper and the tool installation dialog are created once and shared by every manager it builds.
 * The first creation for an environment also starts a coroutine in that environment's scope that
 * evicts the cache entry when the scope is cancelled, so a later create call builds a fresh
 * manager.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.provider.ProductLicenseProvider
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

internal class EnvironmentViewManagerFactoryImpl(
    private val devEnvironmentManager: DevEnvironmentManager,
    private val snackbarManager: SnackbarManager,
    dialogManager: DialogManagerImpl,
    private val settingsManager: SettingsManager,
    private val enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
    licenseAgreementManager: LicenseAgreementManager,
    private val remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
    private val osIntegrationManager: OSIntegrationManager,
    private val uiGlobalState: UIGlobalState,
    private val i18nState: StateFlow<I18n>,
    private val productLicenseProvider: ProductLicenseProvider,
    private val applicationsRefresher: ApplicationsRefresher,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val clock: Clock,
    private val applicationInfoService: ApplicationInfoService,
    private val terminalSettingsFactory: (CoroutineScope) -> SettingsViewModel.Terminal,
) : EnvironmentViewManagerFactory {
    /**
     * Built once per factory, so all cached view managers share this instance and its state.
     */
    private val uiLicenseAgreementManager = UILicenseAgreementManager(uiGlobalState, licenseAgreementManager)
    private val toolInstallationDialog = ToolInstallationDialog(uiGlobalState, dialogManager, snackbarManager, i18nState)

    // One view manager is kept per dev environment
    private val cache = ConcurrentHashMap<DevEnvironment, EnvironmentViewManager>()

    /**
     * Returns null when no environment matches the id. The cache is keyed by the DevEnvironment
     * object rather than the id, so DevEnvironment equality decides whether a manager is reused.
     */
    override fun create(
        devEnvironmentId: DevEnvironmentId,
    ): EnvironmentViewManager? {
        val environment = with(DevEnvironmentManagerExtensions) {
            devEnvironmentManager.findEnvironment(devEnvironmentId)
        } ?: return null
        // Set only inside the computeIfAbsent builder, so afterwards it tells whether this call
        // created the entry or found an existing one.
        var created: EnvironmentViewManager? = null
        // ConcurrentHashMap.computeIfAbsent builds the value atomically for an absent key, so
        // concurrent calls for the same environment receive the same manager.
        return cache.computeIfAbsent(environment) { EnvironmentViewManagerImpl(
            devEnvironmentId = devEnvironmentId,
            environment = environment,
            snackbarManager = snackbarManager,
            uiLicenseAgreementManager = uiLicenseAgreementManager,
            remoteDevLogArchiveCollector = remoteDevLogArchiveCollector,
            osIntegrationManager = osIntegrationManager,
            settingsManager = settingsManager,
            enterpriseToolboxSettingsProvider = enterpriseToolboxSettingsProvider,
            toolInstallationDialog = toolInstallationDialog,
            applicationsRefresher = applicationsRefresher,
            i18nState = i18nState,
            uiGlobalState = uiGlobalState,
            productLicenseProvider = productLicenseProvider,
            enterpriseConfigManager = enterpriseConfigManager,
            clock = clock,
            applicationInfoService = applicationInfoService,
            terminalSettingsFactory = terminalSettingsFactory,
        ).also { created = it } }.also {
            // Identity check that keeps cleanup to one coroutine per created entry. For example,
            // on the first call created equals the result and cleanup is launched; on a later call
            // the builder does not run, created stays null, and the block returns early.
            if (it !== created) return@also
            // Launched in the environment's own scope, so this coroutine lives exactly as long as
            // that environment.
            environment.environmentScope.launch {
                // awaitCancellation never returns normally, so the finally block runs only when
                // the scope is cancelled.
                try {
                    // Wait until the scope is cancelled
                    awaitCancellation() 
                } finally {
                    // When the dev environment's scope ends we remove the view model from the cache
                    cache.remove(environment)
                }
            }
        }
    }
}
