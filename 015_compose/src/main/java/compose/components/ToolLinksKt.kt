/*
 * Renders a tool's list of links. ToolLinks shows either a single homepage link or the feed item's
 * additional links, logs a statistics event for each click, and adds any caller content at the
 * end. Every entry goes through ToolLink, which looks up an icon by link type. ToolLinksList
 * stacks its children vertically and puts fixed padding between them. Link types, labels and
 * translation keys come from private tables that are decoded when the file loads, so each lookup
 * by index depends on the order in which decodeChunks appends to them.
 */
package compose.components

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.SubcomposeLayout

import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventData
import org.jetbrains.crystal.EventGenerator
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelAdditionalLink
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager

import org.jetbrains.crystal.geometry.unit
import jewel.icons.Icon
import jewel.icons.icon.Blog as blog
import jewel.icons.icon.Documentation as documentation
import jewel.icons.icon.Download as download
import jewel.icons.icon.Feedback as feedback
import jewel.icons.icon.Home as home
import jewel.icons.icon.IssueTracker as issueTracker
import jewel.icons.icon.Link as link
import jewel.icons.icon.Slack as slack
import jewel.icons.icon.Twitter as twitter
import jewel.icons.icon.WhatsNew as whatsNew
import jewel.icons.icon.YouTube as youTube

import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator as localNavigator

/**
 * Generates links for a tool.
 *
 * @param item The [ApplicationManagerModelRemoteFeedItem] for which the links are generated.
 */
@Composable
fun ToolLinks(
    item: ApplicationManagerModelRemoteFeedItem,
    customLinks: @Composable (() -> Unit)? = null
) {
    // productOverview may be null, so both the homepage branch and the additional-link loop check
    // for it.
    val overview = item.productOverview

    val openWebsiteEvent = Counters.UI.ToolsOpenWebsite
    val statisticsManager = LocalStatisticsManager.current
    // This is the shared event payload. Each click adds an EventData.Link naming what was opened:
    // websiteLinkName for the homepage, or the link's own type.
    val baseEventData = EventAction.Open + EventGenerator.Mouse + EventData.Tool(item.applicationType)

    ToolLinksList {
        // Use homepageLink if there are no additional links
        if (overview == null ||
            overview.additionalLinks.isEmpty()
        ) {
            HomepageLink(item.name, item.homeUrl) {
                // The homepage click reports websiteLinkName, not homepageLinkType, even though
                // the link it builds has that type.
                statisticsManager.event(openWebsiteEvent, baseEventData + EventData.Link(websiteLinkName))
            }
        }
        // Otherwise list the additional links
        if (overview != null) {
            for (link in overview.additionalLinks) {
                // Feed links pass external = false, like the homepage link, instead of using
                // ToolLink's default of true.
                ToolLink(link, false, onClick = {
                    statisticsManager.event(openWebsiteEvent, baseEventData + EventData.Link(link.type))
                })
            }
        }

        // Caller links are composed last, so they appear below the generated ones.
        customLinks?.invoke()
    }
}

@Composable
fun HomepageLink(name: String, url: String, onClick: () -> Unit = {}) {
    // The link is built with homepageLinkType, so iconsByLinkType picks its icon like any feed
    // link. Its title is the translated homepage key formatted with the tool name.
    val i18n = LocalI18n.current
    ToolLink(
        ApplicationManagerModelAdditionalLink(
            type = homepageLinkType,
            name = i18n.tr(homepageTitleKey, name),
            link = url,
        ),
        false,
        onClick = onClick
    )
}

/**
 * Any type missing from iconsByLinkType falls back to the generic link icon.
 */
@Composable
fun ToolLink(
    link: ApplicationManagerModelAdditionalLink,
    external: Boolean = true,
    onClick: () -> Unit = {}
) {
    Link(
        text = link.name,
        href = link.link,
        onClick = onClick,
        icon = iconsByLinkType[link.type] ?: Icon.link,
        iconSize = ICON_SIZE,
        external = external,
    )
}

/**
 * This link has no href. Clicking it navigates inside the app to the versions screen for the given
 * application type and tool name.
 */
@Composable
fun OtherVersionsLink(
    applicationType: String,
    toolName: String,
) {
    val navigator = localNavigator.current
    val i18n = LocalI18n.current

    Link(
        i18n.tr(otherVersionsTitleKey),
        onClick = {
            navigator.navigate(Screen.ToolVersions(applicationType, toolName))
        },
        icon = Icon.download,
        iconSize = ICON_SIZE,
    )
}

