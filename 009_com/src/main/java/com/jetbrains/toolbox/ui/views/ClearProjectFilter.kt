/*
 * Callable object that, when invoked, passes an empty TextFieldValue to setProjectFilterValue for
 * the held MutableState, unless its current text is already empty.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

private class ClearProjectFilter(
  private val projectFilterDelegate: MutableState<TextFieldValue>,
) : () -> Unit {
  override fun invoke() {
    // An empty text skips the call, so no new value is written.
    if (projectFilterValue(projectFilterDelegate).text.isNotEmpty()) {
      setProjectFilterValue(projectFilterDelegate, TextFieldValue(""))
    }
  }
}
