/*
 * Composable that fades the update-all content in and out. On each composition it works out
 * visibility from the filter text and the entries in model.local. It then passes that flag to
 * FadeInOut along with a new ToolsListAnimatedLambda built from its i18n, applicationManager and
 * statisticsManager.
 */
package components

import androidx.compose.runtime.Composer
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.manager.StatisticsManager
import org.jetbrains.crystal.animations.FadeInOut
import org.xnap.commons.i18n.I18n

internal class ToolsListFadeLambda(
    private val filter: String,
    private val model: ModelJson,
    private val i18n: I18n,
    private val applicationManager: ApplicationManager,
    private val statisticsManager: StatisticsManager
) : Function2<Composer?, Int, Unit> {
    @androidx.compose.runtime.Composable public override operator fun invoke(p1: Composer?, p2: Int) {
        // Show the "update all" button only when nothing is filtered and some installed tool has a pending update
        val cond: Boolean = filter.isEmpty() &&
                model.local.any(predicate = { localEntryModel ->
                    localEntryModel.defaultUpdate != null && localEntryModel.progress == null })
        FadeInOut(
            visible = cond,
            additionalContent = ToolsListAnimatedLambda(i18n, applicationManager, statisticsManager)
        )
    }
}
