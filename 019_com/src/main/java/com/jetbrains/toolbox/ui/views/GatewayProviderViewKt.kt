@file:JvmName("GatewayProviderViewKt")

package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.decorations.HighlightTarget
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.onRightClick
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

// Draws one environment item: its island, the clickable and right-click-aware
// column, the connection status, and either the empty state or the project list.
@Composable
internal fun EnvironmentItem(
    environment: RemoteEnvironmentViewState,
    projectListViewModel: ProjectListViewModel,
    toolListViewModel: StateFlow<ToolsListViewModel?>?,
    modifier: Modifier = Modifier,
    onClick: (GatewayEnvironmentTab?, HighlightTarget?) -> Unit,
    onShowMoreInfo: () -> Unit,
) {
    val i18n =
        LocalI18n.current
    // Right-click sets this flag, and the zebra content reads and resets it, so both sides must
    // share this one instance.
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    val actions by environment.actions.collectAsState()
    val projectListState by projectListViewModel.state.collectAsState()
    // Both nulls end up as an empty list: a missing flow, or a flow whose current model is null.
    // flatMapLatest drops the previous model's installed flow when the model changes, so tools
    // from an old model never show up.
    val installedTools by (toolListViewModel?.flatMapLatest { toolListViewModel ->
        if (toolListViewModel == null) {
            flowOf(emptyList())
        } else {
            toolListViewModel.installed.map { installed -> installed.toList() }
        }
    } ?: flowOf(emptyList())).collectAsState(emptyList())

    Island {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val environmentStatus =
                com.jetbrains.toolbox.ui.views.getConnectionStatus(
                    environment.environmentState,
                    environment.agentState
                )

            val interactionSource = remember { MutableInteractionSource() }
            // Keyed on onClick so a new callback replaces the remembered lambda instead of a stale
            // one firing. A plain item click passes no tab and no highlight target.
            val onItemClick = remember(onClick) {
                {
                    onClick(null, null)
                }
            }
            // No key is needed because the lambda only captures the remembered state object, which
            // stays the same across recompositions.
            val onRightClickAction = remember {
                {
                    contextMenuExpandedState.value = true
                }
            }

            // clickable comes before padding, so the padded area is clickable and shows the
            // indication too. The caller's modifier is applied here, not to the Island.
            VerticalZebra(
                spacing = 0.25.unit,
                modifier = modifier
                    .clickable(interactionSource, LocalIndication.current, onClick = onItemClick)
                    .padding(
                        1.unit,
                        top = 0.5.unit,
                        end = 0.5.unit,
                        bottom = 0.5.unit
                    )
                    .onRightClick(onClick = onRightClickAction)
                    .then(
                        if (environmentStatus.isActive) {
                            Modifier.testTag("Environment.Active")
                        } else {
                            Modifier
                        }
                    )
                    .cursor(PointerIcon.Hand)
            ) {
                EnvironmentItemZebraContent(
                    environment,
                    environmentStatus,
                    onClick,
                    actions,
                    onShowMoreInfo,
                    i18n,
                    contextMenuExpandedState,
                    installedTools,
                )
            }

            // The project list shows whatever the status is. The empty-state content appears only
            // when there are no projects and the environment is active.
            if (!projectListState.environmentViewProjects().isEmpty()) {
                ViewSeparator(
                    PaddingValues(0.unit, 0.75.unit)
                )
                EnvironmentProjects(environment, projectListViewModel)
            } else {
                FadeInOut(
                    visible = environmentStatus.isActive,
                    enter = defaultVerticalExpandTransition,
                    exit = defaultVerticalShrinkTransition,
                ) {
                    EnvironmentItemEmptyContent(i18n, onClick)
                }
            }
        }
    }
}
