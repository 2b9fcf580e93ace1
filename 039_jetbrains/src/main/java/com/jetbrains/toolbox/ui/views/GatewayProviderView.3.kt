/*
 * Private composables that render parts of a Gateway provider's environment list: a placeholder
 * when there are no environments, one environment entry, and a hint entry. Each reads the
 * localization source from LocalI18n and hands it or localized text to shared components.
 * EnvironmentItem turns its view-model inputs into Compose state (actions, project list state,
 * installed tools) and passes that state to EnvironmentItemContent inside an Island.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.viewmodel.ProviderViewState
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.decorations.HighlightTarget
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun NoEnvironments(state: ProviderViewState) {
    val i18n = LocalI18n.current
    // When noEnvironmentsContent has no icon, actions is null, so the placeholder shows only the
    // localized text.
    NoContent(
        text = state.noEnvironmentsContent.description.localize(i18n),
        modifier = Modifier
            .padding(horizontal = 13.unit),
        actions = state.noEnvironmentsContent.icon?.let { icon ->
            { NoEnvironmentsIcon(icon) }
        }
    )
}

@OptIn(ExperimentalCoroutinesApi::class)
@Composable
private fun EnvironmentItem(
    environment: RemoteEnvironmentViewState,
    projectListViewModel: ProjectListViewModel,
    toolListViewModel: StateFlow<ToolsListViewModel?>?,
    modifier: Modifier = Modifier,
    onClick: (GatewayEnvironmentTab, HighlightTarget) -> Unit,
    onShowMoreInfo: () -> Unit
) {
    val i18n = LocalI18n.current

    // The context-menu flag starts closed and is remembered across recompositions;
    // EnvironmentItemContent receives the MutableState itself, so it can open and close the menu.
    val isContextMenuShown: MutableState<Boolean> = remember { mutableStateOf(false) }
    val actions = environment.actions.collectAsState()
    val projectListState = projectListViewModel.state.collectAsState()
    // Follows the latest tools list view model; empty while none is available
    val installedTools = (toolListViewModel
        ?.flatMapLatest {
            // flatMapLatest drops the previous view model's installed flow when a new one arrives,
            // and toList hands the content a List.
            if (it == null) flowOf(emptyList()) else it.installed.map { tools -> tools.toList() }
        }
        ?: flowOf(emptyList()))
        .collectAsState(emptyList())

    Island {
        EnvironmentItemContent(
            environment = environment,
            modifier = modifier,
            onClick = onClick,
            projectListViewModel = projectListViewModel,
            isContextMenuShown = isContextMenuShown,
            actions = actions,
            onShowMoreInfo = onShowMoreInfo,
            i18n = i18n,
            installedTools = installedTools,
            projectListState = projectListState
        )
    }
}

@Composable
private fun EnvironmentHintItem(hint: EnvironmentHintViewState) {
    val i18n = LocalI18n.current

    // Islands inside the hint take their background from LocalIslandColor, so the hint uses the
    // secondary island background instead of the surrounding one.
    CompositionLocalProvider(LocalIslandColor provides CrystalPalette.General.secondaryIslandBackground) {
        EnvironmentHint(hint, i18n)
    }
}
