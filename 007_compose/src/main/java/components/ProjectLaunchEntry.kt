/*
 * Renders one project row by handing Project the project, the flag z, the current opening state,
 * the filter text, the result of isClonedFromSpace for clonedUrls, and the click action that
 * projectLaunchAction builds from the launch callbacks and managers.
 */
package components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.manager.StatisticsManager

@Suppress("unused")
@Composable
fun ProjectLaunchEntry(z: Boolean, project: ApplicationManagerModelProjectEntry, filter: String, clonedUrls: List<String>, openingState: MutableState<Boolean>, onProjectLaunching: () -> Unit, statisticsManager: StatisticsManager, applicationManager: ApplicationManager, onProjectLaunched: () -> Unit) {
    Project(
        project,
        z,
        openingState.value,
        projectLaunchAction(project, openingState, onProjectLaunching, statisticsManager, applicationManager, onProjectLaunched),
        filter,
        isClonedFromSpace(clonedUrls, project)
    )
}
