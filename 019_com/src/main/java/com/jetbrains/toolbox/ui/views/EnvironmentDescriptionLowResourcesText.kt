/*
 * Shows a low-resource warning as one line of tagged text: the localized warning title followed by
 * a Details link. Clicking the text opens the environment's Tools tab.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.gateway.ui.LowResourceWarning
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.decorations.HighlightTarget

/**
 * Implements a composable function type with an AnimatedVisibilityScope receiver, so an instance
 * can stand in for such a lambda. invoke receives that scope as its first parameter.
 */
private class EnvironmentDescriptionLowResourcesText(
    private val i18n: I18n,
    private val openEnvironment: (GatewayEnvironmentTab, HighlightTarget?) -> Unit
) : @Composable AnimatedVisibilityScope.(lowResourcesWarning: LowResourceWarning) -> Unit {
    @Composable
    override operator fun invoke(scope: AnimatedVisibilityScope, lowResourcesWarning: LowResourceWarning) {
        TaggedText(
            i18n.tr("{{warningMessageText}}  [link]Details[/link]",
                "warningMessageText" to lowResourcesWarning.title.localize(i18n)
            ),
            onClick = { openEnvironment(GatewayEnvironmentTab.Tools, null) }
        )
    }
}
