/*
 * Adapts a settings flow to a language collector by forwarding each settings value's UI language
 * downstream.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.settings.SelfSettings

import kotlinx.coroutines.flow.FlowCollector

/**
 * Converts [SelfSettings] into a [UILanguage] object
 */
class LanguageMapper(private val downstream: FlowCollector<UILanguage>) : FlowCollector<SelfSettings> {
    override suspend fun emit(value: SelfSettings) {
        // Every settings value is forwarded, even when its language is unchanged.
        downstream.emit(value.ui.language)
    }
}
