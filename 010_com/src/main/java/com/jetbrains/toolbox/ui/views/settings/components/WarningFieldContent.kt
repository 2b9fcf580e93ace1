/*
 * Renders the warning text in a row with LocalContentColor set to the current warning color, so
 * content that reads the local content color is drawn in that color.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.jetbrains.toolbox.ui.WARNING_TEXT_COLOR
import name.kropp.kotlinx.gettext.I18n

class WarningFieldContent(private val i18n: I18n) {
    @Composable
    operator fun RowScope.invoke() {
        CompositionLocalProvider(LocalContentColor provides WARNING_TEXT_COLOR.current) { WarningFieldText(i18n = i18n) }
    }
}
