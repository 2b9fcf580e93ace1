package com.jetbrains.toolbox.ui

import androidx.compose.ui.platform.PlatformLocalization
import com.jetbrains.toolbox.i18n.gettext.I18n
import kotlinx.coroutines.flow.StateFlow

/**
 * Provides localized strings for platform UI elements, e.g. Copy, Cut, Paste, Select All.
 */
class PlatformLocalizationImpl(private val i18n: StateFlow<I18n>) : PlatformLocalization {

    /**
     * Each getter reads the current I18n on every access, so a language change applies without
     * recreating this object.
     */
    override val copy: String get() = i18n.value.tr("Copy")

    override val cut: String get() = i18n.value.tr("Cut")

    override val paste: String get() = i18n.value.tr("Paste")

    override val selectAll: String get() = i18n.value.tr("Select All")
}
