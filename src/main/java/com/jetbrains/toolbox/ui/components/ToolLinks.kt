/*
 * Renders a tool's web links as a vertical list of links, each led by an icon. ToolLinks places
 * feed link view states inside ToolLinksList, logs a usage event for each click, then appends any
 * caller-supplied links. HomepageLink builds a "homepage" view state from a translated label.
 * NewOtherVersionsLink opens an in-app screen instead of a URL. Both ToolLink overloads choose
 * their icon from the shared type-to-icon map, so one link type shows the same icon wherever it
 * appears.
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
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.viewmodel.ToolLinkViewState
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Blog as blog
import org.jetbrains.crystal.icons.icon.Documentation as documentation
import org.jetbrains.crystal.icons.icon.Download as download
import org.jetbrains.crystal.icons.icon.Feedback as feedback
import org.jetbrains.crystal.icons.icon.Home as home
import org.jetbrains.crystal.icons.icon.IssueTracker as issueTracker
import org.jetbrains.crystal.icons.icon.Link as link
import org.jetbrains.crystal.icons.icon.Slack as slack
import org.jetbrains.crystal.icons.icon.WhatsNew as whatsNew
import org.jetbrains.crystal.icons.icon.X as x
import org.jetbrains.crystal.icons.icon.YouTube as youTube
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Every link in this file uses this icon size, so icons line up down the list.
 */
private val ICON_SIZE = 2.unit
private val LINK_PADDING = 1.5.unit

// Icon per link type; types not listed here fall back to the generic link icon.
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

/**
 * The links appear in list order. Each one's click handler replaces ToolLink's default empty
 * handler with the statistics call.
 */
@Composable
fun ToolLinks(links: List<ToolLinkViewState>, customLinks: (@Composable () -> Unit)? = null) {
    val statisticsManager = LocalStatisticsManager.current
    ToolLinksList {
        // Each feed link logs a toolOpenWebsite event with its own tool id and link type when
        // clicked. The map result is discarded because only the emitted links matter.
        links.map {
            ToolLink(it) {
                statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) {
                    action = FusEnums.UIAction.OPEN
                    generator = FusEnums.UIGenerator.MOUSE
                    tool = it.toolId
                    linkType = it.type
                }
            }
        }
        // Caller-supplied links come after the feed links in the same list, so they get the same
        // spacing.
        customLinks?.invoke()
    }
}

/**
 * The translated label substitutes productName for the appName placeholder. Any given onClick,
 * including null, is passed through unchanged.
 */
@Composable
fun HomepageLink(toolId: ToolId, productName: String, url: String, onClick: (() -> Unit)? = {}) {
    val i18n = LocalI18n.current
    ToolLink(
        ToolLinkViewState(
            toolId,
            "homepage",
            i18n.tr("{{appName}} homepage", Pair("appName", productName)),
            url
        ),
        onClick = onClick
    )
}

/**
 * Setting enabled to false disables the link. It has no URL; a click only navigates to the
 * new-versions screen for this tool.
 */
@Composable
fun NewOtherVersionsLink(toolId: ToolId, toolName: String, enabled: Boolean = true) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // The environment id is read during composition. Navigation then targets the environment this
    // screen was shown for, not whichever is current at click time.
    val remDevId = LocalRemoteEnvironmentId.current

    Link(
        text = i18n.tr("Install other versions"),
        leadingIcon = Icon.download,
        leadingIconSize = ICON_SIZE,
        enabled = enabled,
        onClick = {
            navigator.navigate(Screen.NewToolVersions(
                devEnvironmentId = remDevId,
                toolId = toolId,
                toolName = toolName
            ))
        }
    )
}

/**
 * The icon lookup is an exact string match. A type of "Blog" would miss the "blog" key and get the
 * generic link icon. The link opens as external unless the caller passes false.
 */
@Composable
fun ToolLink(link: ToolLinkViewState, external: Boolean = true, onClick: (() -> Unit)? = {}) {
    Link(
        text = link.text,
        leadingIcon = iconsByLinkType[link.type] ?: Icon.link,
        leadingIconSize = ICON_SIZE,
        url = link.url,
        external = external,
        onClick = onClick
    )
}

/**
 * The name and the link are both passed through translation, so both act as translation keys. A
 * locale can therefore supply its own label and its own URL. The type is resolved through the same
 * map and fallback as the other overload.
 */
@Composable
fun ToolLink(productLink: ProductOverviewAdditionalLink, external: Boolean = true, onClick: (() -> Unit)? = {}) {
    val i18n = LocalI18n.current
    Link(
        text = i18n.tr(productLink.name),
        leadingIcon = iconsByLinkType[productLink.type] ?: Icon.link,
        leadingIconSize = ICON_SIZE,
        url = i18n.tr(productLink.link),
        external = external,
        onClick = onClick
    )
}

/**
 * LINK_PADDING sets the spacing between the links. The modifier applies to the whole list, not to
 * each link.
 */
@Composable
fun ToolLinksList(modifier: Modifier = Modifier, links: @Composable () -> Unit) {
    VerticalZebra(spacing = LINK_PADDING, modifier = modifier) {
        links()
    }
}
