/*
 * Renders one remote-development provider's part of the widget as a flat list of rows: a header
 * with the provider name and an add-connection action, then for each environment a connection
 * header followed by up to four project cards, then one row for each environment hint offering
 * import or reject. RemoteProviderWidgetSection gets the rows from remoteProviderItems, which
 * subscribes to each environment's name, state, agent state and project flows, and hands them to
 * WidgetSectionItem inside a remembered builder. Each FlatItem subtype is drawn by its own row
 * composable, and connectionStatusLabel turns the derived status into subtitle text. Actions are
 * created inside action contexts: the whole section's context carries the provider's raw plugin
 * id, and each connection header's context carries that environment's id.
 */
package com.jetbrains.toolbox.ui.widget.remotedev

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.api.remoteDev.states.CustomRemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.CustomRemoteEnvironmentStateV2
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.widget.RemoteEnvironmentProjectIcon
import com.jetbrains.toolbox.gateway.widget.RemoteEnvironmentProjectRow
import com.jetbrains.toolbox.gateway.widget.RemoteEnvironmentProjects
import com.jetbrains.toolbox.gateway.widget.WidgetConnectionStatus
import com.jetbrains.toolbox.gateway.widget.widgetConnectionStatus
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.actions.UIActions
import com.jetbrains.toolbox.ui.actions.UIDataKeys
import com.jetbrains.toolbox.ui.actions.WithActionContext
import com.jetbrains.toolbox.ui.actions.rememberActionCallback
import com.jetbrains.toolbox.ui.components.Separator
import com.jetbrains.toolbox.ui.components.layout.ItemSize
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.MiddleItem
import com.jetbrains.toolbox.ui.components.layout.SmallItem
import com.jetbrains.toolbox.ui.widget.components.WidgetSectionItem
import com.jetbrains.toolbox.ui.widget.model.SectionId
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionItemScope

import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Sizes are in grid units. The two connection margins differ so the first header sits closer to
 * the section header (1 unit) than later headers sit to the rows above them (1.5 units);
 * remoteProviderItems picks one by index.
 */
private val ConnectionHeaderPadding = PaddingValues(vertical = 1.unit, horizontal = 1.unit)
private val ConnectionHeaderIconGap = 1.unit
private val ProjectCardPadding = PaddingValues(start = 2.unit, top = 1.unit, end = 0.5.unit, bottom = 1.25.unit)
private val ConnectionHeaderArrowSize = 2.unit
private val FirstConnectionTopMargin = 1.unit
private val NextConnectionTopMargin = 1.5.unit
private val HintRowPadding = PaddingValues(start = 1.unit, top = 0.5.unit, end = 0.5.unit, bottom = 0.5.unit)
private val HintButtonIconSize = 2.unit
private val HintLeadingIconSize = 2.unit
private val ImportButtonShape = RoundedCornerShape(6.dp)
private val ImportButtonPadding = PaddingValues(horizontal = 1.5.unit, vertical = 0.5.unit)
private val ProjectPathIconSize = 2.unit
private val ProjectPathIconGap = 0.75.unit

/**
 * Entry point for one provider's section; callers pass the environments to list and the source of
 * their recent projects.
 */
@Composable
fun RemoteProviderWidgetSection(
    sectionId: SectionId,
    provider: DevEnvironmentProvider,
    environments: List<DevEnvironment>,
    remoteEnvironmentProjects: RemoteEnvironmentProjects,
    modifier: Modifier = Modifier,
) {
    // Both callbacks below are created inside a context that holds the provider's raw plugin id,
    // so the navigate and add-connection actions carry that id.
    WithActionContext({ with(UIDataKeys.pluginRawId, provider.id.rawPluginId) }) {
        val onOpenProvider = rememberActionCallback(UIActions.navigateToGatewayProvider)
        val addConnection = rememberActionCallback(UIActions.addConnection)
        // The rows are rebuilt on every recomposition of this block, because remoteProviderItems
        // reads the current values of the collected flows.
        val rows = remoteProviderItems(provider, environments, remoteEnvironmentProjects)
        // Remembering the builder lets WidgetSectionItem get the same lambda while none of the
        // five keys change; any change to rows, such as a new name or status, makes a new builder.
        val contentBlock: WidgetSectionItemScope.() -> Unit =
            remember(sectionId, provider, rows, onOpenProvider, addConnection) {
                {
                    // Clicking the header runs the navigate-to-provider action, and the leading
                    // plus icon runs add-connection.
                    header(sectionId, onAction = onOpenProvider) {
                        title { Text(provider.name) }
                        leadingAction(
                            actions = { Icon(image = GenericImageKeys.add) },
                            action = addConnection,
                        )
                    }
                    // Keys are prefixed by row kind ("connection:", "project:", "hint:"), so an
                    // environment and a hint that share an id still get distinct keys.
                    items(rows, key = { it.key }) { row, itemModifier ->
                        when (row) {
                            is FlatItem.ConnectionHeader -> ConnectionHeaderRow(row, itemModifier)
                            is FlatItem.ProjectCard -> ProjectCardRow(row.row, itemModifier)
                            is FlatItem.HintRow -> HintRow(row, itemModifier)
                        }
                    }
                }
            }
        WidgetSectionItem(sectionId, modifier, builder = contentBlock)
    }
}

