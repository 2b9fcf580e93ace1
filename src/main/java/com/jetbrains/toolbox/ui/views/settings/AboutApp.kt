/*
 * The About section of the settings: a scrollable column with the app card, a separator, and a
 * list of links. Each link click calls the model's onLinkClick with a string key before the link
 * is followed. GatewayAwareAboutApp picks the layout by reading LocalGatewayIntegration. When that
 * flag is true, it places the same content inside an Island with tighter, uniform padding.
 * Otherwise it calls AboutApp with its default paddings.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.REPORT_ISSUE_URL
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ToolLink
import com.jetbrains.toolbox.ui.components.ToolLinksList
import com.jetbrains.toolbox.ui.components.HomepageLink
import com.jetbrains.toolbox.ui.components.gateway.Island
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import com.jetbrains.toolbox.ui.components.layout.ScrollableColumn
import com.jetbrains.toolbox.ui.views.settings.components.AppCard
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.DEFAULT_BLINKER_SIZE

@Composable
fun AboutApp(
  updates: SelfUpdateViewState,
  model: SettingsViewModel.About,
  scrollableColumnPaddings: PaddingValues = PaddingValues(horizontal = APP_HORIZONTAL_PADDING, vertical = DEFAULT_BLINKER_SIZE)
) {
  val i18n = LocalI18n.current

  ScrollableColumn(modifier = Modifier.fillMaxSize(), paddings = scrollableColumnPaddings) {
    // The card gets its state from model.state and the update state from the caller; the log-files
    // action goes straight to the model.
    AppCard(model.state, updates, onShowLogFilesClick = model::onShowLogFilesClick)

    ViewSeparator()

    ToolLinksList {
      HomepageLink(
        WellKnownApplications.toolbox,
        "Toolbox App",
        i18n.tr("https://jb.gg/toolbox-app")
      ) { model.onLinkClick("homepage") }

      // This link and the keyboard-navigation link below both pass "documentation" to onLinkClick,
      // so the model receives the same key for either.
      ToolLink(
        ProductOverviewAdditionalLink("documentation", i18n.tr("FAQ"), link = "https://jb.gg/toolbox-app-faq"),
      ) { model.onLinkClick("documentation") }
      ToolLink(
        ProductOverviewAdditionalLink("documentation", i18n.tr("Keyboard navigation"), link = "https://jb.gg/toolbox-app-shortcuts"),
      ) { model.onLinkClick("documentation") }

      ToolLink(
        ProductOverviewAdditionalLink("blog", i18n.tr("Blog and social media"), link = "https://jb.gg/toolbox-app-social"),
      ) { model.onLinkClick("blog") }

      ToolLink(
        ProductOverviewAdditionalLink("issuetracker", i18n.tr("Report an issue"), link = REPORT_ISSUE_URL),
      ) { model.onLinkClick("issuetracker") }
    }
  }
}

@Composable
fun GatewayAwareAboutApp(
  updates: SelfUpdateViewState,
  model: SettingsViewModel.About
) {
  // If the integration flag is true, the Island adds no padding of its own. AboutApp then uses 2.5
  // units on every side in place of its default padding.
  if (LocalGatewayIntegration.current) {
    Island(paddingValues = PaddingValues()) {
      AboutApp(updates, model, PaddingValues(2.5.unit))
    }
  } else {
    AboutApp(updates, model)
  }
}
