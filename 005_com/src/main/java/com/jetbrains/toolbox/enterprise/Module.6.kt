/*
 * Declares the enterprise dependency graph as a Koin lazy module, so these definitions load only
 * when the module is loaded. Each `single` builds one shared instance the first time it is
 * requested. Dependencies are looked up by `get` when an instance is built, not when it is
 * declared, so the order of the blocks does not matter; for example, the tool installer asks for
 * the auto-installed tools cache, which is declared after it. Three persistent caches come from
 * `EnterpriseCacheManagerFactory`, each with its own named path, serializer and empty starting
 * value.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactory
import com.jetbrains.toolbox.enterprise.installCommand.JoinTbeCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsPathResolver
import com.jetbrains.toolbox.enterprise.rest.AutoInstalledToolV2
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolboxSupportedVersionProvider
import com.jetbrains.toolbox.enterprise.settings.service.EnterpriseServiceCache
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManagerImpl
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsStorage
import com.jetbrains.toolbox.enterprise.settings.vsc.EnterpriseAlreadyAppliedVsCodeSettingsCache
import com.jetbrains.toolbox.enterprise.settings.vsc.EnterpriseAlreadyInstalledExtensionsCache
import com.jetbrains.toolbox.enterprise.settings.vsc.EnterpriseVsCodeExtensionInstaller
import com.jetbrains.toolbox.enterprise.settings.vsc.EnterpriseVsCodeSettingsManager
import com.jetbrains.toolbox.vscode.enterprise.configuration.SettingEntry
import com.jetbrains.toolbox.enterprise.tools.EnterpriseAutoInstalledToolsCache
import com.jetbrains.toolbox.enterprise.tools.EnterpriseToolInstaller
import com.jetbrains.toolbox.enterprise.vmoptions.CustomVmOptionHandlingStrategy
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsPreprocessor
import com.jetbrains.toolbox.enterprise.vmoptions.XmxNotLessThanVmOptionHandlingStrategy
import com.jetbrains.toolbox.installCommands.JoinTbeCommandHandler
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogPresenter
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import okio.FileSystem
import okio.Path
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.lazyModule

/**
 * Qualifier used to choose the `EnterprisePluginSubscriptionsPathResolver` registered under the
 * name "general" when more than one resolver may be registered.
 */
private val general: StringQualifier = named("general")

val lazyEnterpriseModule = lazyModule {
    single<EnterpriseAlreadyAppliedVsCodeSettingsCache> {
        // The path comes from the definition qualified "vsCodeAppliedSettings". Entries are stored
        // as a list of `SettingEntry`, and an empty list is passed as the third argument.
        EnterpriseAlreadyAppliedVsCodeSettingsCache(get<EnterpriseCacheManagerFactory>().create(get(named("vsCodeAppliedSettings")), ListSerializer(SettingEntry.serializer()), listOf()))
    }

    single<EnterpriseAlreadyInstalledExtensionsCache> {
        // The extension IDs are stored as a set of strings, so duplicate IDs collapse into one
        // entry. The path is qualified "autoInstalledExtensions".
        EnterpriseAlreadyInstalledExtensionsCache(get<EnterpriseCacheManagerFactory>().create(get(named("autoInstalledExtensions")), SetSerializer(String.serializer()), setOf()))
    }

    single<EnterpriseVsCodeSettingsManager> {
        EnterpriseVsCodeSettingsManager(
            get<EnterpriseAlreadyAppliedVsCodeSettingsCache>()
        )
    }

    // This installer shares the application `CoroutineScope`, so the work it launches follows that
    // scope's lifetime.
    single<EnterpriseVsCodeExtensionInstaller> {
        EnterpriseVsCodeExtensionInstaller(
            get<EnterpriseAlreadyInstalledExtensionsCache>(),
            get<CoroutineScope>()
        )
    }

    // This is a DSL helper called inside the module scope. Its lambda builds the provider from the
    // resolved `EnterpriseServiceCache`.
    fusAssistantProvider {
        EnterpriseFusAssistantProvider(
            get<EnterpriseServiceCache>()
        )
    }

    single<EnterpriseToolInstaller> {
        EnterpriseToolInstaller(
            get<ToolManager>(),
            get<AvailableToolProvider>(),
            get<EnterpriseAutoInstalledToolsCache>(),
            get<CoroutineScope>()
        )
    }

    // Tools are stored as a list of `AutoInstalledToolV2`, with an empty list passed as the third
    // argument. The path is qualified "autoInstalledToolsCache".
    single<EnterpriseAutoInstalledToolsCache> {
        EnterpriseAutoInstalledToolsCache(get<EnterpriseCacheManagerFactory>().create(get(named("autoInstalledToolsCache")), ListSerializer(AutoInstalledToolV2.serializer()), emptyList()))
    }

    single<EnterpriseToolboxSupportedVersionProvider> {
        EnterpriseToolboxSupportedVersionProvider(
            get<DownloadManager>(),
            get<EnterpriseConfigManager>()
        )
    }

    single<EnterpriseToolboxVersionController> {
        EnterpriseToolboxVersionController(
            get<ToolManager>(),
            get<SettingsManager>(),
            get<Clock>(),
            get<ToolboxVersionUpdateDialogPresenter>()
        )
    }

    // `getAll` collects every instance Koin has bound to `CustomVmOptionHandlingStrategy` when
    // this singleton is built. The preprocessor's strategy list is therefore fixed at that moment.
    single<EnterpriseVmOptionsPreprocessor> {
        EnterpriseVmOptionsPreprocessor(
            getAll<CustomVmOptionHandlingStrategy>()
        )
    }

    single<XmxNotLessThanVmOptionHandlingStrategy> {
        XmxNotLessThanVmOptionHandlingStrategy()
    }

    // This is registered under the concrete `Impl` type, so callers must request
    // `EnterpriseToolboxSettingsManagerImpl` itself, not an interface.
    single<EnterpriseToolboxSettingsManagerImpl> {
        EnterpriseToolboxSettingsManagerImpl(
            get<AccountManager>(),
            get<SettingsManager>(),
            get<EnterpriseToolboxSettingsStorage>(),
            get<CoroutineScope>()
        )
    }

    // The storage location is the `Path` qualified "toolboxSettingsStorage". An unqualified `Path`
    // request would resolve a different definition.
    single<EnterpriseToolboxSettingsStorage> {
        EnterpriseToolboxSettingsStorage(
            get<FileSystem>(),
            get<Path>(named("toolboxSettingsStorage"))
        )
    }

    single<EnterprisePluginSubscriptionsCleaner> {
        EnterprisePluginSubscriptionsCleaner(
            get<FileSystem>(),
            get<EnterprisePluginSubscriptionsPathResolver>(general)
        )
    }

    // This is registered under the `JoinTbeCommandHandler` interface, so callers resolving the
    // interface receive `JoinTbeCommandHandlerImpl`.
    single<JoinTbeCommandHandler> {
        JoinTbeCommandHandlerImpl(
            get<EnterpriseInvitationManager>()
        )
    }

}