/**
 * Builds the rows in display order and must run in composition because it collects flows and uses
 * remember. key(environment.id) ties each environment's collectAsState and remember slots to its
 * id, so reordering environments does not move one environment's subscriptions onto another.
 */
@Composable
private fun remoteProviderItems(
    provider: DevEnvironmentProvider,
    environments: List<DevEnvironment>,
    remoteEnvironmentProjects: RemoteEnvironmentProjects,
): List<FlatItem> {
    val result = mutableListOf<FlatItem>()
    environments.forEachIndexed { index, environment ->
        key(environment.id) {
            val envName by environment.name.collectAsState()
            val envState by environment.state.collectAsState()
            val agentState by environment.agentState.collectAsState()
            // The widget status is derived from both the environment state and the agent state.
            val status = widgetConnectionStatus(envState, agentState)
            // observeProjects is called once per environment id because of remember. The initial
            // empty list means a new environment shows no project cards until the first emission.
            val projects by remember(environment.id) { remoteEnvironmentProjects.observeProjects(environment.id) }
                .collectAsState(emptyList())
            result.add(
                FlatItem.ConnectionHeader(
                    key = "connection:${environment.id}",
                    environmentId = environment.id.environmentId,
                    name = envName,
                    secondaryInformation = environment.getSecondaryInformation(),
                    status = status,
                    statusLabel = connectionStatusLabel(status, envState),
                    topMargin = if (index == 0) FirstConnectionTopMargin else NextConnectionTopMargin,
                )
            )
            // At most four projects are listed under each environment
            projects.take(4).forEach { project ->
                result.add(FlatItem.ProjectCard(key = "project:${environment.id}:${project.id}", row = project))
            }
        }
    }
    // Hint rows always follow every environment's rows, and each hint row shows the provider's
    // icon rather than an icon of its own.
    val hints by provider.environmentHints.collectAsState()
    // The accept and reject method references are remembered per hint, so a row's callbacks stay
    // the same instance while its hint is unchanged.
    hints.forEach { hint ->
        result.add(
            FlatItem.HintRow(
                key = "hint:${hint.id}",
                icon = provider.icon,
                name = hint.name,
                description = hint.description,
                onImport = remember(hint) { hint::accept },
                onReject = remember(hint) { hint::reject },
            )
        )
    }
    // The mutable list is returned typed as a read-only List.
    return result
}

/**
 * Draws a separator, then a clickable row that navigates to the environment, showing its status
 * icon, its name and a combined subtitle.
 */
@Composable
private fun ConnectionHeaderRow(item: FlatItem.ConnectionHeader, modifier: Modifier) {
    // Blank secondary information and a null status label are dropped before joining with two
    // spaces. For example "eu-west" with "Stopped" gives "eu-west  Stopped"; an Active environment
    // with no secondary information gives "", and the subtitle is then left out.
    val secondaryText = listOfNotNull(item.secondaryInformation?.takeIf { it.isNotEmpty() }, item.statusLabel)
        .joinToString(separator = "  ")
    Column {
        // The separator's top padding is how the first and following connection margins take
        // effect.
        Separator(padding = PaddingValues(top = item.topMargin))
        // The environment id put in this context goes with the navigate-to-environment callback
        // created inside it.
        WithActionContext({ with(UIDataKeys.environmentId, item.environmentId) }) {
            SmallItem(
                onAction = rememberActionCallback(UIActions.navigateToGatewayEnvironment),
                subtitle = if (secondaryText.isEmpty()) null else {
                    { Text(secondaryText) }
                },
                title = { Text(item.name, style = MaterialTheme.typography.body1) },
                modifier = modifier,
                icon = { iconSize ->
                    Box(
                        modifier = Modifier.height(iconSize),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The Box is as tall as the icon slot, so the status icon is centred
                        // vertically against the title.
                        WidgetConnectionStatusIcon(item.status)
                    }
                },
                actions = { Icon(image = GenericImageKeys.chevronRight, size = ConnectionHeaderArrowSize) },
                padding = ConnectionHeaderPadding,
                iconGap = ConnectionHeaderIconGap,
            )
        }
    }
}

/**
 * Project rows use the medium item size. While row.isOpening is true a loader icon appears in the
 * actions slot. The subtitle is left out only when both the tool icon and the secondary text are
 * null.
 */
@Composable
private fun ProjectCardRow(row: RemoteEnvironmentProjectRow, modifier: Modifier) {
    MiddleItem(
        leading = { ItemTitle(row.name) },
        icon = { ProjectRowIcon(row.icon, it) },
        onAction = row.onOpen,
        actions = if (row.isOpening) {
            { Icon(image = GenericImageKeys.loader) }
        } else null,
        subtitle = if (row.toolIcon == null && row.secondaryText == null) null else {
            {
                // If only one of the tool icon and the text is present, the row holds that one
                // element alone.
                SpacedRow(spacing = ProjectPathIconGap, alignment = Alignment.CenterVertically) {
                    row.toolIcon?.let { toolIcon ->
                        Image(
                            image = toolIcon,
                            contentDescription = null,
                            modifier = Modifier.size(ProjectPathIconSize),
                        )
                    }
                    row.secondaryText?.let { text -> Text(text) }
                }
            }
        },
        size = ItemSize.M,
        modifier = modifier,
        padding = ProjectCardPadding,
    )
}

