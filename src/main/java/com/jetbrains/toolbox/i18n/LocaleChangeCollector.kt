package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.flow.FlowCollector

class LocaleChangeCollector<T>(
    private val collector: FlowCollector<SelfSettings>, private val impl: I18nManagerImpl
) : FlowCollector<SelfSettings> by collector {

    // Passes settings on only when their language differs from the current locale
    override suspend fun emit(value: SelfSettings) {
        if (impl._state.value.locale != value.ui.language.locale) {
            // A settings change that keeps the same language is dropped, so downstream sees only
            // language switches.
            collector.emit(value)
        }
    }
}
