/*
 * Renders the tray widget once into an offscreen image scene so its composition has already run
 * before it is first shown. preloadWidget lets one caller through with an atomic flag, waits for
 * the rhizome context, then builds, renders and closes an ImageComposeScene on the Swing
 * dispatcher. FakeWidgetContent supplies the composition locals the widget reads, with stub
 * navigation and window values, and shows it without a view model.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.ImageComposeScene
import com.jetbrains.app.desktop.compose.ComposeModalDialogManager
import com.jetbrains.app.desktop.compose.LocalModalDialogManager
import org.jetbrains.crystal.LocalWindowDescriptor
import com.jetbrains.toolbox.ui.LocalWindowHeaderContentManager
import org.jetbrains.crystal.WindowDescriptor
import com.jetbrains.toolbox.ui.window.WindowHeaderContentManager
import com.jetbrains.app.desktop.compose.input.KeyboardRuntime
import com.jetbrains.app.desktop.compose.input.LocalKeyboardRuntime
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.rhizome.ui.RhizomeComposeContextProvider
import com.jetbrains.toolbox.ui.CommonComposeSetup
import com.jetbrains.toolbox.ui.LocalActionScope
import com.jetbrains.toolbox.ui.LocalAppCoroutineScope
import com.jetbrains.toolbox.ui.TrayWidgetShell
import com.jetbrains.toolbox.ui.navigation.EmptyNavigator
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

class TrayWidgetPreloader(
    private val ui: TrayWidgetShell,
    private val composeSetup: CommonComposeSetup,
    private val rhizomeComposeContextProvider: RhizomeComposeContextProvider,
    private val coroutineScope: CoroutineScope,
) {

    /**
     * Set by the first call and never cleared, so later calls return early even if that first
     * render threw.
     */
    private val preloaded = AtomicBoolean(false)

    suspend fun preloadWidget() {
        // compareAndSet lets exactly one of several concurrent callers continue.
        if (!preloaded.compareAndSet(false, true)) return

        Logger.info { "Preloading widget content" }

        // Awaiting here, before the dispatcher switch, keeps the Swing thread free while the
        // context is pending.
        val rhizomeContext = rhizomeComposeContextProvider.rhizomeContext.await()
        withContext(Dispatchers.Swing) {
            val time = System.currentTimeMillis()
            // The scene runs its composition in rhizomeContext, and use closes it right after the
            // single render.
            ImageComposeScene(WIDTH, HEIGHT, coroutineContext = rhizomeContext) {
                FakeWidgetContent(rhizomeContext)
            }.use {
                it.render()
            }
            // Timing starts before the scene is built, so it covers composition as well as
            // rendering.
            Logger.info { "Preloading finished in ${System.currentTimeMillis() - time} ms" }
        }
    }

    @Composable
    private fun FakeWidgetContent(rhizomeContext: CoroutineContext) {
        // remember keeps these instances stable across recompositions of the scene.
        val keyboardRuntime = remember { KeyboardRuntime() }
        val modalDialogManager = remember { ComposeModalDialogManager() }
        val winHeaderManager = remember { WindowHeaderContentManager() }

        composeSetup.WithCommonLocalsAndTheme(
            LocalKeyboardRuntime provides keyboardRuntime,
            LocalModalDialogManager provides modalDialogManager,
            LocalWindowHeaderContentManager provides winHeaderManager,
            LocalNavigator provides EmptyNavigator,
            LocalWindowDescriptor provides createFakeDescriptor(),
            LocalRhizomeContext provides rhizomeContext,
            LocalAppCoroutineScope provides coroutineScope,
            LocalActionScope provides CoroutineScope(coroutineScope.coroutineContext + rhizomeContext)
        ) {
            ui.Show(viewModel = null)
        }
    }

    /**
     * Each call builds a new descriptor whose callbacks do nothing.
     */
    private fun createFakeDescriptor(): WindowDescriptor = object : WindowDescriptor {
        override val width: Int = 100
        override val height: Int = 100
        override val windowHandle: Long = 123
        override val scale: Float = 1.0F
        override val onReady: () -> Unit = {}
        override val onCloseByUser: () -> Unit = {}
    }
}
