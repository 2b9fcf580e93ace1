/*
 * Shows a loader labelled with the translated updating text.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.Loader

/**
 * Loader with text: "Updating..."
 */
@Composable
fun AnimatedVisibilityScope.UpdatingLoader(i18n: I18n) {
  // The ellipsis character is part of the gettext message id passed to tr.
  Loader(i18n.tr("Updating…"))
}
