/*
 * Models a page title as either localizable text with an optional status and row-scoped actions,
 * or fully custom composable content.
 */
package com.jetbrains.toolbox.ui.page.spec

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

import com.jetbrains.toolbox.api.localization.LocalizableString

sealed interface PageTitleSpec {
    /**
     * Both variants default this to Alignment.Top, so callers can read the alignment without
     * matching on the variant.
     */
    val alignment: Alignment.Vertical

    data class Text(
        val text: LocalizableString,
        val status: PageStatus? = null,
        override val alignment: Alignment.Vertical = Alignment.Top,
        val actions: (@Composable RowScope.() -> Unit)? = null
    ) : PageTitleSpec

    data class Custom(
        override val alignment: Alignment.Vertical = Alignment.Top,
        val content: @Composable () -> Unit
    ) : PageTitleSpec
}
