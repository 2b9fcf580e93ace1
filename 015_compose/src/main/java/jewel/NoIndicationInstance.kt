package jewel

import androidx.compose.foundation.IndicationInstance
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

/**
 * A singleton [IndicationInstance] that removes all visual interaction indications (e.g. ripples, overlays)
 * by simply drawing content without modifications.
 *
 * @see IndicationInstance
 */
internal object NoIndicationInstance : IndicationInstance {
    override fun ContentDrawScope.drawIndication() {
        drawContent()
    }
}
