/*
 * Holds stateless composables that receive the translator, statistics manager and callbacks as
 * parameters instead of reading composition locals, so ProjectsList reads LocalI18n and
 * LocalStatisticsManager once and passes them in. Only two of them carry behaviour: the local
 * header forwards clicks to onToggle, and the empty-state link logs a usage event before asking to
 * switch to the tools list.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.LaunchMethodViewState
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ColumnHeader
import org.jetbrains.crystal.theme.CrystalPalette

// The pieces ProjectsList shows in its headers, its empty state and its rows.

@Composable
internal fun favoritesHeaderContent(i18n: I18n) {
    // The inner text is what the header shows; the first string appears only as a hover tooltip.
    TooltipArea(i18n.tr("Projects added to favorites")) {
        Text(i18n.tr("These projects are available in all profiles and gateways"))
    }
}

@Composable
internal fun localHeaderContent(i18n: I18n, headersBackgroundColor: Color, isExpanded: Boolean, onToggle: () -> Unit) {
    // Expansion state is owned by the caller. This header only draws isExpanded and reports clicks
    // through onToggle, so collapsibleSection decides what opens.
    ColumnHeader(
        i18n.tr("Local"),
        modifier = Modifier.background(headersBackgroundColor),
        clickable = true,
        expanded = isExpanded,
        onClick = onToggle,
    )
}

/** The hint under "No projects found": its link switches to the tools list. */
@Composable
internal fun noProjectsBodyContent(i18n: I18n, statisticsManager: StatisticsManager, onSwitchToToolsListRequest: () -> Unit) {
    // The usage event is logged before onSwitchToToolsListRequest runs, so it is recorded even if
    // the switch moves away from this screen.
    TaggedText(i18n.tr("[link]Install or open an IDE[/link] to create your first project"), onClick = {
        statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.MOUSE)
        onSwitchToToolsListRequest()
    })
}

@Composable
internal fun projectTitleContent(project: FileSystemProjectViewState, name: String) {
    // A deleted project's name is drawn in the secondary text colour. Color.Unspecified leaves
    // ItemTitle's own colour in place.
    ItemTitle(name, titleTextColor = if (project.deleted) CrystalPalette.General.secondaryText.current else Color.Unspecified)
}

@Composable
internal fun launchMethodContent(launchMethod: LaunchMethodViewState) {
    // The icon is fixed at 2 units. ProjectDescription wraps it in a tooltip with the launch
    // method's name.
    Image(image = launchMethod.icon, modifier = Modifier.size(2.unit))
}
