package com.jetbrains.toolbox.ui

import androidx.compose.ui.platform.PlatformLocalization
import kotlinx.coroutines.flow.StateFlow
import name.kropp.kotlinx.gettext.I18n

/**
 * Implementation that resolves the localized strings based on the current [I18n] value.
 */
class PlatformLocalizationImpl(
    private val i18n: StateFlow<I18n>,
) : PlatformLocalization {
    /**
     * Each getter translates on every read, so a language change takes effect without recreating
     * this object.
     */
    override val copy: String
        get() = i18n.value.tr("Copy")
    override val cut: String
        get() = i18n.value.tr("Cut")
    override val paste: String
        get() = i18n.value.tr("Paste")
    override val selectAll: String
        get() = i18n.value.tr("Select All")
}
