/*
 * Parses a sentence that holds an inline link and takes the INLINE_LINK block from the skeleton
 * tree. It renders that block through the link processor inside a Compose UI test and reads the
 * annotated text it produces.
 */
package com.jetbrains.toolbox.markdown.renderer.inline

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeleton
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import kotlin.test.Test
import kotlin.test.assertEquals
import org.intellij.markdown.MarkdownElementTypes

@OptIn(ExperimentalTestApi::class)
class MarkdownInlineLinkTest {
  /**
   * Depth-first search. It returns this block when the types match, otherwise the first match
   * found among the children in order, or null when there is none.
   */
  private fun MarkdownSkeletonBlock.find(type: Any): MarkdownSkeletonBlock? =
    if (this.type == type) this else children.firstNotNullOfOrNull { it.find(type) }

  @Test
  fun `an inline link shows its text without brackets`() = runComposeUiTest {
    val link = MarkdownSkeleton.parse("see [Click here](https://example.com) now").find(MarkdownElementTypes.INLINE_LINK)!!
    var shown: String? = null
    setContent { shown = MarkdownInlineLinkElementProcessor.Process(link).annotatedString.text }
    // Lets the composition run, so shown has been assigned before the assertion reads it.
    waitForIdle()

    assertEquals("Click here", shown)
  }
}
