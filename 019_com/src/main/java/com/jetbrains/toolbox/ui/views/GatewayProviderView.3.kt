package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.crystal.IslandShape
import org.jetbrains.crystal.decorations.DefaultIndicationFactory
import org.jetbrains.crystal.decorations.LocalHighlightController
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalScrollable

/*
 * Draws the loading state, the empty state, or the scrollable list of environments
 * followed by their hints.
 */
@Composable
private fun EnvironmentsList(
    viewModel: DevEnvironmentProviderViewModel,
    projectsViewModelGetter: (DevEnvironmentId) -> ProjectListViewModel,
    toolListViewModelGetter: (DevEnvironmentId) -> StateFlow<ToolsListViewModel?>,
    environmentList: List<RemoteEnvironmentViewState>,
    highlightedEnvironment: HighlightedEnvironment?
) {
    val highlightController = LocalHighlightController.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val state by viewModel.state.collectAsState()

    Box(
        modifier =
            Modifier
                .clip(IslandShape)
                .fillMaxSize()
    ) {
        if (state.isLoading) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                HorizontalZebra(
                    spacing = 2.unit,
                    modifier =
                        Modifier.padding(
                            vertical = 4.unit
                        ),
                    alignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(2.unit),
                        color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
                        strokeWidth = 1.dp
                    )
                    Text(state.loadingEnvironmentsDescription.localize(i18n))
                }
            }
        } else {
            // The empty view appears only when both lists are empty. Hints alone still go through
            // the scrollable list.
            if (environmentList.isEmpty() && state.environmentHints.isEmpty()) {
                NoEnvironments(state)
            } else {
                // Baseline for the growth check below. It starts at the current size, so the first
                // composition never scrolls.
                var numberOfEnvironments by remember { mutableStateOf(environmentList.size) }
                val listState = rememberLazyListState()
                VerticalScrollable(
                    scrollAdapter = rememberScrollbarAdapter(listState),
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Item backgrounds use the indication's corner radius so they match its shape.
                    // Any other indication falls back to 1.unit.
                    val backgroundCornerRadius =
                        (LocalIndication.current as? DefaultIndicationFactory)?.cornerRadius ?: 1.unit
                    val backgroundShape = RoundedCornerShape(backgroundCornerRadius)

                    LazyColumn(
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(1.unit)
                    ) {
                        environmentList.forEach {
                            // Keying by id keeps each row's state attached to its environment when
                            // the list is reordered or items are inserted.
                            item(key = it.id) {
                                EnvironmentItem(
                                    highlightedEnvironment = highlightedEnvironment,
                                    devEnv = it,
                                    backgroundShape = backgroundShape,
                                    projectsViewModelGetter = projectsViewModelGetter,
                                    toolListViewModelGetter = toolListViewModelGetter,
                                    highlightController = highlightController,
                                    navigator = navigator,
                                    viewModel = viewModel,
                                )
                            }
                        }

                        // The header is emitted only when there is at least one hint to follow it.
                        val allHints = state.environmentHints
                        if (allHints.isNotEmpty()) {
                            // LazyColumn keys must be unique across all items, so this key must
                            // not match any environment or hint id.
                            item(key = "all_hints") {
                                AllHintsItem(i18n, allHints)
                            }
                        }
                        allHints.forEach { hintView ->
                            item(key = hintView.id) {
                                HintItem(hintView)
                            }
                        }
                    }
                }
                // Scroll to the top when new environments appear
                LaunchedEffect(environmentList.size) {
                    // Only growth scrolls to the top. Going from 3 to 5 environments scrolls,
                    // while 5 to 4 does not. Either way the baseline becomes the new size, so a
                    // later 4 to 5 scrolls again.
                    if (environmentList.size > numberOfEnvironments) {
                        listState.animateScrollToItem(0)
                    }
                    numberOfEnvironments = environmentList.size
                }
                // Keyed on the highlighted value, so this reruns only when it changes. Setting the
                // same environment again does not scroll a second time.
                LaunchedEffect(highlightedEnvironment) {
                    if (highlightedEnvironment != null) {
                        val indexToHighlight =
                            environmentList.indexOfFirst { it.id.environmentId == highlightedEnvironment.environmentId }
                        // indexOfFirst gives -1 when the environment is not in the list, and then
                        // nothing is highlighted or scrolled. The index also works as a LazyColumn
                        // item index because environments are emitted first, before any hint
                        // items.
                        if (indexToHighlight != -1) {
                            highlightController.request(highlightedEnvironment)
                            listState.animateScrollToItem(indexToHighlight)
                        }
                    }
                }
            }
        }
    }
}
