/*
 * Callback that writes each ToolUninstallInfo it receives into uninstallingToolState. The new
 * value replaces the previous one, so composables that read that state recompose.
 */
package components

import androidx.compose.runtime.MutableState
import compose.components.ToolUninstallInfo

internal class ToolsListUninstallLambda(
    private val uninstallingToolState: MutableState<ToolUninstallInfo>
) : Function1<ToolUninstallInfo, Unit> {
    public override operator fun invoke(it: ToolUninstallInfo) {
        uninstallingToolState.value = it
    }
}
