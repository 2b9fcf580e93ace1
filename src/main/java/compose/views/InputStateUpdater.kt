package compose.views

import androidx.compose.runtime.MutableState

/** Change handler that writes the typed text back into the input state. */
internal fun inputStateUpdater(inputState: MutableState<String>): (String) -> Unit = { inputState.value = it }
