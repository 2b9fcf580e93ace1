/*
 * Shows a loader with the translated text "Updating…"; MainHeaderBarStatus calls it inside a fade
 * block that supplies the scope.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.Loader

internal class MainHeaderBarUpdatingLabel(
    private val i18n: I18n
) {

    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Loader(text = i18n.tr("Updating…"))
    }
}
