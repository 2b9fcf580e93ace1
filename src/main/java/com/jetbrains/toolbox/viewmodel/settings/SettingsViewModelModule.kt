/*
 * Registers Koin factories that build the settings view model and one view model per settings
 * section, binding each section interface to its local implementation. Resolving SettingsViewModel
 * with parameters resolves every section with those same parameters. Sections that read a
 * parameter through it.get() therefore receive the caller's scope. Every binding is a factory, so
 * each resolution constructs fresh instances, and createdAtStart = false means nothing is built
 * when the module loads.
 */
package com.jetbrains.toolbox.viewmodel.settings

import com.jetbrains.toolbox.common.ToolboxLoggingProvider
import com.jetbrains.toolbox.viewmodel.settings.local.LocalAboutToolboxViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalAccountsSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalAdvancedSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalAppearanceSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalInternalSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalPluginsSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalProxySettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalTerminalSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalToolsSettingsViewModel
import org.koin.core.module.dsl.new
import org.koin.dsl.module
import org.tinylog.provider.ProviderRegistry

val settingsViewModelModule = module(createdAtStart = false) {
    // The section view models receive the same parameters as the settings view model itself.
    factory<SettingsViewModel> { params ->
        LocalSettingsViewModel(
            about = get { params },
            accounts = get { params },
            appearance = get { params },
            tools = get { params },
            terminal = get { params },
            proxy = get { params },
            plugins = get { params },
            advanced = get { params },
            internal = get { params },
            statisticsManager = get { params }
        )
    }

    // The About section reads no parameters, so the forwarded ones are ignored and all its
    // dependencies come from the container.
    factory<SettingsViewModel.About> {
        LocalAboutToolboxViewModel(
            statisticsManager = get(),
            osIntegrationManager = get(),
            logArchiveCollector = get(),
            urlHandler = get(),
            snackbarManager = get(),
            scope = get(),
            buildMetadata = get()
        )
    }
    // viewScope is read from the resolution parameters while scope comes from the container, so
    // this binding needs a parameter of the view scope's type whenever it is resolved.
    factory<SettingsViewModel.Accounts> {
        LocalAccountsSettingsViewModel(
            enterpriseConfigManager = get(),
            settingsProvider = get(),
            unauthorizedConfigManager = get(),
            enterpriseAccountProvider = get(),
            jetBrainsAccountProvider = get(),
            googleAccountProvider = get(),
            imageCache = get(),
            urlHandler = get(),
            jetBrainsAccountConfig = get(),
            scope = get(),
            viewScope = it.get()
        )
    }
    // new resolves every argument of the referenced constructor from the container with get().
    factory<SettingsViewModel.Appearance> {
        new(::LocalAppearanceSettingsViewModel)
    }
    factory<SettingsViewModel.Tools> {
        new(::LocalToolsSettingsViewModel)
    }
    // The first two arguments come from the container and the third from the resolution
    // parameters.
    factory<SettingsViewModel.Terminal> {
        LocalTerminalSettingsViewModel(
            get(),
            get(),
            it.get()
        )
    }
    // The plain and Transactional proxy bindings build the same class with the same arguments and
    // differ only in applyImmediately, true here and false below.
    factory<SettingsViewModel.Proxy> {
        LocalProxySettingsViewModel(
            get(),
            get(),
            get(),
            scope = it.get(),
            parentScope = get(),
            applyImmediately = true
        )
    }
    factory<SettingsViewModel.Proxy.Transactional> {
        LocalProxySettingsViewModel(
            get(),
            get(),
            get(),
            scope = it.get(),
            parentScope = get(),
            applyImmediately = false
        )
    }
    factory<SettingsViewModel.Plugins> {
        LocalPluginsSettingsViewModel(get(), get(), get())
    }
    factory<SettingsViewModel.Advanced> {
        // If neither Koin nor the tinylog registry yields a ToolboxLoggingProvider, error throws
        // IllegalStateException, so neither the Advanced section nor the settings view model that
        // needs it can be built.
        LocalAdvancedSettingsViewModel(
            get(),
            get(),
            // Falls back to the globally registered tinylog provider when none is bound in Koin.
            getOrNull<ToolboxLoggingProvider>() ?: (ProviderRegistry.getLoggingProvider() as? ToolboxLoggingProvider)
                ?: error("The provider must be ToolboxLoggingProvider"),
            get(),
            get(),
            uiCoroutineScope = it.get(),
            appCoroutineScope = get()
        )
    }
    factory<SettingsViewModel.Internal> {
        new(::LocalInternalSettingsViewModel)
    }
}
