/*
 * Seeds a text field with the first letter or digit typed while it lacks focus, then requests
 * focus for it. True marks the key as consumed; any other key returns false and passes on.
 */
package views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal class KeyHandler(
    private val onValueChange: (TextFieldValue) -> Unit,
    private val focusRequester: FocusRequester,
    private val isFocused: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val nativeEvent = keyEvent.nativeKeyEvent
        return handleKey(nativeEvent)
    }

    /**
     * Keys held with Meta or Control are skipped, so shortcuts are not typed as text.
     */
    private fun handleKey(event: java.awt.event.KeyEvent): Boolean =
        if (!isFocused.value &&
            event.isMetaDown.not() &&
            event.isControlDown.not() &&
            event.keyChar.isLetterOrDigit()
        ) {
            // Replaces any existing text; TextRange(1) puts the caret after the one typed
            // character.
            onValueChange(
                TextFieldValue(
                    text = event.keyChar.toString(),
                    selection = TextRange(1),
                ),
            )
            focusRequester.requestFocus()
            true
        } else {
            false
        }
}
