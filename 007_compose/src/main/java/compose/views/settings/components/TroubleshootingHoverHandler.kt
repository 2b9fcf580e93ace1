/*
 * Updates the troubleshooting link's colour and cursor on each pointer position. When
 * copyButtonHovered places the position over its target in the latest text layout, the link takes
 * the hover colour and a hand cursor. Otherwise both revert to the normal colour and the default
 * cursor. Colour and cursor live in MutableState shared with the composable, so these writes
 * trigger recomposition.
 */
package compose.views.settings.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerIcon.Companion as PointerIconDefaults
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

private class TroubleshootingHoverHandler(
  private val layoutResult: MutableState<TextLayoutResult>,
  private val troubleshootText: AnnotatedString,
  private val linkHoverColor: Long,
  private val linkColor: Long,
  private val colorDelegate: MutableState<Color>,
  private val cursorDelegate: MutableState<PointerIcon>
) : (Offset) -> Boolean {
  public override fun invoke(position: Offset): Boolean {
    val screens = screenFlags()
    // layoutResult.value is read at event time, so the check always uses the most recent layout.
    if (copyButtonHovered(layoutResult.value, troubleshootText, position)) {
      setLinkColor(
            colorDelegate = colorDelegate,
            newColor = linkHoverColor
          )
      setCursor(
            cursorDelegate = cursorDelegate,
            newCursor = PointerIconDefaults.Hand
          )
      // When screenFlags() returns null, the hover styling is immediately overwritten, ending in
      // the same state as the non-hovered branch.
      if (screens == null) {
        setLinkColor(
              colorDelegate = colorDelegate,
              newColor = linkColor
            )
        setCursor(
              cursorDelegate = cursorDelegate,
              newCursor = PointerIconDefaults.Default
            )
      }
    } else {
      setLinkColor(
            colorDelegate = colorDelegate,
            newColor = linkColor
          )
      setCursor(
            cursorDelegate = cursorDelegate,
            newCursor = PointerIconDefaults.Default
          )
    }

    // Every branch returns false.
    return false
  }
}
