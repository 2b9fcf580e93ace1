/*
 * Renders one row per available version of a tool, each with version and build text, an optional
 * release date, an action area and an overflow menu. ToolVersionsGrid collects the application
 * manager's state and, for each version, looks up the matching local entry, which it passes to
 * GridItem. GridItem shows either an install button, an installed label or an InstallProgress
 * indicator. Each button reports its measured width back up, so that every row can share the
 * widest action width. GridMenu builds its dropdown options from the version and the matched
 * entry, then sends analytics and either navigates or starts an install.
 */
package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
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
import compose.components.decorations.hoverable
import org.jetbrains.crystal.SecondaryText
import com.jetbrains.toolbox.ui.views.tools.components.InstallProgress
import jewel.Button
import jewel.Dropdown
import jewel.DropdownItem
import org.jetbrains.crystal.theme.body3
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import kotlinx.coroutines.launch

@Composable
fun ToolVersionsGrid(
    tool: ApplicationManagerModelRemoteEntryModel,
    onItemInstall: (RemoteFeedItem, EventGenerator) -> Unit = { _, _ -> }
) {
    val applicationManager = LocalApplicationManager.current
    // Pixels per dp, used to turn measured button widths from pixels into dp.
    val density = LocalDensity.current.density
    // Collecting the state as Compose state makes the grid recompose on every manager state
    // change, so each row's matched local entry is looked up again.
    val myState by applicationManager.state.collectAsState()
    // action button widths in dp keyed by button text; every row uses the widest one
    val mapOfActionWidths = remember { mutableMapOf<String, Int>() }
    // Starts Unspecified, so widthIn sets no minimum width until the first button has been
    // measured.
    var actionWidth by remember { mutableStateOf(Dp.Unspecified) }

    Column(
        Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start
    ) {
        for (availableVersion in tool.versions) {
            // Null when no local entry matches this build; GridItem then shows a button or the
            // installed label instead of progress.
            val corresponding =
                myState.matchLocalEntry(
                    tool,
                    availableVersion.build,
                )
            GridItem(availableVersion, tool, corresponding, actionWidth, { size, key ->
                if (!mapOfActionWidths.containsKey(key)) {
                    // A 180 px button at density 2.0 is stored as 90. Only the first measurement
                    // for each button text is kept, so later size changes for the same text are
                    // ignored.
                    mapOfActionWidths[key] = (size.width / density).toInt()
                    // With stored widths 90 and 110, actionWidth becomes 110 dp and is applied as
                    // the minimum width of every row's action area. Reassigning only when a new
                    // key arrives keeps layout passes from writing state again and again.
                    actionWidth = mapOfActionWidths.values.maxOrNull()?.let { Dp(it.toFloat()) } ?: Dp.Unspecified
                }
            }) {
                onItemInstall(availableVersion, it)
            }
        }
    }
}

