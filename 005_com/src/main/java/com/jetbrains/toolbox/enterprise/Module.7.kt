/*
 * Declares a lazily loaded Koin module that wires the enterprise services into the dependency
 * container, with each definition a singleton built from collaborators the container resolves by
 * type. Two string qualifiers let both a general and a frontend implementation of the same
 * interface exist side by side. The VS Code configurator and the settings refresher are each bound
 * once and then handed to refresh hooks, so those hooks reuse the container's single instances.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.platform.koin.applicationsRefreshStep
import com.jetbrains.toolbox.platform.koin.toolRefreshHandler
import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.enterprise.configuration.steps.VSCodeConfigurator
import com.jetbrains.toolbox.enterprise.installCommand.JoinCwmInTbeCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.installCommand.JoinPublicCwmCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionImplModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingsRefresher
import com.jetbrains.toolbox.enterprise.settings.FrontendEnterpriseChannelExtensionImplModifier
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxForcedSettingsChecker
import com.jetbrains.toolbox.installCommands.JoinCwmInTbeCommandHandler
import com.jetbrains.toolbox.installCommands.JoinPublicCwmCommandHandler
import com.jetbrains.toolbox.intellij.vmoptions.FrontendVmOptionsUtilImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUtil
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUtilImpl
import com.jetbrains.toolbox.jbclient.CodeWithMeJoinService
import com.jetbrains.toolbox.network.DownloadManager
import okio.FileSystem
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.lazyModule

/**
 * Qualifier for "general" services and components
 */
private val general: StringQualifier = named("general")

/**
 * Qualifier for "frontend" services and components
 */
private val frontend: StringQualifier = named("frontend")

/**
 * Nothing is built when the module loads; each singleton is created on its first lookup, so the
 * declaration order here does not constrain resolution.
 */
val lazyEnterpriseModule = lazyModule {
    // Bound only under the interface type, so lookups must ask for JoinCwmInTbeCommandHandler
    // rather than the implementation class.
    single<JoinCwmInTbeCommandHandler> {
        val accountManager: AccountManager = get()
        val uiState: UIGlobalState = get()
        val codeWithMeService: CodeWithMeJoinService = get()
        val downloadManager: DownloadManager = get()
        return@single JoinCwmInTbeCommandHandlerImpl(
            accountManager,
            uiState,
            codeWithMeService,
            downloadManager
        )
    }

    single<JoinPublicCwmCommandHandler> {
        val codeWithMeService: CodeWithMeJoinService = get()
        return@single JoinPublicCwmCommandHandlerImpl(codeWithMeService)
    }

    // No explicit type is given, so this binds under the concrete VSCodeConfigurator type, which
    // is the type the refresh handler below looks up.
    single {
        val fileSystem: FileSystem = get()
        val paths: WellKnownPaths = get()
        val enterpriseConfigManager: EnterpriseConfigManager = get()
        val executablePathProvider: ExecutablePathProvider = get()
        return@single VSCodeConfigurator(
            fileSystem,
            paths,
            enterpriseConfigManager,
            executablePathProvider
        )
    }

    // Registers the VS Code configurator as a tool refresh handler
    toolRefreshHandler {
        // Fetches the existing singleton rather than constructing a new one, so the refresh
        // handler and any other consumer share one configurator's state.
        get<VSCodeConfigurator>()
    }

    // A qualified definition matches only lookups that pass the same qualifier; an unqualified
    // get<VmOptionsUtil>() does not resolve to it.
    single<VmOptionsUtil>(general) { VmOptionsUtilImpl() }

    // The frontend variant wraps the general instance, so creating it first forces the general
    // singleton into existence.
    single<VmOptionsUtil>(frontend) { FrontendVmOptionsUtilImpl(get(qualifier = general)) }

    // The general and frontend channel modifiers are kept apart only by their qualifiers.
    single<EnterpriseChannelExtensionModifier>(general) { EnterpriseChannelExtensionImplModifier() }

    single<EnterpriseChannelExtensionModifier>(frontend) { FrontendEnterpriseChannelExtensionImplModifier() }

    // Every named argument is resolved from its parameter type; the two reconfigurator arguments
    // select the general and frontend definitions by qualifier, and any definition that is missing
    // fails on the first lookup of the refresher.
    single {
        EnterpriseSettingsRefresher(
            accountManager = get(),
            toolManager = get(),
            machineConfigManager = get(),
            machineConfigRefresher = get(),
            toolOptionProvider = get(),
            toolboxSupportedVersionProvider = get(),
            toolboxVersionController = get(),
            toolboxSettingsManager = get(),
            vsCodeSettingsManager = get(),
            vsCodeExtensionInstaller = get(),
            licenseLimitStatusManager = get(),
            serviceCache = get(),
            enterpriseToolInstaller = get(),
            enterpriseToolsReconfigurator = get(qualifier = general),
            frontendEnterpriseToolsReconfigurator = get(qualifier = frontend),
            settingsManager = get(),
            fileSystem = get(),
            coroutineScope = get(),
        )
    }

    // Registers the settings refresher as an applications refresh step
    applicationsRefreshStep { get<EnterpriseSettingsRefresher>() }

    // Resolved only on demand, so the checker is built the first time something asks for it.
    single {
        EnterpriseToolboxForcedSettingsChecker(
            settingsManager = get(),
            enterpriseToolboxSettingsProvider = get(),
        )
    }
}
