/*
 * Shows a tool's available versions as rows, with per-row install, installed and progress states
 * and a per-row menu for further actions. ToolVersionsGrid reads the application manager's local
 * state and builds one GridItem per version, passing each row the local entry that matches its
 * build. Every install button reports its measured size back up, and the widest one becomes the
 * minimum width of every row's action column, so the buttons line up. GridMenu builds each row's
 * dropdown from the version and its installed entry, and sends the chosen action to statistics,
 * navigation or a background install.
 */
package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventData
import org.jetbrains.crystal.EventGenerator
import com.jetbrains.toolbox.analytics.EventSource
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.i18n.trd

import org.jetbrains.crystal.SecondaryText
import compose.components.decorations.hoverable
import com.jetbrains.toolbox.ui.views.tools.components.InstallProgress

import jewel.Button
import jewel.Dropdown
import jewel.DropdownItem
import org.jetbrains.crystal.theme.body3
import org.jetbrains.crystal.geometry.unit

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator as localNavigator

import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING

/**
 * XOR mask for STRINGS; it has seven entries because decodeChunk indexes masks with index % 7.
 */
private val STRING_MASK = intArrayOf(34, 6, 125, 10, 19, 74, 84)
/**
 * XOR mask for MENU_KEYS, also seven entries for the same index % 7 rule.
 */
private val MENU_KEY_MASK = intArrayOf(101, 97, 118, 68, 45, 126, 84)

// Texts and keys of this file are stored encoded as runs of length-prefixed chunks.
private val STRINGS: Array<String> = (
    decodeChunks("", '!'.code, 42, STRING_MASK, 0x54) +
        decodeChunks("", 0x1b, 74, STRING_MASK, 0x54)
    ).toTypedArray()

// Keys the version menu reacts to.
private val MENU_KEYS: Array<String> = decodeChunks("", 2, 104, MENU_KEY_MASK, 0x54).toTypedArray()

/**
 * Side of the square box that holds each row's menu; GridMenu also uses half of it as the ripple
 * radius, so the ripple stays within that box.
 */
internal val MENU_IMAGE_BOX_SIZE = 3.unit

/**
 * Every install button reports its size through the callback, keyed by its label text. Only the
 * first report for each label is kept, and actionWidth becomes the largest recorded width. That
 * width is then used as the minimum width of every row's action area.
 */
@Composable
fun ToolVersionsGrid(tool: ApplicationManagerModelRemoteEntryModel, onItemInstall: (RemoteFeedItem, EventGenerator) -> Unit =  { _, _ -> }) {
    val applicationManager = LocalApplicationManager.current
    val density = LocalDensity.current.density

    // collectAsState makes the grid recompose whenever the manager's installation state changes,
    // so progress and matches stay current.
    val localInstallations by applicationManager.state.collectAsState()

    // Plain map held by remember: writing to it does not trigger recomposition, only the
    // actionWidth assignment does.
    val mapOfActionWidths = remember { mutableMapOf<String, Int>() }
    // Starts as Dp.Unspecified, so widthIn(min = actionWidth) sets no minimum until a first button
    // has been measured.
    var actionWidth by remember { mutableStateOf(Dp.Unspecified) }

    Column(Modifier.fillMaxSize()) {
        // Rows follow the order of tool.versions. matchLocalEntry pairs each row's build with its
        // local entry, which may be null.
        tool.versions.forEach { availableVersion ->
            GridItem(
                availableVersion,
                tool,
                localInstallations.matchLocalEntry(tool, availableVersion.build),
                actionWidth,
                { sz, string ->
                    if (string !in mapOfActionWidths) {
                        // Divides the pixel size by the density truncated to an Int. At density
                        // 2.0, a 240 px wide button is recorded as 120, which gives 120.dp below.
                        mapOfActionWidths[string] = (sz / density.toInt()).width
                        actionWidth = mapOfActionWidths.values.maxOrNull()?.dp ?: Dp.Unspecified
                    }
                },
            ) { onItemInstall(availableVersion, it) }
        }
    }

}

