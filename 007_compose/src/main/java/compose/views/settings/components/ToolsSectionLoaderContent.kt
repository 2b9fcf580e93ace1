/*
 * Shows the shared Loader as animated-visibility content, with a ToolsSectionSecondaryTextContent
 * built from the same i18n as its additional part.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import compose.components.Loader
import org.xnap.commons.i18n.I18n

/**
 * The container for a loader displayed in 'Tools' section.
 */
internal class ToolsSectionLoaderContent(private val i18n: I18n) : @Composable
AnimatedVisibilityScope.() -> Unit {
  @Composable
  override fun invoke(scope: AnimatedVisibilityScope) {
    Loader(
      additional = ToolsSectionSecondaryTextContent(i18n = i18n)
    )
  }
}
