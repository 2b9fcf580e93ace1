/*
 * Lays out one environment entry in a column: a header row with an optional icon, the name (or the
 * name with secondary information), and a right-hand group with the connection status and an
 * actions menu, followed by the environment's description below it. The actions are read from
 * State while the header is composed, and the description gets a function that reads them again on
 * each call. The same onClick callback serves the menu items and the description.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.components.breakableStringProvider
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.alignedByBaseline

// This part of the file holds the content of one environment entry: its icon, name and
// detail line, its status and its actions. The parts it uses, declared elsewhere in the file:
//   @Composable private fun LowResourceStatus(modifier: Modifier?, ...)
//   @Composable private fun ActiveConnectionStatusPlaceholder(...)
//   @Composable private fun EnvironmentItemIcon(icon: Image, environmentStatus: ConnectionStatus)
//   @Composable private fun EnvironmentItemName(itemModifier: Modifier, name: String)
//   @Composable private fun EnvironmentItemDetail(itemModifier: Modifier, name: String)
//   @Composable fun EnvironmentDescription(...)
@Composable
private fun ColumnScope.EnvironmentItemContent(
    environment: RemoteEnvironmentViewState,
    environmentStatus: ConnectionStatus,
    actions: State<List<ActionModel>>,
    i18n: I18n,
    contextMenuExpandedState: MutableState<Boolean>,
    onClick: (EnvironmentDescription?, Any?) -> Unit,
    onShowMoreInfo: () -> Unit,
    installedTools: State<List<InstalledToolViewState>>
) {

    Row(
        modifier = Modifier.heightIn(min = 3.unit),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        // The icon and its trailing spacer are emitted only when the icon is non-null, so without
        // an icon the text starts at the row's leading edge.
        environment.icon?.let { icon ->
            alignedByBaseline {
                EnvironmentItemIcon(icon, environmentStatus)
            }

            Spacer(Modifier.width(0.75.unit))
        }

        val environmentSecondaryInformation = environment.secondaryInformation

        // Shared by both text branches: weight(1f) gives the text all width left after the icon
        // and the fixed spacers, and baseline alignment lines it up with the icon and the status
        // group.
        val itemModifier = Modifier.weight(1f).alignByBaseline()

        // Null and empty secondary information both fall back to the name alone; otherwise the
        // name, a two-space separator and the secondary text are passed together, so "dev" with
        // "Linux" is shown through the detail style.
        if (environmentSecondaryInformation.isNullOrEmpty()) {
            breakableStringProvider(environment.name) { breakableString ->
                EnvironmentItemName(itemModifier, breakableString)
            }
        } else {
            breakableStringProvider(environment.name, "  ", environmentSecondaryInformation) { breakableString ->
                EnvironmentItemDetail(itemModifier, breakableString)
            }
        }

        Spacer(Modifier.width(2.unit))

        Row(
            modifier = Modifier.heightIn(min = 3.unit).alignByBaseline(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An active connection shows no status badge, only the low-resources warning or a
            // placeholder; any other status is drawn with a spacer before the menu.
            if (environmentStatus.isActive()) {
                if (environment.lowResourcesWarning != null) {
                    LowResourceStatus()
                } else ActiveConnectionStatusPlaceholder()
            } else {
                ConnectionStatus(environmentStatus)
                Spacer(Modifier.width(0.75.unit))
            }
            // With an empty action list no menu is drawn at all.
            if (actions.value.isNotEmpty()) {
                ItemMenu(
                    i18n.tr("Environment actions"),
                    actions.value.map { action ->
                        if (action.parentDuplicate) {
                            // Actions flagged parentDuplicate get a handler that calls onClick
                            // with two nulls; all other actions keep asMenuItem's own handler.
                            action.asMenuItem(i18n, { onClick(null, null) })
                        } else {
                            action.asMenuItem(i18n)
                        }
                    },
                    expandedState = contextMenuExpandedState
                )
            }
        }

    }

    // A local function, so the reference passed below reads actions.value each time it is called
    // instead of capturing one list now.
    fun environmentActions() = actions.value

    // Emitted after the Row in the ColumnScope, so the description sits under the header.
    EnvironmentDescription(
        environment,
        environmentStatus,
        installedTools.value,
        onClick = onClick,
        actions = ::environmentActions,
        onShowMoreInfo = { onShowMoreInfo() },
    )
}
