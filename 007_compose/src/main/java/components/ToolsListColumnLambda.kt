/*
 * Composable header for the ready-to-install column. It shows the size of readyToInstallTools,
 * sets the marker when unseen fresh tools exist, and supplies a ToolsListColumnHeaderActions that
 * receives hideAvailableTools together with the shared visibility state.
 */
package components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import org.xnap.commons.i18n.I18n

internal class ToolsListColumnLambda(
    private val readyToInstallTools: List<ApplicationManagerModelRemoteEntryModel>,
    private val anyUnseenFreshTools: Boolean,
    private val resolvedAvailableToolsVisibility: State<Boolean>,
    private val i18n: I18n,
    private val hideAvailableTools: () -> Unit
) : Function2<Composer?, Int, Unit> {
    @androidx.compose.runtime.Composable public override operator fun invoke(p1: Composer?, p2: Int) {
        ColumnHeader(
            count = readyToInstallTools.size,
            expanded = !resolvedAvailableToolsVisibility.value,
            marker = anyUnseenFreshTools,
            extraItems = ToolsListColumnHeaderActions(i18n, hideAvailableTools, resolvedAvailableToolsVisibility)
        )
    }
}
