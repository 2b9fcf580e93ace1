package com.jetbrains.toolbox.ui.page.spec

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.api.localization.LocalizableString
import org.jetbrains.crystal.layout.Badge

/**
 * What a page title shows beside its text: a badge pill with an optional label, or content of its own.
 */
sealed interface PageStatus {
    data class Indicator(
        val badge: Badge,
        val label: LocalizableString? = null,
    ) : PageStatus

    data class Custom(
        val content: @Composable () -> Unit,
    ) : PageStatus
}
