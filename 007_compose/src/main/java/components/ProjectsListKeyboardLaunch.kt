/*
 * Opens a project from the keyboard, mirroring a row click. As a () -> Unit it can be stored and
 * called with no arguments, and each call raises the opening flag, then opens the project with a
 * keyboard event source, passing the same managers and callbacks a click would.
 */
package components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ApplicationManager
import org.jetbrains.crystal.EventGenerator
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.manager.StatisticsManager

class ProjectsListKeyboardLaunch(
    private val project: ApplicationManagerModelProjectEntry,
    private val openingState: MutableState<Boolean>,
    private val onProjectLaunching: () -> Unit,
    private val statisticsManager: StatisticsManager,
    private val applicationManager: ApplicationManager,
    private val onProjectLaunched: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Mark the project as opening before launching it
        openingState.value = true
        project.openProject(
            eventSource = EventGenerator.Keyboard,
            onPreOpeningEvent = onProjectLaunching,
            statisticsManager = statisticsManager,
            applicationManager = applicationManager,
            onPostOpeningEvent = onProjectLaunched
        )
    }
}
