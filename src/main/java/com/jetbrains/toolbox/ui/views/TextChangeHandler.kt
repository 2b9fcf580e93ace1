/*
 * A function object that writes each new text into the given mutable state.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState

internal class TextChangeHandler(private val textStateDelegate: MutableState<String>) : (String) -> Unit {
  override operator fun invoke(it: String) {
    textStateDelegate.value = it
  }
}
