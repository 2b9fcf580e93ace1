package compose.components.decorations

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.input.pointer.pointerInput

/**
 * This function automatically gives focus to the current
 * node every click regardless on the node location
 */
fun Modifier.`focusableOnClick`(): Modifier = this.composed {
    val focusRequester = remember { FocusRequester() }
    focusRequester(focusRequester)
        .focusTarget()
        .pointerInput(Unit) { detectTapGestures(onTap = { focusRequester.requestFocus() }) }
}
