/*
 * Resets the shared cursor state to the default pointer icon whenever it is invoked, and always
 * returns false.
 */
package compose.views.settings.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerIcon.Companion as PointerIconDefaults

private class TroubleshootingCursorResetAction(
  private val cursorDelegate: MutableState<PointerIcon>
) : () -> Boolean {
  public override fun invoke(): Boolean {
    setCursor(
          cursorDelegate = cursorDelegate,
          newCursor = PointerIconDefaults.Default
        )
    return false
  }
}
