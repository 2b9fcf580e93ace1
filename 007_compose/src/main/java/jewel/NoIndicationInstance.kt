package jewel

import androidx.compose.foundation.IndicationInstance
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

internal object NoIndicationInstance : IndicationInstance {
    // Draws only the content, with no visual indication on top.
    override fun ContentDrawScope.drawIndication() {
        drawContent()
    }
}
