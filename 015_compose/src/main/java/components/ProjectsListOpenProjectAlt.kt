/*
 * A second entry point that opens a listed project the same way, passing both arguments straight
 * to openProject.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry

suspend fun openListedProjectAlt(
    applicationManager: ApplicationManager,
    project: ApplicationManagerModelProjectEntry,
) {
    openProject(applicationManager, project)
}
