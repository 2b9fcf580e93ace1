/*
 * Renders one remote environment as the body of a column. A header row holds an optional icon, a
 * title that shows the name alone or with secondary information, a status area and an optional
 * actions menu. The environment description follows below the row. The class holds the
 * environment, its status, callbacks and three Compose states, and reads those states inside
 * invoke so that their changes recompose the item. The same onClick callback feeds both
 * parent-duplicate menu entries and the description.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.breakableStringProvider
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

import org.jetbrains.crystal.decorations.HighlightTarget
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.alignedByBaseline

private class EnvironmentItemContent4(
    private val environment: RemoteEnvironmentViewState,
    private val environmentStatus: ConnectionStatus,
    private val onClick: (GatewayEnvironmentTab?, HighlightTarget?) -> Unit,
    private val actionsState: State<List<ActionModel>>,
    private val onShowMoreInfo: () -> Unit,
    private val i18n: I18n,
    private val contextMenuExpandedState: MutableState<Boolean>,
    private val installedToolsState: State<List<InstalledToolViewState>>
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Row(
            modifier = Modifier.heightIn(min = 3.unit),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // The icon and its trailing spacer appear only when icon is non-null; otherwise the
            // title starts at the row's start.
            environment.icon?.let { icon ->
                alignedByBaseline {
                    EnvironmentItemIcon(icon, environmentStatus)
                }
                Spacer(Modifier.width(0.75.unit))
            }

            val environmentSecondaryInformation = environment.secondaryInformation

            // A weight with fill = false lets the title shrink to leave room for the status and
            // menu, without stretching when it is short. Baseline alignment keeps it in line with
            // the icon and the status row.
            val itemModifier = Modifier
                .weight(1f, fill = false)
                .alignByBaseline()

            // Both a null and an empty secondary information string take the name-only branch.
            if (environmentSecondaryInformation.isNullOrEmpty()) {
                breakableStringProvider(
                    arrayOf(environment.name),
                    EnvironmentItemTitle(itemModifier),
                )
            } else {
                // The two-space separator is passed as its own piece between the name and the
                // information.
                breakableStringProvider(
                    arrayOf(environment.name, "  ", environmentSecondaryInformation),
                    EnvironmentItemTitleWithInfo(itemModifier),
                )
            }

            Spacer(Modifier.width(2.unit))

            Row(Modifier.heightIn(min = 3.unit).alignByBaseline(), Arrangement.Start, Alignment.CenterVertically) {
                // An active connection shows either the low-resource warning or a placeholder with
                // no spacer. An inactive one shows its status, followed by a 0.75-unit gap before
                // the menu.
                if (environmentStatus.isActive) {
                    if (environment.lowResourcesWarning != null) {
                        LowResourceStatus()
                    } else {
                        ActiveConnectionStatusPlaceholder()
                    }
                } else {
                    ConnectionStatus(environmentStatus)
                    Spacer(Modifier.width(0.75.unit))
                }

                // The menu is left out entirely when there are no actions.
                if (actionsState.value.isNotEmpty()) {
                    val title = i18n.tr("Environment actions")
                    val items = actionsState.value.map {
                        // Parent-duplicate entries get a handler calling onClick(null, null). It
                        // is remembered per onClick, so the same lambda is reused while the
                        // callback is unchanged.
                        if (it.parentDuplicate) {
                            val onSelected = remember(onClick) { { onClick(null, null) } }
                            it.asMenuItem(i18n, onSelected)
                        } else {
                            it.asMenuItem(i18n)
                        }
                    }

                    ItemMenu(
                        title = title,
                        items = items,
                        expandedState = contextMenuExpandedState,
                    )
                }
            }
        }

        val installedTools = installedToolsState.value

        // Wraps the state object rather than a snapshot of its list, and is rebuilt only when a
        // different state object arrives.
        val getActions = remember(actionsState) { EnvironmentItemActionsRef(actionsState) }
        // Kept stable across recompositions until onShowMoreInfo changes.
        val showMoreInfo = remember(onShowMoreInfo) { { onShowMoreInfo() } }

        EnvironmentDescription(
            environment,
            environmentStatus,
            installedTools,
            onClick = onClick,
            getActions = getActions,
            onShowMoreInfo = showMoreInfo,
        )
    }
}
