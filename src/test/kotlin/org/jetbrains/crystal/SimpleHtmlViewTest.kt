/*
 * Renders SimpleHtmlView inside a fixed 800×600 window descriptor with a chosen resource loader,
 * then looks up the text the view produced.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import java.awt.Window
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class SimpleHtmlViewTest {
  /**
   * Only size, position, focus and visibility have real values. Reading window or calling close
   * throws, so a test fails loudly if the view reaches for either.
   */
  private val window = object : WindowDescriptor {
    override val size = DpSize(800.dp, 600.dp)
    override val position = WindowPosition.PlatformDefault
    override val window: Window get() = error("no AWT window in this test")
    override val isFocused = true
    override var isVisible = true
    override fun close() = error("not used")
  }

  /**
   * The default loader returns no bytes for any address.
   */
  private fun ComposeUiTest.show(html: String, loader: ExternalResourceLoader = ExternalResourceLoader { ByteArray(0) }) =
    setContent {
      CompositionLocalProvider(LocalWindowDescriptor provides window, LocalExternalResourceLoader provides loader) {
        SimpleHtmlView(html)
      }
    }

  @Test
  fun `an inline image that is no image keeps its alt text`() = runComposeUiTest {
    // As a feed entry whose image address answers with a page instead of a picture.
    show("""<p>See <img src="https://example.org/a.png" alt="chart"></p>""", ExternalResourceLoader { "<html>Not found</html>".toByteArray() })
    // Lets the image load and its failure settle before the text is checked.
    waitForIdle()

    // The image is replaced by its alt text in brackets, so "See " and "[chart]" form one text
    // node.
    onNodeWithText("See [chart]").assertExists()
  }

  @Test
  fun `words in separate tags keep the space between them`() = runComposeUiTest {
    show("<p><b>Toolbox</b> <i>App</i></p>")

    // The space between </b> and <i> must survive, so the two tags' words join as "Toolbox App".
    onNodeWithText("Toolbox App").assertExists()
  }
}
