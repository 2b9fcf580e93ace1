/*
 * Lays out HorizontalSplitPane inside a 400 by 40 dp box, shorter than the 64 dp the test name
 * mentions. It passes if the content tagged main is displayed. Reaching that assertion also shows
 * that composition and layout did not throw.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class HorizontalSplitPaneTest {
  @Test
  fun `a pane shorter than 64dp still lays out`() = runComposeUiTest {
    // As a window squeezed to a thin strip: the divider is only 40dp tall.
    setContent {
      Box(Modifier.size(400.dp, 40.dp)) {
        HorizontalSplitPane(
          initialSidebarWidth = 200.dp,
          sidebarContent = {},
          mainContent = { Box(Modifier.fillMaxSize().testTag("main")) },
          onDragHandleDrag = {},
        )
      }
    }

    onNodeWithTag("main").assertIsDisplayed()
  }
}
