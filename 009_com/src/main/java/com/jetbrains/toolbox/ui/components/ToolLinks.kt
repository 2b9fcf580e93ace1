/*
 * Renders a tool's web links as Compose rows, plus links to the screens for installing other
 * versions. Each ToolLinks overload composes its ToolLink rows inside ToolLinksList's
 * VerticalZebra, with any customLinks composed after them. Each generated row's click handler logs
 * a toolOpenWebsite counter with the tool and the link type. The feed-item overload prefers the
 * product overview's additional links and falls back to one homepage link. ToolLink picks its icon
 * by looking up the link's type string in iconsByLinkType.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.ToolLinkViewState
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
import org.jetbrains.crystal.icons.icon.Twitter as twitter
import org.jetbrains.crystal.icons.icon.WhatsNew as whatsNew
import org.jetbrains.crystal.icons.icon.YouTube as youTube
import org.jetbrains.crystal.layout.VerticalZebra

private val ICON_SIZE = 2.unit

private val LINK_PADDING = 1.5.unit

/**
 * Keys are matched exactly, so a type such as "Homepage" or "gitlab" is not found here and gets
 * the generic link icon.
 */
private val iconsByLinkType: Map<String, ImageVector> = mapOf(
    "homepage" to Icon.home,
    "documentation" to Icon.documentation,
    "blog" to Icon.blog,
    "slack" to Icon.slack,
    "twitter" to Icon.twitter,
    "youtube" to Icon.youTube,
    "feedback" to Icon.feedback,
    "issuetracker" to Icon.issueTracker,
    "whatsnew" to Icon.whatsNew,
    "other" to Icon.link
)

/**
 * Displays links to the web-related resources
 */
@Composable
fun ToolLinks(feedItem: ApplicationManagerModelRemoteFeedItem, customLinks: (@Composable () -> Unit)? = null) {
    val overview = feedItem.productOverview
    val statisticsManager = LocalStatisticsManager.current

    // use new web links when available
    ToolLinksList(
        links = {
            when {
                // A null overview or an empty additionalLinks list falls to the homepage branch.
                // The map runs only to compose one ToolLink per entry, and its resulting list is
                // discarded.
                overview != null && overview.additionalLinks.isNotEmpty() -> overview.additionalLinks.map {
                    ToolLink(it, onClick = {
                        statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) {
                            action = FusEnums.UIAction.OPEN
                            generator = FusEnums.UIGenerator.MOUSE
                            tool = feedItem.applicationType
                            // `it` is the additional link from the enclosing map, because the
                            // onClick lambda takes no parameter.
                            linkType = it.type
                        }
                    })
                }

                else -> {
                    val i18n = LocalI18n.current
                    HomepageLink(
                        feedItem.applicationType,
                        feedItem.name,
                        i18n.tr(feedItem.homeUrl),
                        {
                            statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) {
                                action = FusEnums.UIAction.OPEN
                                generator = FusEnums.UIGenerator.MOUSE
                                tool = feedItem.applicationType
                                // The fixed "homepage" type matches the type that HomepageLink
                                // gives its ToolLinkViewState, so statistics and icon agree.
                                linkType = "homepage"
                            }
                        })
                }
            }

            customLinks?.invoke()
        }
    )
}

@Composable
fun ToolLinks(links: List<ToolLinkViewState>, customLinks: (@Composable () -> Unit)? = null) {
    val statisticsManager = LocalStatisticsManager.current

    ToolLinksList(
        links = {
            links.map {
                ToolLink(it, onClick = {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) {
                        action = FusEnums.UIAction.OPEN
                        generator = FusEnums.UIGenerator.MOUSE
                        // Here `it` is the ToolLinkViewState, whose toolId and type are logged. An
                        // empty list composes only customLinks.
                        tool = it.toolId
                        linkType = it.type
                    }
                })
            }

            customLinks?.invoke()
        }
    )
}

/**
 * Lists all the tool links available
 */
@Composable
fun ToolLinksList(modifier: Modifier? = Modifier, links: @Composable () -> Unit) {
    // LINK_PADDING sets the zebra spacing. The nullable modifier is passed straight through.
    VerticalZebra(LINK_PADDING, modifier) {
        links()
    }
}

@Composable
fun HomepageLink(toolId: ApplicationType, productName: String, url: String, onClick: (() -> Unit)? = {}) {
    val i18n = LocalI18n.current

    // The text comes from a translated template with appName filled in. For a productName of "X",
    // an untranslated locale shows "X homepage". The URL is used as given.
    ToolLink(ToolLinkViewState(toolId, "homepage", i18n.tr("{{appName}} homepage", "appName" to productName), url), onClick = onClick)
}

/**
 * Identical to OtherVersionsLink except that it navigates to Screen.NewToolVersions rather than
 * Screen.ToolVersions.
 */
@Composable
fun NewOtherVersionsLink(toolId: ApplicationType, toolName: String, enabled: Boolean = true) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    Link(
        text = i18n.tr("Install other versions"),
        icon = Icon.download,
        size = ICON_SIZE,
        enabled = enabled,
        onClick = {
            navigator.navigate(Screen.NewToolVersions(toolId, toolName))
        }
    )
}

@Composable
fun OtherVersionsLink(applicationType: ApplicationType, toolName: String, enabled: Boolean = true) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    Link(
        text = i18n.tr("Install other versions"),
        icon = Icon.download,
        size = ICON_SIZE,
        enabled = enabled,
        onClick = {
            navigator.navigate(Screen.ToolVersions(applicationType, toolName))
        }
    )
}

/**
 * Displays a new link with the [ToolLinkViewState]
 * It will use Icon.link where specified icon for a link type is not available
 */
@Composable
fun ToolLink(
    link: ToolLinkViewState,
    external: Boolean = true,
    onClick: (() -> Unit)? = {}
) {
    // Text and URL are used as stored in the view state, without translation. For a type of
    // "youtube" the icon is the YouTube icon. An unmapped type gets Icon.link.
    Link(
        link.text,
        url = link.url,
        icon = if (iconsByLinkType.containsKey(link.type)) iconsByLinkType[link.type] else Icon.link,
        size = ICON_SIZE,
        external = external,
        onClick = onClick
    )
}

@Composable
fun ToolLink(productLink: ProductOverviewAdditionalLink, external: Boolean = true, onClick: (() -> Unit)? = {}) {
    val i18n = LocalI18n.current

    // Unlike the view-state overload, both the feed-supplied name and the link pass through
    // i18n.tr before display.
    Link(
        i18n.tr(productLink.name),
        url = i18n.tr(productLink.link),
        icon = if (iconsByLinkType.containsKey(productLink.type)) iconsByLinkType[productLink.type] else Icon.link,
        size = ICON_SIZE,
        external = external,
        onClick = onClick
    )
}
