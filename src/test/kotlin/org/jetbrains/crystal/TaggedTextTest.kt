/*
 * Feeds TaggedText its bracket-tag markup and checks both the text shown and what a click passes
 * to onClick.
 */
package org.jetbrains.crystal

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class TaggedTextTest {
  @Test
  fun `a link written as url and text shows the text and opens the url`() = runComposeUiTest {
    val opened = mutableListOf<String>()
    // As the TBE join screen names its server: the full URL opens, the host is shown.
    setContent { TaggedText("[link]http://localhost:8080|localhost[/link]", onClick = { opened += it }) }

    // In [link]url|text[/link] only the part after the bar is shown, and clicking it passes the
    // part before the bar to onClick.
    onNodeWithText("localhost").performClick()

    assertEquals(listOf("http://localhost:8080"), opened)
  }

  @Test
  fun `a bracket that opens no tag is shown as written`() = runComposeUiTest {
    setContent { TaggedText("Press [Enter to continue") }

    // A [ that starts no known tag stays in the text unchanged.
    onNodeWithText("Press [Enter to continue").assertExists()
  }
}
