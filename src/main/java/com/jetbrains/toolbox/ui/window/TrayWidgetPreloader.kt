/*
 * Renders the tray widget's UI once into an off-screen image ahead of its first real display.
 * preloadWidget does this at most once per instance, guarded by an atomic flag. It waits for the
 * rhizome context, then on the Swing dispatcher builds an ImageComposeScene, renders one frame and
 * closes it. FakeWidgetContent supplies the composition locals the widget UI reads, including a
 * fixed descriptor that reports the widget as focused and visible at widget size.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.ui.TRAY_WIDGET_HEIGHT

import com.jetbrains.toolbox.ui.TRAY_WIDGET_WIDTH

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition

import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.ui.CommonComposeSetup
import com.jetbrains.toolbox.ui.LocalWindowHeaderContentManager
import com.jetbrains.toolbox.ui.ToolboxUi
import com.jetbrains.toolbox.ui.navigation.EmptyNavigator
import com.jetbrains.toolbox.ui.navigation.LocalNavigator

import java.awt.Window
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.swing.Swing

import org.jetbrains.crystal.WindowDescriptor
import org.jetbrains.crystal.hotkeys.KeyEventHandlerImpl
import org.jetbrains.crystal.hotkeys.LocalKeyEventHandler as localKeyEventHandler
import org.jetbrains.crystal.LocalWindowDescriptor as localWindowDescriptor
import com.jetbrains.app.desktop.compose.ComposeModalDialogManager
import com.jetbrains.app.desktop.compose.LocalModalDialogManager as localModalDialogManager
import com.jetbrains.toolbox.rhizome.ui.RhizomeComposeContextProvider
import com.jetbrains.toolbox.ui.LocalActionScope
import com.jetbrains.toolbox.ui.LocalAppCoroutineScope
import com.jetbrains.toolbox.ui.LocalWindowId
import kotlinx.coroutines.CoroutineScope
import org.tinylog.kotlin.Logger

/**
 * Preloads the tray widget content ahead of time by rendering it once off-screen.
 */
class TrayWidgetPreloader(
  private val ui: ToolboxUi,
  private val composeSetup: CommonComposeSetup,
  private val rhizomeComposeContextProvider: RhizomeComposeContextProvider,
  private val coroutineScope: CoroutineScope,
) {
  /**
   * The first call to preloadWidget flips this to true before any work, so later or concurrent
   * calls return immediately, even if that first attempt threw.
   */
  private val preloaded = AtomicBoolean(false)

  suspend fun preloadWidget() {
    if (preloaded.compareAndSet(false, true)) {
      Logger.info { "Preloading widget content" }
      // Suspends until the rhizome context is ready; this wait happens on the caller's dispatcher,
      // before the switch to Swing.
      val rhizomeContext = rhizomeComposeContextProvider.rhizomeContext.await()
      // Creating, rendering and closing the scene all run on the Swing dispatcher.
      withContext(Dispatchers.Swing) {
        val start = System.currentTimeMillis()

        // The scene's recomposer needs a dispatcher, which the rhizome context does not carry.
        val prerenderedImage = ImageComposeScene(WIDTH, HEIGHT, coroutineContext = Dispatchers.Swing + rhizomeContext) {
          FakeWidgetContent(rhizomeContext)
        }
        // close sits in finally so the scene is released even when render throws.
        try {
          prerenderedImage.render()
        } finally {
          prerenderedImage.close()
        }
        // The elapsed time covers scene creation, the single render and close.
        Logger.info { "Preloading finished in ${System.currentTimeMillis() - start} ms" }
      }
    }
  }

  @Composable
  internal fun FakeWidgetContent(rhizomeContext: CoroutineContext) {
    // remember keeps these instances stable across recompositions within this one scene; each new
    // scene creates fresh ones.
    val keyEventHandler = remember { KeyEventHandlerImpl() }
    val modalDialogManager = remember { ComposeModalDialogManager() }
    val winHeaderManager = remember { WindowHeaderContentManager() }
    // In the action scope the plus operator lets rhizomeContext elements replace same-keyed
    // elements of the app scope's context.
    composeSetup.WithCommonLocalsAndTheme(
      localKeyEventHandler provides keyEventHandler,
      localModalDialogManager provides modalDialogManager,
      LocalWindowHeaderContentManager provides winHeaderManager,
      LocalNavigator provides EmptyNavigator,
      localWindowDescriptor provides createFakeDescriptor(),
      LocalWindowId provides KnownWindowIds.trayWidget,
      LocalRhizomeContext provides rhizomeContext,
      LocalAppCoroutineScope provides coroutineScope,
      LocalActionScope provides CoroutineScope(coroutineScope.coroutineContext + rhizomeContext)
    ) {
      ui.TrayWidgetContent(null)
    }
  }

  /**
   * Reads of window and calls to close throw IllegalStateException through error, and writes to
   * isVisible are ignored.
   */
  private fun createFakeDescriptor(): WindowDescriptor = object : WindowDescriptor {
    override val isFocused: Boolean = true
    override val window: Window get() = error("not implemented")
    override var isVisible: Boolean
      get() = true
      set(_) = Unit

    override val position: WindowPosition get() = WindowPosition.PlatformDefault

    override val size: DpSize = DpSize(TRAY_WIDGET_WIDTH, TRAY_WIDGET_HEIGHT)

    override fun close() = error("not implemented")
  }
}

/** The off-screen scene is the widget's own size, in pixels. */
private val WIDTH = TRAY_WIDGET_WIDTH.value.toInt()
/**
 * toInt truncates the dp value toward zero and uses it unchanged as a pixel count, so a width of
 * 320.5 dp would give a 320-pixel scene.
 */
private val HEIGHT = TRAY_WIDGET_HEIGHT.value.toInt()
