/*
 * Supplies an Indication whose remembered instance is always the shared NoIndicationInstance, so
 * interactions draw the content with no feedback overlay.
 */
package jewel

import androidx.compose.foundation.Indication
import androidx.compose.foundation.IndicationInstance
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.runtime.Composable

object NoIndication : Indication {
    @Composable
    override fun rememberUpdatedInstance(interactionSource: InteractionSource): IndicationInstance = NoIndicationInstance
}
