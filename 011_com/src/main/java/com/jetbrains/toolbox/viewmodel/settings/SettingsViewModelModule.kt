/*
 * Registers a Koin module that binds each settings view-model interface to its Local
 * implementation, filling every constructor argument from the container with get(). Bindings that
 * also need caller-supplied data read it from the parameter holder with it.get(). The top-level
 * SettingsViewModel passes its own parameters on with get { it }, so whoever resolves it must
 * supply the parameters those sections expect.
 */
package com.jetbrains.toolbox.viewmodel.settings

import com.jetbrains.toolbox.common.ToolboxLoggingProvider
import com.jetbrains.toolbox.viewmodel.settings.local.LocalAboutToolboxViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalAccountsSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalAdvancedSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalAppearanceSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalInternalSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalProxySettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.local.LocalToolsSettingsViewModel
import org.koin.dsl.module
import org.tinylog.provider.ProviderRegistry

/**
 * Every binding is a factory, so each lookup builds a new view model and no instance is shared
 * between callers.
 */
val settingsViewModelModule = module {
    factory<SettingsViewModel> {
        // The accounts, proxy and advanced sections receive the parameters passed to this factory
        LocalSettingsViewModel(
            get(),
            get { it },
            get(),
            get(),
            get { it },
            get { it },
            get(),

            get()
        )
    }
    factory<SettingsViewModel.About> {
        LocalAboutToolboxViewModel(
            get(),
            get()
        )
    }
    // it.get() takes the caller's parameter whose type matches this constructor slot; Koin throws
    // if that parameter was not supplied.
    factory<SettingsViewModel.Accounts> {
        LocalAccountsSettingsViewModel(
            get(),
            get(),
            get(),
            get(),
            get(),

            get(),
            it.get()
        )
    }
    factory<SettingsViewModel.Appearance> {
        LocalAppearanceSettingsViewModel(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }
    factory<SettingsViewModel.Tools> {
        LocalToolsSettingsViewModel(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }
    // This binding and the Transactional one below take the same arguments and differ only in the
    // final flag, which is true here and false there.
    factory<SettingsViewModel.Proxy> {
        LocalProxySettingsViewModel(
            get(),
            get(),
            get(),
            it.get(),
            get(),
            true
        )
    }
    factory<SettingsViewModel.Proxy.Transactional> {
        LocalProxySettingsViewModel(
            get(),
            get(),
            get(),
            it.get(),
            get(),
            false
        )
    }
    // The as? cast gives null when the logging provider registered with tinylog is not a
    // ToolboxLoggingProvider, so resolution does not fail with a ClassCastException.
    factory<SettingsViewModel.Advanced> {
        LocalAdvancedSettingsViewModel(
            get(),
            get(),
            ProviderRegistry.getLoggingProvider() as? ToolboxLoggingProvider,
            it.get(),
            get()
        )
    }
    // This binding reads no caller parameters; all six arguments come from the container.
    factory<SettingsViewModel.Internal> {
        LocalInternalSettingsViewModel(
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }
}