/**
 * One row with four parts: the version and build text, which takes the free width; the release
 * date; the action area (an installed label, an install button, or progress); and the menu box.
 */
@Composable
private fun GridItem(availableVersion: RemoteFeedItem, availableTool: ApplicationManagerModelRemoteEntryModel, matchedInstalledTool: ApplicationManagerModelLocalEntryModel?, actionWidth: Dp, onActionPositioned: (IntSize, String) -> Unit, onItemInstall: (EventGenerator) -> Unit = {}) {
    val applicationManager = LocalApplicationManager.current
    val i18n = LocalI18n.current

    // A non-null progress means a matching local entry is mid-operation; it then replaces the date
    // and the action area.
    val installProgress = matchedInstalledTool?.progress
    val availableBuild = availableVersion.build
    // Keyed on installProgress, so the flag is recomputed when progress changes, for example when
    // it becomes null after an install and the build appears in installedBuilds.
    var isInstalled by remember(installProgress) { mutableStateOf(installProgress == null && availableBuild in availableTool.installedBuilds) }
    // The row for the tool's current feed build shows its version in semibold.
    val isCurrent = availableTool.feedItem.build == availableBuild


    Row(
        Modifier
            .hoverable()
            .fillMaxWidth()
            .padding(vertical = 1.5.unit)
    ) {
        // weight(1f) gives this part all leftover width, which pushes the date, action and menu to
        // the right end.
        Row(
            Modifier
                .padding(end = 0.25.unit)
                .weight(1f)
                .padding(start = APP_HORIZONTAL_PADDING)
                .alignByBaseline(),
        ) {
            Column {
                Text(
                    availableVersion.version,
                    fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal,
                )
                Spacer(Modifier.height(0.75.unit))
                SecondaryText(availableBuild, style = MaterialTheme.typography.body3)
            }
        }

        if (installProgress == null) {
            // A version with an empty release string gets no date column in its row.
            if (availableVersion.released.isNotEmpty()) {
                SecondaryText(
                    trd(i18n, availableVersion.released),
                    Modifier.width(12.unit).alignByBaseline(),
                    style = MaterialTheme.typography.body3,
                )
            }
            Row(
                Modifier.widthIn(min = actionWidth).alignByBaseline(),
                horizontalArrangement = Arrangement.Center,
            ) {
                if (isInstalled) {
                    Row(
                        Modifier.heightIn(min = 3.unit).widthIn(min = actionWidth),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        SecondaryText(i18n.tr(STRINGS[29]))
                    }
                } else {
                    // The button label depends on whether the tool is online.
                    val buttonText = if (availableTool.isOnline) {
                        i18n.tr(STRINGS[18])
                    } else {
                        i18n.tr(STRINGS[4])
                    }
                    // onClick reports the install with EventGenerator.Mouse before starting it.
                    // GlobalScope runs the install outside the composition, so it continues even
                    // if the row leaves the screen.
                    jewel.Button(
                        text = buttonText,
                        onClick = {
                            val applicationType = availableVersion.applicationType
                            onItemInstall(EventGenerator.Mouse)
                            GlobalScope.launch {
                                // applicationType and build are read before the launch, so the
                                // coroutine uses that row's values.
                                installTool(applicationManager, applicationType, availableBuild)
                            }
                        },
                        Modifier.widthIn(min = actionWidth)
                            .onGloballyPositioned { onActionPositioned(it.size, buttonText) }
                            .testTag(STRINGS[9] + availableBuild)
                    )
                }
            }
        } else {
            Row(
                Modifier.alignByBaseline(),
                horizontalArrangement = Arrangement.End
            ) {
                InstallProgress(installProgress)
            }
        }

        // The menu box has a fixed size, so the menu column keeps the same width in every row.
        Row(
            Modifier
                .padding(start = 0.25.unit, end = APP_HORIZONTAL_PADDING)
                .size(MENU_IMAGE_BOX_SIZE),
            horizontalArrangement = Arrangement.End
        ) {
            GridMenu(availableVersion, availableTool, matchedInstalledTool)
        }
    }
}

