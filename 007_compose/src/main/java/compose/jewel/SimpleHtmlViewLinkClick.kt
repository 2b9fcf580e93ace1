/*
 * Opens the link under a click: the annotation at the click offset in the current layout has its
 * item cast to String and passed to openUrl, and a null lookup does nothing.
 */
package compose.jewel

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import com.jetbrains.toolbox.OSIntegrationManager

private class SimpleHtmlViewLinkClick(
    private val layoutResult: MutableState<TextLayoutResult>,
    private val text: AnnotatedString,
    private val linkHandler: OSIntegrationManager,
) : (Offset) -> Unit {
    override fun invoke(pos: Offset) {
        layoutResult.getLinkAnnotationAtOffset(text, pos)?.let { linkHandler.openUrl(it.item as String) }
    }
}
