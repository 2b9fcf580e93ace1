/*
 * Shows a hint's text inside a row that is supplied at construction, taking up the row's remaining
 * width.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ui.components.BreakableStringProviderScope

data class EnvironmentHintItemText(
  private val rowScope: RowScope
) {
  @Composable
  fun BreakableStringProviderScope.invoke(it: String) {
    // The stored RowScope is entered with run because weight and alignByBaseline exist only in
    // that scope; the test tag lets UI tests find the text.
    rowScope.run {
      Text(
        modifier = Modifier.weight(1f)
          .alignByBaseline()
          .testTag("Hint"),
        text = it
      )
    }
  }
}
