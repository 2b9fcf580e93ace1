/*
 * Builds the Projects tab body from two nested composable lambdas. The outer one lays out an
 * Island with zero padding and an unspecified colour. The inner one runs as the Island's BoxScope
 * content and hands the six captured values to ProjectsListTabContent. Each lambda asks the
 * composer whether it must run, wraps its work in optional trace events, and otherwise skips to
 * the end of its group.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.decorations.HighlightTarget

/**
 * Holds the view model and states so that the same values reach the inner lambda. isLoading is
 * fixed as a plain Boolean when the instance is built, while the other values are passed on as
 * state holders.
 */
internal class ProjectsTabLambda(
    private val projectListViewModel: ProjectListViewModel,
    private val highlightedElement: MutableState<HighlightTarget>,
    private val isLoading: Boolean,
    private val projectsState: State<ProjectListViewState>,
    private val toolsListState: State<ToolsListViewModel>,
    private val progressStatusState: MutableState<String>
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C283@13041L58,283@13007L92:GatewayEnvironmentView.kt#ikvrdg")
        // With changed = 2, (2 and 0x3) equals 2, so shouldExecute gets false as its first
        // argument and the composer may skip. Any other value in the low two bits passes true.
        if (composer.shouldExecute((changed and 0x3) != 2, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                        -874798842, changed, -1, "com.jetbrains.toolbox.ui.views.GatewayEnvironmentView.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GatewayEnvironmentView.kt:283)"
                )
            }
            // The inner lambda goes through rememberComposableLambda under a fixed key, so the
            // composer keeps one lambda wrapper across recompositions instead of treating each new
            // ProjectsListTabLambda as fresh content.
            Island(
                    null, PaddingValues(horizontal = 0.dp, vertical = 0.dp), null, null, Color.Unspecified, rememberComposableLambda(1559126856, true, ProjectsListTabLambda(projectListViewModel, highlightedElement, isLoading, projectsState, toolsListState, progressStatusState), composer, 54
                    ), composer, 196656, 29
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping to the group end keeps what this group emitted last time instead of calling
            // Island again.
            composer.skipToGroupEnd()
        }
    }
}

internal class ProjectsListTabLambda(
    private val projectListViewModel: ProjectListViewModel,
    private val highlightedElement: MutableState<HighlightTarget>,
    private val isLoading: Boolean,
    private val projectsState: State<ProjectListViewState>,
    private val toolsListState: State<ToolsListViewModel>,
    private val progressStatusState: MutableState<String>
) : Function3<BoxScope, Composer, Int, Unit> {
    override fun invoke(boxScope: BoxScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C284@13059L24:GatewayEnvironmentView.kt#ikvrdg")
        // This lambda also receives a BoxScope, so the mask is 0x11: changed = 16 gives (16 and
        // 0x11) == 16, which passes false and allows a skip.
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                        1559126856, changed, -1, "com.jetbrains.toolbox.ui.views.GatewayEnvironmentView.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GatewayEnvironmentView.kt:284)"
                )
            }
            ProjectsListTabContent(
                    projectListViewModel, highlightedElement, isLoading, projectsState, toolsListState, progressStatusState, composer, 0
            )
            // traceEventEnd is guarded by the same check as traceEventStart, so start and end
            // events stay paired while tracing is active.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
