/*
 * Shows a loader with the translated text "Checking for updates…"; the scope argument lets a fade
 * block call it.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.Loader

internal class MainHeaderBarCheckingLabel(
    private val i18n: I18n
) {

    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Loader(text = i18n.tr("Checking for updates…"))
    }
}
