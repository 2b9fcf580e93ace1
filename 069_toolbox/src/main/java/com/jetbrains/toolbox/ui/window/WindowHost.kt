/*
 * Composes one window: WindowHost wraps the service's Container and reads the UI scale from
 * settings. It provides the descriptor, custom header info, key handler, modal dialog manager and
 * the service's extra locals as composition locals. Inside them it renders WindowThemedContent.
 * Visibility state and the close callback go to the container, and the shared AWT window reference
 * goes to the content unchanged.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.ui.LocalCustomHeaderInfo
import java.awt.Window
import kotlin.jvm.internal.Ref
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.hotkeys.KeyEventHandlerImpl
import org.jetbrains.crystal.hotkeys.LocalKeyEventHandler
import org.tinylog.kotlin.Logger

class WindowHost(
    private val win: WindowInfo,
    private val windowsService: ComposeWindowsService,
    private val visibleState: MutableState<Boolean>,
    private val closeCallback: () -> Unit,
    private val awtWindow: Ref.ObjectRef<Window?>
) {
    @Composable
    fun invoke() {
        // Remembered without keys, so one handler lasts for this composition's whole life. The
        // modal dialog manager below is recreated whenever win changes.
        val keyEventHandler = remember { KeyEventHandlerImpl() }
        val modalDialogManager = remember(win) { ComposeModalDialogManager() }

        Logger.debug("Window ${win.title} is showing")
        val creationTime = System.currentTimeMillis()

        // The container supplies the descriptor seen by all content below. settingsScale is
        // collected inside it, so changing the UI scale setting recomposes this content.
        windowsService.Container(
            windowInfo = win,
            visibleState = visibleState,
            closeCallback = closeCallback,
            keyEventHandler = keyEventHandler
        ) { descriptor ->
            val settingsScale by windowsService.settingsManager.settings
                .mapState(remember { { settings: SelfSettings -> settings.ui.scale } })
                .collectAsState()
            windowsService.composeSetup.WithCommonLocalsAndTheme(
                LocalWindowDescriptor provides descriptor,
                LocalCustomHeaderInfo provides win.customTitleBar?.toHeaderInfo(),
                LocalKeyEventHandler provides keyEventHandler,
                LocalModalDialogManager provides modalDialogManager,
                *windowsService.extraCompositionLocals.toTypedArray()
            ) {
                WindowThemedContent(
                    props = ComposableContent(
                        modalDialogManager = modalDialogManager,
                        descriptor = descriptor,
                        win = win,
                        settingsScale = settingsScale,
                        composeWindowsService = windowsService,
                        creationTime = creationTime,
                        awtWindow = awtWindow,
                    )
                )
            }
        }
    }
}
