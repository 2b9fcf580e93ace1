/*
 * Shows a loader with a translated "Removing…" caption, and can only be called inside
 * AnimatedVisibility content.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText

@Composable
fun AnimatedVisibilityScope.ToolsLoaderContent(i18n: I18n) {
    Loader {
        SecondaryText(text = i18n.tr("Removing\u2026"))
    }
}
