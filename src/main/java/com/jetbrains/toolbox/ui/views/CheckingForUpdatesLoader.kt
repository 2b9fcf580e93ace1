/*
 * Shows a loader labelled with the translated checking-for-updates text.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.Loader

/**
 * Loader with text: "Checking for updates..."
 */
@Composable
fun AnimatedVisibilityScope.CheckingForUpdatesLoader(i18n: I18n) {
  // The receiver limits calls to animated-visibility content, such as the header's fading items.
  Loader(i18n.tr("Checking for updates…"))
}
