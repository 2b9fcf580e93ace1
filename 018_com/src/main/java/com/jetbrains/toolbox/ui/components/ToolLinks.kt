/*
 * Renders a tool's web links as a vertical list of links, each with an icon chosen from the link's
 * type string. ToolLinks puts a ToolLink for each view state inside ToolLinksList, records a
 * usage-statistics event when one is clicked, and then adds any links the caller supplies.
 * HomepageLink builds a homepage entry from a product name. NewOtherVersionsLink navigates inside
 * the app to a version-install screen instead of opening a URL. All links share one start-icon
 * size, and the list uses one gap between entries.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import icons.Gateway
import com.jetbrains.toolbox.platform.images.assets.vector.download
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.ToolLinkViewState
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Blog as blog
import org.jetbrains.crystal.icons.icon.Documentation as documentation
import org.jetbrains.crystal.icons.icon.Feedback as feedback
import org.jetbrains.crystal.icons.icon.Home as home
import org.jetbrains.crystal.icons.icon.IssueTracker as issueTracker
import org.jetbrains.crystal.icons.icon.Link as link
import org.jetbrains.crystal.icons.icon.Slack as slack
import org.jetbrains.crystal.icons.icon.WhatsNew as whatsNew
import org.jetbrains.crystal.icons.icon.X as x
import org.jetbrains.crystal.icons.icon.YouTube as youTube
import org.jetbrains.crystal.layout.VerticalZebra

private val ICON_SIZE = 2.unit
private val LINK_PADDING = 1.5.unit

/**
 * Keys are matched exactly, so a type with different casing or an unlisted value finds no entry
 * and the callers fall back to Icon.link.
 */
private val iconsByLinkType = mapOf(
  "homepage" to Icon.home,
  "documentation" to Icon.documentation,
  "blog" to Icon.blog,
  "slack" to Icon.slack,
  "twitter" to Icon.x,
  "youtube" to Icon.youTube,
  "feedback" to Icon.feedback,
  "issuetracker" to Icon.issueTracker,
  "whatsnew" to Icon.whatsNew,
  "other" to Icon.link
)

@Composable
fun ToolLinks(links: List<ToolLinkViewState>, customLinks: (@Composable () -> Unit)? = null) {
  val statisticsManager = LocalStatisticsManager.current
  ToolLinksList {
    // Each view state becomes one ToolLink, emitted in list order.
    links.map { link ->
      ToolLink(link) {
        // The event records the clicked link's own toolId and type, so the statistics show which
        // kind of link was opened for which tool.
        statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) {
          action = FusEnums.UIAction.OPEN
          generator = FusEnums.UIGenerator.MOUSE
          tool = link.toolId
          linkType = link.type
        }
      }
    }
    // Custom links are emitted after the standard ones inside the same list, so they get the same
    // spacing.
    customLinks?.invoke()
  }
}

@Composable
fun HomepageLink(toolId: String, productName: String, url: String, onClick: () -> Unit = {}) {
  val i18n = LocalI18n.current
  // The "homepage" type selects Icon.home, and the label is translated with productName
  // substituted for {{appName}}.
  ToolLink(ToolLinkViewState(toolId, "homepage", i18n.tr("{{appName}} homepage", "appName" to productName), url), onClick = onClick)
}

@Composable
fun NewOtherVersionsLink(toolId: String, toolName: String, enabled: Boolean = true) {
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current
  val remDevId = LocalRemoteEnvironmentId.current
  Link(
    text = i18n.tr("Install other versions"),
    icon = Gateway.download,
    startIconSize = ICON_SIZE,
    enabled = enabled
  ) {
    // The screen receives the remote environment id read from the composition, so it targets the
    // same environment as the current view.
    navigator.navigate(Screen.NewToolVersions(remDevId, toolId, toolName))
  }
}

@Composable
fun ToolLink(link: ToolLinkViewState, external: Boolean = true, onClick: () -> Unit = {}) {
  Link(
    link.text,
    href = link.url,
    icon = iconsByLinkType[link.type] ?: Icon.link,
    startIconSize = ICON_SIZE,
    external = external,
     onClick = onClick
  )
}

@Composable
fun ToolLink(productLink: ProductOverviewAdditionalLink, external: Boolean = true, onClick: () -> Unit = {}) {
  val i18n = LocalI18n.current
  Link(
    i18n.tr(productLink.name),
    href = i18n.tr(productLink.link),
    icon = iconsByLinkType[productLink.type] ?: Icon.link,
    startIconSize = ICON_SIZE,
    external = external,
    onClick = onClick
  )
}

@Composable
fun ToolLinksList(modifier: Modifier = Modifier, links: @Composable () -> Unit) {
  // VerticalZebra stacks whatever links emits, with LINK_PADDING between the entries.
  VerticalZebra(gap = LINK_PADDING, modifier = modifier) { links() }
}
