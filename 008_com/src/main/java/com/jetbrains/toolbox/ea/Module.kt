package com.jetbrains.toolbox.ea

import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineExceptionHandler
import org.koin.dsl.module

val eaModule = module {

    single<ExceptionCollector> {
        ExceptionCollectorImpl()
    }

    single<CoroutineExceptionHandler> {
        CoroutineExceptionReporter(get())
    }

    single<ExceptionSubmitter> {
        ExceptionSubmitter(get(), get())
    }

    // createdAtStart builds the reporter when Koin starts, not on first lookup.
    single<ExceptionReporter>(createdAtStart = true) {
        // Other arguments are resolved by type. Settings are passed, not the manager.
        ExceptionReporter(
            get(),
            get(),
            get(),
            get<SettingsManager>().settings,
            get()
        )
    }
}
