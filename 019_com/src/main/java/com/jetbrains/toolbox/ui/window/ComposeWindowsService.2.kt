/*
 * Runs a Compose desktop application whose top-level windows mirror the WindowEntity records of a
 * rhizome database. run starts two coroutines: on macOS one waits for dock support and a compose
 * window and wires its full-screen toggle, while the other waits for the rhizome context and runs
 * the whole composition inside it. appImpl draws one Container per entity, and closing a window
 * deletes that entity through changeDatabase. Exceptions inside a window go to its optional custom
 * handler; otherwise they are logged, collected, and close that window. A launched effect stays
 * suspended until the exit trigger runs its before-exit callbacks.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.awaitApplication
import androidx.compose.ui.window.rememberDialogState

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ea.ExceptionCollector
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.CommonComposeSetupBase
import com.jetbrains.toolbox.ui.Resources

import fleet.kernel.transactor

import java.awt.Window as AwtWindow

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import org.jetbrains.crystal.LocalWindowDescriptor as localWindowDescriptor
import org.jetbrains.crystal.hotkeys.KeyEventHandler
import org.jetbrains.crystal.theme.CrystalPalette
import org.tinylog.kotlin.Logger

class ComposeWindowsService(
  private val composeWindowManager: ComposeWindowManager,
  private val composeSetup: CommonComposeSetupBase,
  private val exitTrigger: ExitTrigger,
  private val exceptionCollector: ExceptionCollector,
  private val settingsManager: SettingsManager,
  private val coroutineScope: CoroutineScope,
  private val extraCompositionLocals: List<ProvidedValue<*>>,
) {

  /**
   * Non-blocking: it only launches coroutines on coroutineScope, and the application runs inside
   * the second one.
   */
  fun run() {
    if (Os.isMac()) {
      coroutineScope.launch {
        awaitDockSupport()
        val composeWindow = awaitLastEmptyComposeWindow()
        // The toggle lambda captures the same window it is installed on, so the action always
        // toggles that window.
        composeWindow.fullscreenToggleAction = { composeWindow.toggleFullScreen() }
      }
    }

    coroutineScope.launch {
      val rhizomeContext = composeSetup.rhizomeContext.await()
      // awaitApplication runs under rhizomeContext, which appImpl then also hands to the
      // composition through LocalRhizomeContext.
      withContext(rhizomeContext) { awaitApplication { appImpl(rhizomeContext) } }
    }
  }

  @Composable
  private fun appImpl(rhizomeContext: CoroutineContext) {
    CompositionLocalProvider(LocalRhizomeContext provides rhizomeContext) {
      // Sorting by the id name gives the windows a fixed order no matter what order all() yields
      // them in.
      val windows = WindowEntity.all().toList().sortedBy { it.id.name }
      for (window in windows) {
        val windowId = window.id
        // Keying by id ties remembered state to one window, so adding or removing another window
        // does not shift it.
        key(windowId) {
          // Set from the content lambda below; until that first runs it stays null, and the ?.
          // calls in closeMe do nothing.
          var windowAwt: AwtWindow? by remember(windowId) { mutableStateOf<AwtWindow?>(null) }
          // used to avoid the window background flashing while it closes
          val backgroundColor = CrystalPalette.General.windowBackground.current
          // Remembered per entity so changeDatabase gets the same delete lambda on each
          // recomposition of the same window.
          val boringDeleteFix: ChangeScope.() -> Unit = remember(window) { { delete(window) } }
          val closeCallback = changeDatabase(boringDeleteFix)
          val undecorated = window.info.undecorated
          // The window is hidden before its entity is deleted, so it is already invisible when the
          // delete drops it from the composition.
          val closeMe = {
            windowAwt?.windowBackgroundFlashingOnCloseFixHack(undecorated, backgroundColor)
            windowAwt?.isVisible = false

            closeCallback()
          }
          // The handler factory gets closeMe, so a window whose exception is not handled closes
          // the same way as a user close.
          WithRhizomeSaveableStateRegistry(windowId, LocalWindowExceptionHandlerFactory.provides(
            createExceptionHandlerFactory(window.info.title, window.info.exceptionHandler, closeMe))) {
            val keyEventHandler = rememberNewKeyEventHandler(windowId, window)

            Container(window, closeMe, keyEventHandler) { windowScope, windowEntity, windowState ->
              windowAwt = windowScope.window
              // Every window's content gets the same extra locals, spread from the list.
              CompositionLocalProvider(*extraCompositionLocals.toTypedArray()) {
                with(settingsManager) {
                  // Theme and palette are read from the current settings each time this composes.
                  Themed(isLightTheme = settings.themeSchema.isLightTheme, customPaletteConfig = settings.advancedSettings.paletteConfig) {
                    composeSetup.App(windowScope)
                  }
                }
              }
            }
          }
        }
      }
    }

    // Keyed on Unit, so it starts once with appImpl; leaving the composition cancels it, which
    // unregisters the exit callback.
    LaunchedEffect(Unit) {
      awaitAppExit()
    }
  }

  /**
   * Places an undecorated, fixed-size, always-on-top dialog relative to the current window.
   * Unspecified window coordinates count as 0. With the window at (100dp, 50dp) and info.position
   * (20dp, 30dp), the dialog opens at (120dp, 80dp). With an unspecified info.position, it opens
   * at the window origin.
   */
  @Composable
  private fun Popup(info: ModalDialogInfo, closeCallback: () -> Unit) {
    val currentWindowLocation = localWindowDescriptor.current.position.let { windowPosition ->
      DpOffset(
        windowPosition.x.takeIf { it.isSpecified } ?: 0.dp,
        windowPosition.y.takeIf { it.isSpecified } ?: 0.dp,
      )
    }
    val dialogPosition = info.position.takeIf { it.isSpecified }?.plus(currentWindowLocation) ?: currentWindowLocation
    val dialogState = rememberDialogState(
      position = WindowPosition(dialogPosition.x, dialogPosition.y),
      size = info.size,
    )
    DialogWindow(
      onCloseRequest = closeCallback,
      state = dialogState,
      undecorated = true,
      resizable = false,
      alwaysOnTop = true,
    ) {
      // The finally block runs when the dialog leaves the composition or when info or dialogState
      // changes, so closeCallback fires in both cases.
      LaunchedEffect(info, dialogState) {
        try {
          awaitCancellation()
        } finally {
          closeCallback()
        }
      }

      // Lets the popup content move its own dialog by writing a new position into dialogState.
      CompositionLocalProvider(
        LocalWindowScope provides window.frameWindowScope,
        localSetWindowPosition provides { offset ->
          dialogState.position = WindowPosition(offset.x, offset.y)
        }
      ) {
        rhizomePopup(close = closeCallback)
      }
    }
  }

  /**
   * Chooses a Compose Window or DialogWindow from the entity's type. Both take their state from
   * RhizomeWindowState, which a WindowStateRequestWorker is started for, and route key events to
   * the same handler. The key lambdas are remembered per keyEventHandler.
   */
  @Composable
  private fun Container(
    windowEntity: WindowEntity,
    closeCallback: () -> Unit,
    keyEventHandler: KeyEventHandler,
    content: @Composable (WindowScope, WindowEntity, WindowState) -> Unit,
  ) {
    val windowInfo = windowEntity.info
    val windowEntityId = windowEntity.id
    val transactor = LocalRhizomeContext.current.transactor
    when (windowInfo.type) {
      WindowType.WINDOW -> {
        val windowState = RhizomeWindowState(windowEntity)
        WindowStateRequestWorker(windowEntityId, windowState)

        Window(
          onCloseRequest = closeCallback,
          state = windowState,
          visible = windowEntity.isVisible,
          title = windowInfo.title,
          icon = Resources.appLogo(),
          undecorated = windowInfo.undecorated,
          resizable = windowInfo.resizable,
          alwaysOnTop = windowInfo.alwaysOnTop,
          onPreviewKeyEvent = remember(keyEventHandler) {
            { keyEvent: KeyEvent ->
              keyEventHandler.handlePreviewEvent(keyEvent)
            }
          },
          onKeyEvent = remember(keyEventHandler) {
            { keyEvent: KeyEvent ->
              keyEventHandler.handleEvent(keyEvent)
            }
          },
        ) {
          content(this, windowEntity, windowState)
        }
      }

      // Same as the WINDOW branch, except that the state is adapted with asDialogState.
      WindowType.DIALOG -> {
        val windowState = RhizomeWindowState(windowEntity)
        WindowStateRequestWorker(windowEntityId, windowState)

        DialogWindow(
          onCloseRequest = closeCallback,
          state = windowState.asDialogState(),
          visible = windowEntity.isVisible,
          title = windowInfo.title,
          icon = Resources.appLogo(),
          undecorated = windowInfo.undecorated,
          resizable = windowInfo.resizable,
          alwaysOnTop = windowInfo.alwaysOnTop,
          onPreviewKeyEvent = remember(keyEventHandler) {
            { keyEvent: KeyEvent ->
              keyEventHandler.handlePreviewEvent(keyEvent)
            }
          },
          onKeyEvent = remember(keyEventHandler) {
            { keyEvent: KeyEvent ->
              keyEventHandler.handleEvent(keyEvent)
            }
          },
        ) {
          content(this, windowEntity, windowState)
        }
      }
    }
  }

  // Suspends until the application is about to exit.
  private suspend fun awaitAppExit(): Unit = suspendCancellableCoroutine { cont ->
    val callback = { cont.resume(Unit) }

    // The callback resumes the suspended coroutine, so awaitAppExit returns when the exit trigger
    // fires.
    exitTrigger.beforeExit(callback)
    // Removes the callback on cancellation so the trigger does not resume a coroutine that is
    // already gone.
    cont.invokeOnCancellation { exitTrigger.unregisterBeforeExitCallback(callback) }
  }

  /**
   * Each window gets its own factory, carrying that window's title and close action.
   */
  private fun createExceptionHandlerFactory(
    title: String,
    customHandler: WindowExceptionHandler?,
    closeCallback: () -> Unit,
  ): WindowExceptionHandlerFactory {
    return WindowExceptionHandlerFactory {
      WindowExceptionHandler {
        try {
          // With no custom handler, the exception is rethrown into the catch below. A custom
          // handler that throws lands there too. Only a custom handler that returns normally keeps
          // the window open.
          customHandler?.onException(it) ?: throw it
        } catch (e: Throwable) {
          Logger.error(e, "Unhandled exception in a window '$title'")
          exceptionCollector.log(e)
          // Runs after logging, so the exception is recorded even if closing fails.
          closeCallback()
        }
      }
    }
  }
}
