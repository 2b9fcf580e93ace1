/*
 * Shows a loader in an animated visibility scope, with the translated removing text as its
 * content.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Loader as GatewayAwareLoader
import name.kropp.kotlinx.gettext.I18n

@Composable
private fun AnimatedVisibilityScope.RemovingLoader(
    i18n: I18n
) {
	GatewayAwareLoader(
		content = {
			RemovingText(i18n)
		}
	)
}
