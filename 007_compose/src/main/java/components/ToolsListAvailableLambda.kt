/*
 * Composable content for a CollapsibleColumnScope that emits one AvailableTool for each element of
 * availableTools, in list order, and emits nothing for an empty list. The receiver scope and the
 * Composer parameters are not read.
 */
package components

import androidx.compose.runtime.Composer
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import org.jetbrains.crystal.layout.CollapsibleColumnScope

internal class ToolsListAvailableLambda(
    private val availableTools: List<ApplicationManagerModelRemoteEntryModel>
) : Function3<CollapsibleColumnScope, Composer?, Int, Unit> {
    @androidx.compose.runtime.Composable public override operator fun invoke(
        receiver: CollapsibleColumnScope,
        p1: Composer?,
        p2: Int
    ) {
        availableTools.forEach(
            action = { toolsItem: ApplicationManagerModelRemoteEntryModel ->
                AvailableTool(toolsItem)
            }
        )
    }
}
