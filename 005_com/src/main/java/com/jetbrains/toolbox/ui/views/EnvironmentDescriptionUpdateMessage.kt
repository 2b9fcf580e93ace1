/*
 * Turns the list of updatable tools into one localized update summary with a View link that opens
 * the Tools tab. The wording depends on the list size: above two tools, the first two are named
 * and a plural form counts the rest.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.gettext.trn
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.decorations.HighlightTarget

data class EnvironmentDescriptionUpdateMessage(
  private val updatableTools: List<InstalledToolViewState>,
  private val i18n: I18n,
  private val openEnvironment: (GatewayEnvironmentTab, HighlightTarget?) -> Unit
) {
  @Composable
  fun AnimatedVisibilityScope.invoke() {
    // For five tools, the else branch names the first two and passes 3 both as the plural selector
    // and as argument {2}, giving "and 3 more". An empty list gives a message with no link markup.
    val updateMessage = when (updatableTools.size) {
      0 -> i18n.tr("No updates available")
      1 -> i18n.tr(
        "Update available for {{tool}}  [link]View[/link]",
        "tool" to updatableTools[0].name
      )

      2 -> i18n.tr(
        "Update available for {{tool1}} and {{tool2}}  [link]View[/link]",
        "tool1" to updatableTools[0].name,
        "tool2" to updatableTools[1].name
      )

      else -> i18n.trn(
        "Update available for {0}, {1}, and 1 more  [link]View[/link]",
        "Update available for {0}, {1}, and {2,number,integer} more  [link]View[/link]",
        updatableTools.size - 2,
        updatableTools[0].name,
        updatableTools[1].name,
        updatableTools.size - 2
      )
    }

    TaggedText(updateMessage, Modifier, {
      openEnvironment(GatewayEnvironmentTab.Tools, null)
    })
  }
}
