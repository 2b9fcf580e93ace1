/*
 * Builds a localized low-resource warning with an inline Details link, and renders it so that
 * clicking the link opens the environment's Tools tab. The warning title is localized first and
 * then put into the translated template.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.gateway.ui.LowResourceWarning
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.decorations.HighlightTarget

data class EnvironmentDescriptionLowResourcesWarning(
  private val i18n: I18n,
  private val openEnvironment: (GatewayEnvironmentTab, HighlightTarget?) -> Unit
) {
  @Composable
  fun AnimatedVisibilityScope.invoke(lowResourcesWarning: LowResourceWarning) {
    val warningMessage = i18n.tr(
      "{{warningMessageText}}  [link]Details[/link]",
      "warningMessageText" to lowResourcesWarning.title.localize(i18n)
    )

    // The [link] markup marks the clickable span; null is passed so nothing gets highlighted.
    TaggedText(warningMessage, Modifier, {
      openEnvironment(GatewayEnvironmentTab.Tools, null)
    })
  }
}
