package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.api.ui.components.UiComponents
import com.jetbrains.toolbox.ui.actions.checkForUpdatesAction
import com.jetbrains.toolbox.ui.components.gateway.model.ComposableUiComponents
import com.jetbrains.toolbox.ui.freezedetect.FreezeDetectorNotifier
import com.jetbrains.toolbox.ui.navigation.DefaultMainWindowNavigationHandler
import com.jetbrains.toolbox.ui.navigation.DefaultScreenCategoryProvider
import com.jetbrains.toolbox.ui.navigation.NavigableWindowsPool
import com.jetbrains.toolbox.ui.navigation.NavigatorFactory
import com.jetbrains.toolbox.ui.navigation.SettingsNavigationHandler
import com.jetbrains.toolbox.ui.window.AppActivationWorker
import com.jetbrains.toolbox.ui.window.ShowAboutWorker
import com.jetbrains.toolbox.ui.window.WindowStateManager
import org.koin.core.module.dsl.new
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

val uiModule = module {
    singleOf(::NavigatorFactory)

    // The new call fills every constructor parameter from the container.
    navigation { new(::DefaultMainWindowNavigationHandler) }
    navigation { new(::SettingsNavigationHandler) }

    singleOf(::FreezeDetectorNotifier)

    // The window manager dependency is resolved lazily on first use
    single { FrontendWindowEmbeddedWorker(inject(), get()) }

    singleOf(::NavigableWindowsPool)

    // Bound only under the UiComponents type, so lookups must ask for the interface rather than
    // ComposableUiComponents.
    single<UiComponents> { ComposableUiComponents() }

    single { WindowsRendererSwitcher(get(), get()) }
    single { WindowStateManager(get(), get(), get()) }

    singleOf(::AppActivationWorker)

    single { ShowAboutWorker(get(), get()) }

    // Registered as a factory, so each lookup builds a fresh provider, unlike the single instances
    // around it.
    factory { DefaultScreenCategoryProvider(get()) }

    action { checkForUpdatesAction(get()) }
}