@Composable
private fun GridItem(
    availableVersion: RemoteFeedItem,
    availableTool: ApplicationManagerModelRemoteEntryModel,
    matchedInstalledTool: ApplicationManagerModelLocalEntryModel?,
    actionWidth: Dp,
    onActionPositioned: (size: IntSize, key: String) -> Unit,
    onItemInstall: (EventGenerator) -> Unit = {}
) {
    val applicationManager = LocalApplicationManager.current
    val i18n = LocalI18n.current
    // A non-null progress means an operation is running for the matched entry, and the release
    // date and action are replaced by InstallProgress.
    val progress = matchedInstalledTool?.progress
    val availableBuild = availableVersion.build
    // The keys make the flag recompute when progress starts or ends or when the installed build
    // count changes; without them the remembered value would keep its first result.
    val state = remember(progress, availableTool.installedBuilds.size) {
        // True only when nothing is in progress and this build is already among the tool's
        // installed builds.
        mutableStateOf((progress == null && availableTool.installedBuilds.contains(availableBuild)))
    }

    Row(
        modifier = Modifier.hoverable().fillMaxWidth().padding(vertical = 1.5.unit),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
    ) {
        // weight(1f) lets the text column take the free width, which pushes the date, action and
        // menu to the row's end; alignByBaseline lines it up with its siblings' first text
        // baseline.
        Row(
            Modifier.padding(end = 0.25.unit).weight(1f).padding(start = APP_HORIZONTAL_PADDING).alignByBaseline(),
            Arrangement.Start,
            Alignment.Top
        ) {
            Column {
                // The version whose build equals the tool's current feed item build is shown in
                // semibold.
                val isCurrent = availableTool.feedItem.build == availableBuild
                Text(availableVersion.version, fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal)
                Spacer(Modifier.height(0.75.unit))
                SecondaryText(availableBuild, style = MaterialTheme.typography.body3)
            }
        }
        if (progress == null) {
            // When the release string is empty, no fixed 14-unit date column is laid out.
            if (availableVersion.released.isNotEmpty()) {
                SecondaryText(
                    i18n.trd(availableVersion.released),
                    Modifier.width(14.unit).alignByBaseline(),
                    style = MaterialTheme.typography.body3
                )
            }
            Row(
                modifier = Modifier.widthIn(actionWidth).alignByBaseline(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // The installed label replaces the button. It gets the same minimum width, so its
                // column lines up with the buttons in other rows.
                if (state.value) {
                    Row(
                        modifier = Modifier.heightIn(3.unit).widthIn(actionWidth),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        SecondaryText(i18n.trc("h", "g"))
                    }
                } else {
                    // The text depends on isOnline, and each distinct text becomes its own key in
                    // the width map.
                    val buttonText = if (availableTool.isOnline) i18n.tr("i") else i18n.tr("j")
                    // The click reports mouse input through onItemInstall, then starts the install
                    // as a coroutine in the manager's scope, so the handler returns without
                    // waiting. The positioning lambda is remembered per callback and text so the
                    // modifier does not change on each recomposition. The test tag joins a fixed
                    // prefix with the build.
                    Button(
                        text = buttonText,
                        onClick = {
                            val applicationType = availableVersion.applicationType
                            onItemInstall(EventGenerator.Mouse)
                            applicationManager.launch {
                                applicationManager.install(applicationType, availableBuild)
                            }
                        },
                        modifier = Modifier.widthIn(actionWidth)
                            .onGloballyPositioned(remember(onActionPositioned, buttonText) {
                                { coordinates: LayoutCoordinates -> onActionPositioned(coordinates.size, buttonText) }
                            })
                            .testTag("k" + availableBuild)
                    )
                }
            }
        } else {
            // While an operation runs, only the progress indicator fills the action area.
            Row(
                modifier = Modifier.alignByBaseline(),
                horizontalArrangement = Arrangement.End
            ) {
                InstallProgress(progress)
            }
        }
        // A fixed-size box keeps the menu icon in the same place in every row; the same size sets
        // the ripple radius.
        Row(
            modifier = Modifier.padding(start = 0.25.unit, end = APP_HORIZONTAL_PADDING).size(MENU_IMAGE_BOX_SIZE),
            horizontalArrangement = Arrangement.End
        ) {
            GridMenu(availableVersion, availableTool, matchedInstalledTool)
        }
    }
}

@Composable
private fun GridMenu(
    availableVersion: RemoteFeedItem,
    availableTool: ApplicationManagerModelRemoteEntryModel,
    installedTool: ApplicationManagerModelLocalEntryModel?,
) {
    val applicationManager = LocalApplicationManager.current
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val progress = installedTool?.progress
    // Options are rebuilt on every recomposition from the current version and the matched entry.
    val options = mutableListOf<DropdownItem>().apply {
        // The release notes option appears only when the version has a non-null whatsNew.
        if (availableVersion.whatsNew != null) add(
            DropdownItem(
                text = i18n.tr("l"),
                value = "m",
            )
        )
        // This option exists only when a local entry matched, and it is disabled while that entry
        // has an operation in progress.
        installedTool?.let {
            add(
                DropdownItem(
                    text = i18n.tr("n"),
                    value = "o",
                    isEnabled = progress == null,
                )
            )
        }
    }
    // The dropdown is disabled when neither option applies, which leaves only the icon.
    Dropdown(
        options = options,
        onItemClick = {
            when (it) {
                "m" -> {
                    // The analytics event is sent before navigation; the feed item is converted
                    // separately for each of the two calls.
                    statisticsManager.whatsNew(
                        EventAction.Open,
                        EventGenerator.Mouse,
                        ApplicationManagerModelRemoteFeedItem.fromFeedItem(availableVersion),
                        EventSource.ToolVersions
                    )
                    navigator.navigate(
                        screen = Screen.WhatsNewInAvailableTool(
                            ApplicationManagerModelRemoteFeedItem.fromFeedItem(availableVersion),
                            toolName = availableTool.feedItem.applicationType,
                        )
                    )
                }
                "o" -> {
                    // The "o" option is only added when installedTool is non-null, which is the
                    // case this assertion relies on.
                    val feedItem = installedTool?.feedItem!!
                    // The event is built with + from the action, the input source, the installed
                    // entry's tool type and build, and the view that sent it.
                    statisticsManager.event(
                        category = Counters.UI.InstalledTools,
                        EventAction.InstallOneMoreInstance + EventGenerator.Mouse + EventData.Tool(
                            feedItem.applicationType
                        ) + EventData.Build(
                            feedItem.build
                        ) + EventSource.OtherVersions
                    )
                    // The extra instance installed is the row's available version, while the event
                    // above records the installed entry's build.
                    applicationManager.launch {
                        applicationManager.installOneMoreInstance(availableVersion)
                    }
                }
            }
        },
        enabled = options.isNotEmpty(),
        indication = rememberRipple(bounded = false, radius = MENU_IMAGE_BOX_SIZE / 2)
    ) {
        Icon(Icons.Default.MoreVert, contentDescription = null)
    }
}

/**
 * With 3 units, the unbounded ripple radius is 1.5 units, so it stays inside the menu box.
 */
private val MENU_IMAGE_BOX_SIZE = 3.unit
