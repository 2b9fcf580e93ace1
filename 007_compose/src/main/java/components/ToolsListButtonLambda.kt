/*
 * Composable button content that draws buttonText as a LinkButton in the subtitle2 typography
 * style. Its click goes to a ToolsListUpdateAllButtonClick built from statisticsManager and the
 * same updateAllApplications action it was given.
 */
package components

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composer
import com.jetbrains.toolbox.manager.StatisticsManager
import org.jetbrains.crystal.LinkButton

internal class ToolsListButtonLambda(
    private val buttonText: String,
    private val statisticsManager: StatisticsManager,
    private val updateAllApplications: () -> Unit
) : Function2<Composer?, Int, Unit> {
    @androidx.compose.runtime.Composable public override operator fun invoke(p1: Composer?, p2: Int) {
        LinkButton(
            buttonText,
            ToolsListUpdateAllButtonClick(statisticsManager, updateAllApplications),
            style = MaterialTheme.typography.subtitle2
        )
    }
}
