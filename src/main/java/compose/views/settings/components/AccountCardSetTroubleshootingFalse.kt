/*
 * Returns a callback that turns the shared troubleshooting flag off.
 */
package compose.views.settings.components

import androidx.compose.runtime.MutableState

internal fun AccountCardSetTroubleshootingFalse(
    troubleshootingState: MutableState<Boolean>
) = {
    troubleshootingState.value = false
}
