/*
 * Renders a list whose keyboard focus is an index held in Compose state, with a filter-driven
 * reset, shortcut handling and item population all sharing that index, one mutex and the list's
 * scroll state. Project lists are narrowed and ranked by fuzzy matching of name or subtitle
 * against the filter text. Small helpers read or write Compose state values, and a launcher starts
 * a project from a coroutine, then runs a callback and records a launch counter.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier

import com.intellij.psi.codeStyle.NameUtil
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.Storage
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectViewState

import org.jetbrains.crystal.DisposableShortcutSubscription

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Composable
private fun LazyColumnWithKeyboardNavigation(
    items: List<ListItem>,
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    appliedFilter: String,
    contentPadding: PaddingValues = PaddingValues(),
) {
    // Tracks the currently focused item index. -1 means that no item is focused.
    val currentIndex = remember { mutableStateOf(-1) }

    // Handed to the shortcut handler, which ties any coroutines it starts to this composable's
    // lifetime.
    val scope = rememberCoroutineScope()
    // Serializes index updates and scrolling
    val mutex = remember { Mutex() }

    // New filter is applied, so we need to reset the currentIndex to select the first item.
    LaunchedEffect(appliedFilter) {
        mutex.withLock {
            // With an empty filter nothing is focused; otherwise the first non-header item gets
            // focus, so [header, project] gives 1, and a list of only headers also gives -1.
            val newIndex = if (appliedFilter.isEmpty()) -1 else items.indexOfFirst { !it.isHeader }
            currentIndex.value = newIndex
            // This runs under the lock, so a shortcut handled meanwhile cannot interleave with the
            // index reset and the jump to the top.
            state.scrollToItem(0)
        }
    }

    DisposableShortcutSubscription(items) {
        // The handler gets the same index, mutex and list state, so its updates are ordered with
        // the filter reset.
        handleShortcut(items, currentIndex, scope, mutex, state, this)
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = state,
        contentPadding = contentPadding
    ) {
        // Items are built from the same index that the shortcut handler moves.
        populateItems(items, currentIndex, this)
    }

}

// Keeps items whose name or subtitle matches the filter, best matches first;
// subtitle matches weigh less than name matches.
private fun <T : ProjectViewState> List<T>.filterAndSortByPriority(filter: String): List<T> {
    // An empty filter keeps every item in its original order.
    if (filter.isEmpty()) {
        return this
    }

    // The leading "*" lets the pattern match anywhere in the text, ignoring case.
    val pattern = NameUtil.buildMatcher("*$filter", NameUtil.MatchingCaseSensitivity.NONE)

    return this
        .filter { p -> listOf(p.name, p.subtitle).any { pattern.matches(it) } }
        .sortedByDescending { p ->
            val m1 = pattern.matchingDegree(p.name)
            // Subtitle scores are cut to three quarters: a name scoring 800 and a subtitle scoring
            // 1000 rank at max(800, 750) = 800.
            val m2 = (pattern.matchingDegree(p.subtitle) * 0.75).toInt()
            maxOf(m1, m2)
        }
}

/**
 * Reading the value during composition makes the caller recompose when the state changes.
 */
private fun projectListViewState(state: State<ProjectListViewState>) =
    state.value


fun storageValue(state: State<Storage>) = state.value


private fun openProjectWithErrorHandling(
    scope: CoroutineScope,
    onProjectLaunched: () -> Unit,
    statisticsManager: StatisticsManager,
    model: ProjectListViewModel,
    fileSystemProjectViewState: FileSystemProjectViewState,
    generator: FusEnums.UIGenerator
) {
    scope.launch {
        // These steps run in order inside one coroutine; if this call throws, the callback and the
        // counter are skipped.
        model.launchProjectWithDefaultMethod(fileSystemProjectViewState.projectId)
        onProjectLaunched()
        statisticsManager.logger.logVararg(Fus.Counters.UI.projects) {
            action = FusEnums.UIAction.LAUNCH
            this.generator = generator
        }
    }
}

private fun setOpening(openingState: MutableState<Boolean>, isOpening: Boolean) {
    openingState.value = isOpening
}

private fun isOpening(openingState: MutableState<Boolean>) =
    openingState.value
