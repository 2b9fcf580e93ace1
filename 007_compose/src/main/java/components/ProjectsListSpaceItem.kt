/*
 * Renders one Space project row with the given selection state; its click handler does nothing.
 */
package components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.manager.space.SpaceProjectEntry

class ProjectsListSpaceItem(private val project: SpaceProjectEntry) {
    @Composable
    operator fun invoke(selected: Boolean) {
        SpaceProject(
            project = project,
            selected = selected,
            onClick = {}
        )
    }
}
