/*
 * Shows ContextHelp closed around a 24 dp anchor and moves the mouse in and straight out again. It
 * then advances the test clock by a second, so any hover delay would have run out, and expects
 * onOpenRequest never to be called.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class ContextHelpTest {
  @Test
  fun `a pointer that only passes over the anchor opens no tooltip`() = runComposeUiTest {
    // Counts calls only; expanded stays false, so the tooltip never shows and only the requests
    // are observed.
    var openRequests = 0
    setContent {
      ContextHelp(
        expanded = false,
        onOpenRequest = { openRequests++ },
        onDismissRequest = {},
        tooltip = {},
        anchor = { Box(Modifier.size(24.dp).testTag("anchor")) },
      )
    }

    onNodeWithTag("anchor").performMouseInput { enter(center); exit() }
    // Moves the test's virtual clock, not real time, so the test does not actually wait a second.
    mainClock.advanceTimeBy(1_000)
    waitForIdle()

    assertEquals(0, openRequests)
  }
}