/**
 * Adds items only for the actions that apply: one when the version has whatsNew, and one when an
 * installed entry exists. With neither, the dropdown is disabled.
 */
@Composable
private fun GridMenu(availableVersion: RemoteFeedItem, availableTool: ApplicationManagerModelRemoteEntryModel, installedTool: ApplicationManagerModelLocalEntryModel?) {
    val applicationManager = LocalApplicationManager.current
    val navigator = localNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    val installProgress = installedTool?.progress

    val items: MutableList<DropdownItem> = mutableListOf()
    if (availableVersion.whatsNew != null) {
        items.add(DropdownItem(i18n.tr(STRINGS[5]), STRINGS[17]))
    }
    if (installedTool != null) {
        // Disabled while the installed entry has progress, so it cannot be chosen during an
        // ongoing operation.
        items.add(DropdownItem(i18n.tr(STRINGS[25]), STRINGS[12], enabled = installProgress == null))
    }

    Dropdown(
        items,
        onSelected = { key ->
            when (key) {
                // Selected keys are compared with MENU_KEYS entries, while the item keys above
                // come from STRINGS.
                MENU_KEYS[1] -> {
                    // The statistics event is recorded before navigation. Both use the same feed
                    // item converted by fromFeedItem.
                    statisticsManager.whatsNew(
                        EventAction.Open,
                        EventGenerator.Mouse,
                        ApplicationManagerModelRemoteFeedItem.fromFeedItem(availableVersion),
                        EventSource.ToolVersions
                    )
                    navigator.navigate(
                        Screen.WhatsNewInAvailableTool(
                            ApplicationManagerModelRemoteFeedItem.fromFeedItem(
                                availableVersion
                            ), availableTool.feedItem.applicationType,
                        )
                    )
                }
                MENU_KEYS[2] -> {
                    val installedFeedItem = installedTool?.feedItem!!
                    // The event data is joined with +, combining the action, generator, tool type,
                    // build and source into one event.
                    statisticsManager.event(Counters.UI.InstalledTools, EventAction.InstallOneMoreInstance + EventGenerator.Mouse + EventData.Tool(installedFeedItem.applicationType) + EventData.Build(installedFeedItem.build) + EventSource.OtherVersions)
                    GlobalScope.launch { installOneMore(applicationManager, availableVersion) }
                }
            }
        },
        enabled = items.isNotEmpty(),
        indication = rememberRipple(bounded = false, radius = MENU_IMAGE_BOX_SIZE / 2)
    ) {}
}

/**
 * Each chunk is preceded by one character whose code is that chunk's length, except the first,
 * whose length is passed in. pos starts at -1 and is incremented before each read, which skips the
 * length character. With firstLength 3, the chunk is [0,3). If blob[3] has code 2, the next chunk
 * is [4,6), and reading stops once pos reaches the blob's end.
 */
private fun decodeChunks(blob: String, firstLength: Int, key: Int, mask: IntArray, singleCharMask: Int): List<String> {
    val result = ArrayList<String>()
    var length = firstLength
    var pos = -1
    while (true) {
        pos++
        result.add(decodeChunk(key, blob.substring(pos, pos + length), mask, singleCharMask))
        pos += length
        if (pos >= blob.length) {
            break
        }
        // The next chunk's length is stored in the character right before it.
        length = blob[pos].code
    }
    return result
}

/**
 * A chunk of fewer than two characters has its character XORed once with singleCharMask first.
 * Every character is then XORed with key xor mask[index % 7]. With key 42 and mask[0] 34, index 0
 * is XORed with 8, and index 7 reuses mask[0].
 */
private fun decodeChunk(key: Int, chunk: String, mask: IntArray, singleCharMask: Int): String {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleCharMask).toChar()
    }
    for (index in chars.indices) {
        chars[index] = (chars[index].code xor (key xor mask[index % 7])).toChar()
    }
    // intern() returns the shared instance of this text, so equal decoded strings are one object.
    return String(chars).intern()
}
