/*
 * Private Koin factory functions that build the enterprise services, each resolving its
 * constructor arguments from the scope at call time. The machine config storage feeds the config
 * manager, and the downloader and storage feed the refresher. The config manager is in turn handed
 * to the refresher, the invitation manager, both protocol handlers, the IntelliJ auth manager and
 * the header contributor. No function reads its ParametersHolder argument.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigDownloader
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigRefresher
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigStorage
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseInstallPluginProtocolHandler
import com.jetbrains.toolbox.enterprise.vmoptions.EnterprisePredefinedVmOptionsProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Each one resolves its dependencies from a Koin scope and builds an enterprise service.

private fun Scope.createEnterpriseMachineConfigDownloader(it: ParametersHolder): EnterpriseMachineConfigDownloader =
    EnterpriseMachineConfigDownloader(
        downloadManager = get(),
    )

/**
 * The refresher needs the config manager, the downloader and the storage, so all three must be
 * resolvable in the same scope when it is built.
 */
private fun Scope.createEnterpriseMachineConfigRefresher(it: ParametersHolder): EnterpriseMachineConfigRefresher =
    EnterpriseMachineConfigRefresher(
        enterpriseConfigManager = get(),
        enterpriseMachineConfigDownloader = get(),
        enterpriseMachineConfigStorage = get(),
    )

/**
 * Both paths have the same type, so the TbeConfigType qualifier alone decides which one lands in
 * each argument; Koin fails at resolution if either qualified definition is absent.
 */
private fun Scope.createEnterpriseMachineConfigStorage(it: ParametersHolder): EnterpriseMachineConfigStorage =
    EnterpriseMachineConfigStorage(
        adminConfigPath = get(qualifier = TbeConfigType.ADMIN),
        userConfigPath = get(qualifier = TbeConfigType.USER),
        fsWrite = get(),
    )

/**
 * The injected coroutine scope is taken from the container rather than created here.
 */
private fun Scope.createEnterpriseConfigManager(it: ParametersHolder): EnterpriseConfigManager =
    EnterpriseConfigManagerImpl(
        enterpriseMachineConfigStorage = get(),
        coroutineScope = get()
    )

private fun Scope.createEnterpriseInvitationManager(it: ParametersHolder): EnterpriseInvitationManager =
    EnterpriseInvitationManagerImpl(
        enterpriseConfigManager = get(),
        enterpriseMachineConfigDownloader = get(),
        notifications = get(),
        untrustedCertificateHandler = get(),
        uiGlobalState = get(),
        windowManager = get(),
        snackbarManager = get(),
        i18n = get()
    )

/**
 * Nothing is built here: the existing EnterpriseInvitationManager definition is resolved and
 * returned, so callers share whatever instance and lifetime that definition gives.
 */
private fun Scope.getEnterpriseInvitationManager(it: ParametersHolder): EnterpriseInvitationManager =
    get<EnterpriseInvitationManager>()

/**
 * All eight collaborators come from the scope; resolution fails at construction if any of them has
 * no definition.
 */
private fun Scope.createEnterpriseInstallPluginProtocolHandler(it: ParametersHolder): EnterpriseInstallPluginProtocolHandler =
    EnterpriseInstallPluginProtocolHandler(
        toolManager = get(),
        availableToolsProvider = get(),
        accountProvider = get(),
        enterpriseConfigManager = get(),
        enterprisePluginInstallationManager = get(),
        enterprisePluginDownloadUrlResolver = get(),
        enterpriseIntelliJToolRestarter = get(),
        processLauncher = get()
    )

private fun Scope.createEnterpriseReauthenticationProtocolHandler(it: ParametersHolder): EnterpriseReauthenticationProtocolHandler =
    EnterpriseReauthenticationProtocolHandler(
        accountManager = get(),
        enterpriseConfigManager = get(),
        urlHandler = get(),
    )

/**
 * customHeaderContributors uses getAll, which collects every matching definition into a list and
 * gives an empty list when none is registered.
 */
private fun Scope.createEnterpriseIntelliJAuthManager(it: ParametersHolder): EnterpriseIntelliJAuthManager =
    EnterpriseIntelliJAuthManagerImpl(
        accountManager = get(),
        enterpriseConfigManager = get(),
        downloadManager = get(),
        settingsManager = get(),
        get<EnterpriseConfigManager>(),
        intelliJResponseManager = get(),
        customHeaderContributors = getAll(),
        clock = get(),
    )

/**
 * Only the config manager is needed.
 */
private fun Scope.createEnterpriseCustomHeaderContributor(it: ParametersHolder): EnterpriseCustomHeaderContributor =
    EnterpriseCustomHeaderContributor(enterpriseConfigManager = get())

/**
 * Its only dependency is the executable path provider.
 */
private fun Scope.createEnterprisePredefinedVmOptionsProvider(it: ParametersHolder): EnterprisePredefinedVmOptionsProvider =
    EnterprisePredefinedVmOptionsProvider(
        executablePathProvider = get(),
    )
