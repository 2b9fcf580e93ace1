package com.jetbrains.toolbox.theme

import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Koin module that provides ThemeManagerImpl as a single shared ThemeManager.
 */
val themeModule: Module = module {
    // Both constructor arguments, the settings manager and the coroutine scope, are resolved from
    // the container.
    single<ThemeManager> { ThemeManagerImpl(get(), get()) }
}
