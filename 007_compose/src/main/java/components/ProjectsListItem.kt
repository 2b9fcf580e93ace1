/*
 * Draws one project row and opens that project when it is clicked. The row's loading indicator
 * reads the caller's MutableState flag, and a click sets that flag before openProject is called,
 * passing the launching and launched callbacks through unchanged.
 */
package components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ApplicationManager
import org.jetbrains.crystal.EventGenerator
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.manager.StatisticsManager

class ProjectsListItem(
    private val project: ApplicationManagerModelProjectEntry,
    private val filter: String,
    private val clonedUrls: List<String>,
    private val openingState: MutableState<Boolean>,
    private val onProjectLaunching: () -> Unit,
    private val statisticsManager: StatisticsManager,
    private val applicationManager: ApplicationManager,
    private val onProjectLaunched: () -> Unit,
) {
    @Composable
    operator fun invoke(selected: Boolean) {
        Project(
            project = project,
            selected = selected,
            loading = openingState.value,
            onClick = {
                openingState.value = true
                project.openProject(
                    eventSource = EventGenerator.Mouse,
                    onPreOpeningEvent = onProjectLaunching,
                    statisticsManager = statisticsManager,
                    applicationManager = applicationManager,
                    onPostOpeningEvent = onProjectLaunched
                )
            },
            filter = filter,
            isClonedFromSpace = clonedUrls.isClonedFromSpace(project)
        )
    }
}