@Composable
fun ToolLinksList(
    modifier: Modifier = Modifier,
    links: @Composable () -> Unit
) {
    Surface(modifier = modifier) {
        // SubcomposeLayout composes the links slot during the layout pass, so its children can be
        // measured here.
        SubcomposeLayout { constraint ->
            val children = subcompose(linkSlotId, links)
            val placeables = children.map {
                // Each child is measured against the full incoming constraints, so siblings never
                // narrow one another.
                it.measure(constraint)
            }

            val linkPadding = LINK_PADDING.roundToPx()

            // Find the maximum width of the items
            var maxWidth = 0
            // For example, children 20, 30 and 20 px tall with 12 px padding give a height of 70 +
            // 2 × 12 = 94.
            var height = 0
            for (child in placeables) {
                maxWidth = maxOf(maxWidth, child.width)
                height += child.height
            }

            if (placeables.size > 1) {
                // Add padding given that we have more than one item
                height += linkPadding * (placeables.size - 1)
            }

            // The width is that of the widest child. Narrower children stay at the start edge,
            // which placeRelative mirrors in right-to-left layouts.
            layout(maxWidth, height) {
                // With the example above, the children land at y = 0, 32 and 74.
                var position = 0
                for ((index, items) in placeables.withIndex()) {
                    items.placeRelative(0, position)
                    position += items.height
                    if (index < placeables.size - 1) {
                        // Add padding between consecutive items
                        position += linkPadding
                    }
                }
            }
        }
    }
}

// Masks a single-character chunk before it is unmasked by position.
private fun unmaskChars(source: String, singleCharMask: Int): CharArray {
    // A chunk of length one gets an extra XOR with singleCharMask; longer chunks pass through
    // unchanged.
    val chars = source.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleCharMask).toChar()
    }
    return chars
}

// XORs every character with the key and a repeating seven-value pattern.
private fun unmaskString(key: Int, chars: CharArray, pattern: IntArray): String {
    // Each character is XORed with key combined with pattern[index % 7], so the pattern repeats
    // every seven characters. The array is changed in place, then turned into an interned string.
    for (index in chars.indices) {
        chars[index] = (chars[index].code xor (key xor pattern[index % 7])).toChar()
    }
    return String(chars).intern()
}

// Splits the source into length-prefixed chunks and unmasks each one into the table.
private fun decodeChunks(
    source: String,
    firstLength: Int,
    key: Int,
    singleCharMask: Int,
    pattern: IntArray,
    into: MutableList<String>
) {
    // Index starts at -1 because every pass first skips one position. For example, with
    // firstLength 3 the first chunk is [0, 3), the character at 3 gives the next length, and that
    // chunk starts at 4.
    var chunkLength = firstLength
    var index = -1
    while (true) {
        index++
        into += unmaskString(key, unmaskChars(source.substring(index, index + chunkLength), singleCharMask), pattern)
        index += chunkLength
        if (index >= source.length) break
        chunkLength = source[index].code
    }
}

/**
 * Both calls append in order, so indices such as strings[20] count across the combined list.
 */
private val strings: List<String> = mutableListOf<String>().apply {
    val pattern = intArrayOf(24, 51, 68, 90, 69, 4, 120)
    decodeChunks("", 8, 61, 0x78, pattern, this)
    decodeChunks("", 12, 2, 0x78, pattern, this)
}

private val websiteLinkName: String =
    unmaskString(33, unmaskChars("", 0x34), intArrayOf(6, 111, 47, 18, 6, 99, 52))

/**
 * Only the second decoded entry is kept, and it becomes the subcompose slot id.
 */
private val linkSlotId: String = mutableListOf<String>().apply {
    decodeChunks("", 22, 55, 0x4b, intArrayOf(58, 107, 6, 104, 34, 109, 75), this)
}[1]

private val homepageLinkType = strings[20]
private val homepageTitleKey = strings[27]
private val otherVersionsTitleKey = strings[3]

private val ICON_SIZE = 2.unit

private val LINK_PADDING = 1.5.unit

/**
 * The keys are decoded link-type strings. ToolLink matches against them by exact string equality.
 */
private val iconsByLinkType: Map<String, ImageVector> = mapOf(
    strings[2] to Icon.home,
    strings[24] to Icon.documentation,
    strings[9] to Icon.blog,
    strings[10] to Icon.slack,
    strings[18] to Icon.twitter,
    strings[1] to Icon.youTube,
    strings[12] to Icon.feedback,
    strings[13] to Icon.issueTracker,
    strings[28] to Icon.whatsNew,
    strings[15] to Icon.link,
)
