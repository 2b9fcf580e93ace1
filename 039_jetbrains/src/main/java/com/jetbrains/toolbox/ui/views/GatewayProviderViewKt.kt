/*
 * Renders a dev environment provider's environment list inside a box clipped to the island shape,
 * choosing between a loading row, an empty view and a scrollable list. Provider state is collected
 * from the view model's StateFlow, so the branch is re-chosen whenever loading or hint state
 * changes. In the list branch, one effect scrolls to the top when the list grows. Another finds
 * the highlighted environment in the list, requests its highlight and scrolls to it.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter as rememberScrollbarAdapter2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.crystal.decorations.LocalHighlightController as localHighlightController
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.IslandShape as islandShape
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalScrollable

/**
 * The list comes in apart from the provider state, so the empty check must combine both sources;
 * the getters and view model are only passed on to listContent.
 */
@Composable
private fun EnvironmentsList(
    viewModel: DevEnvironmentProviderViewModel,
    projectsViewModelGetter: (DevEnvironmentId) -> ProjectListViewModel,
    toolListViewModelGetter: (DevEnvironmentId) -> StateFlow<ToolsListViewModel>,
    environmentList: List<RemoteEnvironmentViewState>,
    highlightedEnvironment: HighlightedEnvironment?
) {
    val highlightController = localHighlightController.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // Reading the collected state's value in the when below makes each branch switch on later
    // state emissions.
    val providerState = viewModel.state.collectAsState()
    Box(modifier = Modifier.clip(islandShape).fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when {
            // Loading takes precedence, so even a non-empty environmentList is hidden while
            // isLoading is true.
            providerState.value.isLoading -> {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    HorizontalZebra(
                        spacing = 2.unit,
                        modifier = Modifier.padding(vertical = 4.unit),
                        alignment = Alignment.CenterVertically,
                    ) {
                        zebraContent(i18n = i18n, providerState = providerState)
                    }
                }
            }
            // The empty view shows only when there are neither environments nor hints; hints alone
            // lead to the list branch.
            environmentList.isEmpty() && providerState.value.environmentHints.isEmpty() -> {
                NoEnvironments(providerState.value)
            }
            else -> {
                // Holds the size from the last effect run, starting at the size when this branch
                // first composes, so the first run does not scroll.
                val environmentCount = remember { mutableStateOf(environmentList.size) }
                val lazyListState = rememberLazyListState()
                VerticalScrollable(
                    scrollbarAdapter = rememberScrollbarAdapter2(lazyListState),
                    modifier = Modifier.fillMaxSize(),
                ) {
                    listContent(
                        lazyListState = lazyListState,
                        environmentList = environmentList,
                        highlightedEnvironment = highlightedEnvironment,
                        projectsViewModelGetter = projectsViewModelGetter,
                        toolListViewModelGetter = toolListViewModelGetter,
                        highlightController = highlightController,
                        navigator = navigator,
                        viewModel = viewModel,
                        providerState = providerState,
                        i18n = i18n,
                    )
                }
                // Scroll to the top when new environments appear
                LaunchedEffect(environmentList.size) {
                    // Example: with a stored count of 3, a list of 5 scrolls to item 0 and stores
                    // 5; shrinking to 4 just stores 4.
                    if (environmentList.size > environmentCount.value) {
                        lazyListState.animateScrollToItem(0)
                    }
                    // Storing after the comparison means later growth is measured against the
                    // latest size, shrinks included.
                    environmentCount.value = environmentList.size
                }
                // Keyed only on highlightedEnvironment, so a change to the list alone does not
                // rerun this lookup.
                LaunchedEffect(highlightedEnvironment) {
                    if (highlightedEnvironment != null) {
                        // An item matches when a HighlightedEnvironment built from its
                        // environmentId is equal to the current one.
                        val idx = environmentList.indexOfFirst { HighlightedEnvironment(it.id.environmentId) == highlightedEnvironment }
                        if (idx != -1) {
                            // The highlight is requested only once the item is found, and before
                            // animateScrollToItem suspends for the scroll.
                            highlightController.request(highlightedEnvironment)
                            lazyListState.animateScrollToItem(idx)
                        }
                    }
                }
            }
        }
    }
}