/**
 * Draws a hint as a small item with a title and description, an import button and a reject button,
 * each wrapped in a translated tooltip.
 */
@Composable
private fun HintRow(item: FlatItem.HintRow, modifier: Modifier) {
    val i18n = LocalI18n.current
    SmallItem(
        icon = {
            Box(modifier = Modifier.size(it), contentAlignment = Alignment.Center) {
                // The Box keeps the full icon slot size even when the provider has no icon, and
                // the image is tinted with the primary text colour.
                item.icon?.let { icon ->
                    Image(
                        image = icon.image,
                        contentDescription = null,
                        modifier = Modifier.size(HintLeadingIconSize),
                        colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current),
                    )
                }
            }
        },
        title = { ItemTitle(item.name) },
        modifier = modifier,
        subtitle = { Text(item.description) },
        padding = HintRowPadding,
        actions = {
            TooltipArea(tooltip = i18n.tr("Import connection")) {
                // Import is a filled accent button with a checkmark; reject below is a plain close
                // IconButton with the same text as its content description.
                ImportButton(onClick = item.onImport)
            }
            HSpacer(width = 0.5.unit)
            TooltipArea(tooltip = i18n.tr("Reject connection")) {
                IconButton(
                    image = GenericImageKeys.close,
                    onClick = item.onReject,
                    contentDescription = i18n.tr("Reject connection"),
                )
            }
        },
    )
}

/**
 * Modifier order matters here: clip comes before background so the fill gets rounded corners, and
 * clickable comes before padding so the padded area also takes clicks.
 */
@Composable
private fun ImportButton(onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(ImportButtonShape)
            .background(CrystalPalette.Blues.primaryAccent.current)
            .cursor(PointerIcon.Hand)
            .clickable(onClick = onClick)
            .padding(ImportButtonPadding),
        contentAlignment = Alignment.Center,
    ) {
        // A white checkmark on the blue accent fill.
        Icon(
            image = GenericImageKeys.checkmark,
            size = HintButtonIconSize,
            tint = Color.White,
        )
    }
}

/**
 * Avatar corners scale with size, for example a 28 dp icon gets a 4 dp radius (28 / 7).
 */
@Composable
private fun ProjectRowIcon(icon: RemoteEnvironmentProjectIcon, size: Dp, modifier: Modifier = Modifier) {
    when (icon) {
        is RemoteEnvironmentProjectIcon.Avatar -> Avatar(
            name = icon.name,
            modifier = modifier,
            seed = icon.seed,
            size = size,
            shape = RoundedCornerShape(size / 7),
        )

        is RemoteEnvironmentProjectIcon.Image -> {
            val iconSet = icon.iconSet
            // Each theme falls back to the other variant, so a set with only a dark image shows
            // that image in both light and dark themes.
            val lightImage = iconSet.light ?: iconSet.dark
            val darkImage = iconSet.dark ?: iconSet.light
            Image(
                image = image(lightModel = lightImage, darkModel = darkImage),
                contentDescription = null,
                modifier = modifier.size(size),
            )
        }
    }
}

/**
 * Returns the subtitle text for a status, or null when no label should be shown.
 */
@Composable
private fun connectionStatusLabel(status: WidgetConnectionStatus, envState: RemoteEnvironmentState?): String? {
    val i18n = LocalI18n.current
    return when (status) {
        // Active has no label, so a healthy connection's subtitle shows only its secondary
        // information.
        WidgetConnectionStatus.Active -> null
        WidgetConnectionStatus.Connecting -> i18n.tr("Connecting")
        WidgetConnectionStatus.Hibernating -> i18n.tr("Hibernating")
        WidgetConnectionStatus.Hibernated -> i18n.tr("Hibernated")
        WidgetConnectionStatus.Stopped -> i18n.tr("Stopped")
        WidgetConnectionStatus.Unhealthy -> i18n.tr("Unhealthy")
        WidgetConnectionStatus.Unreachable -> i18n.tr("Unreachable")
        WidgetConnectionStatus.Error -> i18n.tr("Error")
        WidgetConnectionStatus.Deleting -> i18n.tr("Deleting")
        WidgetConnectionStatus.Deleted -> i18n.tr("Deleted")
        WidgetConnectionStatus.NoAgent -> i18n.tr("No agent")
        // For a custom status, the label comes from the environment state itself: a V2 label is
        // localized through i18n, an older custom label is used as given, and any other state type
        // gives no label.
        WidgetConnectionStatus.Custom -> when (envState) {
            is CustomRemoteEnvironmentStateV2 -> envState.label.localize(i18n)
            is CustomRemoteEnvironmentState -> envState.label
            else -> null
        }
    }
}
