/*
 * Shows a loader labelled with the translated "Checking for updates…" text, and it can only be
 * called inside an AnimatedVisibilityScope.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.Loader

@Composable
fun AnimatedVisibilityScope.CheckingUpdatesLoader(i18n: I18n) {
    Loader(i18n.tr("Checking for updates…"))
}
