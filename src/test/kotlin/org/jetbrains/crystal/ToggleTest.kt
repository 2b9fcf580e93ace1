/*
 * Puts a focusable box before a disabled Toggle in a column and focuses the box. It then sends Tab
 * and Space and expects onCheckedChange never to fire.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class ToggleTest {
  @Test
  fun `a disabled toggle ignores the keyboard`() = runComposeUiTest {
    val changes = mutableListOf<Boolean>()
    // As a preference the organization has locked, reached by Tab from the field before it.
    setContent {
      Column {
        Box(Modifier.testTag("before").focusable())
        // enabled = false is the only difference from an ordinary toggle; checked stays false, so
        // any change would be recorded as true.
        Toggle(checked = false, onCheckedChange = { changes += it }, enabled = false)
      }
    }

    onNodeWithTag("before").requestFocus()
    // Tab moves focus forward from the box, and Space then goes to whichever node holds focus; a
    // disabled toggle must record no change either way.
    onNodeWithTag("before").performKeyInput { pressKey(Key.Tab); pressKey(Key.Spacebar) }

    assertEquals(emptyList(), changes)
  }
}
